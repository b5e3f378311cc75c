/*
 * Shows one destination as a marker on a Google map and offers to open it in the Google Maps app
 * for directions. onCreate reads the name, coordinates and address from the launching intent. If
 * the device is offline it instead shows a blocking dialog that either relaunches the activity
 * with the same extras or leaves. When either coordinate is 0, the address is geocoded on a worker
 * thread. The marker is then placed by onMapLoaded or by showGeocodedMarker, whichever runs after
 * the coordinates arrive. onMapReady also wires the info-window dialog and a button that forwards
 * route-step lists to Mappa_Convenzionato_Sel_Steps.
 */
package it.torvirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class Mappa_Convenzionato_Sel extends AppCompatActivity implements OnMapReadyCallback {

    // dichiarazioni
    String TAG = "Mappa_Convenzionato_Sel";

    /**
     * Address parts read from the intent extras; they are joined into a geocoding query only when
     * the coordinates are missing.
     */
    String address, city, province;
    String nome;
    /**
     * Destination coordinates, where 0 means not known; 0 is also what getDoubleExtra returns when
     * the extra is absent.
     */
    double c_lat, c_lon;

    /**
     * Dismissed and set to null in the dialog handlers and in each lifecycle callback below, so it
     * cannot outlive the activity window.
     */
    ProgressDialog aDialog;
    /**
     * The offline dialog, kept so that onResume can dismiss an earlier one before showing a new
     * one and onDestroy can close it.
     */
    AlertDialog connDialog;

    RelativeLayout content;
    Toast toast;

    MapFragment mMapFragment;
    /**
     * Stays null until onMapReady, which is why SelectMapType and showGeocodedMarker check it
     * before use.
     */
    private GoogleMap googleMap = null;
    GoogleMapOptions options;

    /**
     * Starts empty, so showGeocodedMarker's length check fails until onMapLoaded replaces it with
     * a two-slot array; slot 1 holds the destination, and slot 0 is only read when fitting the
     * camera bounds.
     */
    Marker[] markers = {};

    /**
     * Route data forwarded to the steps screen; the steps button only proceeds when this list and
     * all three step lists are non-empty.
     */
    ArrayList<String> path = new ArrayList<String>();

    ArrayList<String> steps_dist = new ArrayList<String>();
    ArrayList<String> steps_dura = new ArrayList<String>();
    ArrayList<String> steps_inst = new ArrayList<String>();

    /**
     * Set to 1 when the steps button is pressed without route data.
     */
    int secondChance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappa_convenzionato_sel);

        content = findViewById(R.id.relative_layout);

        options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(true)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(true)
                .zoomGesturesEnabled(true)
                .zoomControlsEnabled(true);

        // getMapAsync later calls onMapReady on this activity, and it is registered even when the
        // device is offline.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }

        // When offline the intent extras are never read, so the coordinates stay 0 and onMapLoaded
        // adds no marker.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (aDialog != null) {
                        aDialog.dismiss();
                    }
                    aDialog = null;

                    // Retry starts a new instance with a copy of the current extras and finishes
                    // this one, so the network check and extra parsing run again from the start.
                    Intent intent = new Intent(Mappa_Convenzionato_Sel.this, Mappa_Convenzionato_Sel.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    Mappa_Convenzionato_Sel.this.finish();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (aDialog != null) {
                        aDialog.dismiss();
                    }
                    aDialog = null;
                    Mappa_Convenzionato_Sel.this.finish();
                }
            });

            connDialog = builder.show();

        } else {

            Intent intent = getIntent();

            nome = intent.getStringExtra("name");
            c_lat = intent.getDoubleExtra("c_lat", 0);
            c_lon = intent.getDoubleExtra("c_lon", 0);

            address = intent.getStringExtra("c_address");
            city = intent.getStringExtra("c_city");
            province = intent.getStringExtra("c_province");

            Log.d("NOME CONV", "" + nome);
            Log.d("LAT CONV", "" + c_lat);
            Log.d("LON CONV", "" + c_lon);

            // Example: address "Via Roma 1", city "Torino" and province "TO" give "Via Roma
            // 1,Torino, TO"; a missing extra becomes the text "null" inside the query.
            final String fulladdress = address + "," + city + ", " + province;

            // Either coordinate being exactly 0 counts as missing and triggers geocoding.
            if (c_lat != 0 && c_lon != 0) {

                // ok

            } else {

                // coordinate mancanti: le ricavo dall'indirizzo
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Geocoder lookups can block, hence the worker thread; at most one result
                        // is requested, and any exception is only printed, which leaves the
                        // coordinates at 0.
                        try {
                            Geocoder geocoder = new Geocoder(getApplicationContext());
                            List<Address> addresses = geocoder.getFromLocationName(fulladdress, 1);

                            if (addresses.size() > 0) {

                                final double lat = addresses.get(0).getLatitude();
                                final double lon = addresses.get(0).getLongitude();
                                // Fields and the map are touched only on the UI thread; if the map
                                // has not loaded yet, showGeocodedMarker does nothing and
                                // onMapLoaded reads the new coordinates instead.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        c_lat = lat;
                                        c_lon = lon;
                                        showGeocodedMarker();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }
        }

    }

    /**
     * Adds the destination marker after a late geocoding result. It acts only when the map is
     * ready, onMapLoaded has created the two slots, slot 1 is still empty (so no duplicate marker
     * is added) and both coordinates are non-zero. It then zooms to level 18 on the marker.
     */
    private void showGeocodedMarker() {
        if (googleMap != null && markers.length > 1 && markers[1] == null && c_lat != 0 && c_lon != 0) {
            markers[1] = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(c_lat, c_lon))
                    .title(nome)
                    .snippet("Apri in Google Maps per usare il Navigatore"));
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(markers[1].getPosition(), 18)));
        }
    }

    // VERIFICO CONNESSIONE
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected; a null active
        // network counts as offline.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;

        // onResume also runs right after onCreate, so on an offline start the dialog from onCreate
        // is dismissed here and replaced by a new one with the same texts.
        if (!isNetworkAvailable()) {

            if (connDialog != null) {
                connDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));

            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent intent = new Intent(Mappa_Convenzionato_Sel.this, Mappa_Convenzionato_Sel.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    Mappa_Convenzionato_Sel.this.finish();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Mappa_Convenzionato_Sel.this.finish();
                }
            });

            connDialog = builder.show();
        }
    }

    // ACTION BAR
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mappa__convenzionati, menu);
        return (super.onCreateOptionsMenu(menu));
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu ids n, i and t map to SelectMapType codes 0, 1 and 2; any other item goes to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.n:
                // mappa normale
                SelectMapType(0);
                return (true);

            case R.id.i:
                // mappa ibrida
                SelectMapType(1);
                return (true);

            case R.id.t:
                // mappa terreno
                SelectMapType(2);
                return (true);
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    // GESTIONE MAPPA
    private void SelectMapType(int mapType) {

        // Before onMapReady the map is null, so a menu choice is only logged and has no effect.
        if (googleMap == null) {
            Log.d("googleMap", " == null");
        }
        if (mMapFragment == null) {
            Log.d("mMapFragment", " == null");
        }
        if (googleMap != null) {

            // Codes other than 0, 1 or 2 change nothing.
            if (mapType == 0) {
                // NORMALE
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // options is kept in step with the live map type.
                if (options != null) {
                    options.mapType(GoogleMap.MAP_TYPE_NORMAL);
                }

            } else if (mapType == 1) {
                // IBRIDA
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                if (options != null) {
                    options.mapType(GoogleMap.MAP_TYPE_HYBRID);
                }

            } else if (mapType == 2) {
                // TERRENO
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                if (options != null) {
                    options.mapType(GoogleMap.MAP_TYPE_TERRAIN);
                }

            }

        } else Log.d("googleMap", " == null");

    }

    // INDIETRO
    @Override
    public void onBackPressed() {
        //non eseguire nessun medoto di default superclasse
        finish();
    }

    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        // Dismissing in onPause, onStop and onDestroy keeps the progress dialog from outliving the
        // activity window.
        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }

    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop()");

        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }

    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        // The offline dialog is closed only here, so it stays shown across pause and stop.
        if (connDialog != null) {
            connDialog.dismiss();
        }
        connDialog = null;

        if (aDialog != null) {
            aDialog.dismiss();
        }
        aDialog = null;
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        Log.i("onMapReady_conv_sel", "start");

        // From here on googleMap is non-null, which enables SelectMapType and showGeocodedMarker.
        googleMap = map;

        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);

        //impostazioni per controllare i permessi di Android 6.0 Marshmallow
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(final Marker marker) {

                // The marker titled "Tua Posizione" gets no navigation offer; every other marker
                // does.
                if (!marker.getTitle().equals("Tua Posizione")) {

                    // custom dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Mappa_Convenzionato_Sel.this);
                    builder.setCancelable(false);
                    builder.setTitle("Navigatore Google Maps");
                    builder.setMessage("Vuoi accedere all'applicazione Google Maps per usufruire delle indicazioni in tempo reale del Navigatore?");

                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The daddr parameter carries the marker's coordinates, for example
                            // 45.07 and 7.68 give daddr=45.07, 7.68. setClassName pins the intent
                            // to the Google Maps app's activity.
                            Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?f=d&daddr=" + marker.getPosition().latitude + ", " + marker.getPosition().longitude));

                            geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(geoIntent);
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }
            }
        });
        // Marker and camera work wait for onMapLoaded, which fires after onMapReady once the map
        // has rendered; a bounds-based camera update needs the map laid out.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                try {

                    // Replaces the empty array with two null slots, which also allows
                    // showGeocodedMarker to act on a later geocoding result.
                    markers = new Marker[2];

                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                    // inserisco marker solo se risultato la latitudine e la longitudine
                    if (c_lat != 0 && c_lon != 0) {

                        markers[1] = map.addMarker(new MarkerOptions()
                                .position(new LatLng(c_lat, c_lon))
                                .title(nome)
                                .snippet("Apri in Google Maps per usare il Navigatore"));

                    } else {
                        Log.d("c_lat o c_lon", "== 0.0");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // With both slots filled, the camera fits both markers with 100 px padding. With
                // only slot 1 filled, it zooms to level 18 on the destination. With slot 1 empty,
                // the camera is left as is.
                if (markers != null && markers.length > 0 && markers[0] != null && markers[1] != null) {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < markers.length; i++) {

                        if (markers[i] != null) {
                            builder.include(markers[i].getPosition());
                        } else {
                            Log.d("marker[" + i + "]", "== null");
                        }

                    }
                    LatLngBounds bounds = builder.build();
                    int padding = 100; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    map.animateCamera(cu);

                } else if (markers[0] == null && markers[1] != null) {

                    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(markers[1].getPosition(), 18));
                    try {
                        map.animateCamera(cu);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showAToast("Sorry! unable to show the map");
                    }
                }
            }
        });

        // STEPS

        TextView m_steps = findViewById(R.id.m_steps);

        // Opens the steps screen only when path and all three step lists hold data, passing them
        // along with the name and coordinates, and finishes this activity. Otherwise it sets
        // secondChance and shows a message about the GPS being off.
        m_steps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (path != null && path.size() > 0
                        && steps_dist != null && steps_dist.size() > 0
                        && steps_dura != null && steps_dura.size() > 0 && steps_inst != null && steps_inst.size() > 0) {

                    Log.i("steps ClickListener", "intent -> Mappa Convenzionato Sel Steps");

                    Intent i = new Intent(Mappa_Convenzionato_Sel.this, Mappa_Convenzionato_Sel_Steps.class);
                    i.putExtra("name", nome);
                    i.putExtra("c_lat", c_lat);
                    i.putExtra("c_lon", c_lon);
                    i.putStringArrayListExtra("path", path);
                    i.putStringArrayListExtra("steps_dist", steps_dist);
                    i.putStringArrayListExtra("steps_dura", steps_dura);
                    i.putStringArrayListExtra("steps_inst", steps_inst);
                    startActivity(i);
                    Mappa_Convenzionato_Sel.this.finish();

                } else {
                    Log.i("steps ClickListener", "no steps");

                    secondChance = 1;

                    // avviso!

                    showAToast("Non è possibile calcolare le indicazioni con il GPS spento");
                }


            }
        });
    }

    // messaggio

    public void showAToast(final String message) {


        // Posts to the UI thread so callers on any thread can use it.
        Mappa_Convenzionato_Sel.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Below Lollipop a Toast is used. From Lollipop on, a Snackbar with a close action
                // is shown on content, falling back to a Toast if building it throws.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

                    try {
                        // Probes the existing toast. On the first call toast is null, so this
                        // throws and the catch builds a new long toast; later calls reuse the old
                        // toast and only swap its text.
                        toast.getView().isShown();
                        toast.setText(message);
                    } catch (Exception e) {
                        toast = Toast.makeText(Mappa_Convenzionato_Sel.this, message, Toast.LENGTH_LONG);
                    }
                    toast.show();

                } else {

                    try {
                        final Snackbar snackBar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
                        snackBar.setAction(getResources().getString(R.string.messaggio_chiudi), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });
                        snackBar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            toast.getView().isShown();
                            toast.setText(message);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            toast = Toast.makeText(Mappa_Convenzionato_Sel.this, message, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }

                }
            }
        });

    }
}
