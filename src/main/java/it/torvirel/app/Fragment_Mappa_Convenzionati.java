/*
 * Shows a Google map with one marker per entry, reading each entry's id, type, name and
 * coordinates from the hosting Menu_Activity. onCreateView inflates the layout, asks the nested
 * SupportMapFragment for its map asynchronously, and takes the entry data only when a network is
 * connected. onMapReady keeps the map, sets up its controls and an info-window click that opens
 * Scheda_Convenzionato for the tapped entry. It also registers a load callback that adds the
 * markers and moves the camera to fit them. onResume shows a blocking retry-or-exit dialog when
 * offline, and the options menu switches the map type once a map is held.
 */
package it.torvirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Fragment_Mappa_Convenzionati extends Fragment implements OnMapReadyCallback {
     String TAG = "Fragment_Mappa_Convenzionati";
     GoogleMapOptions options;
     ProgressDialog aDialog;
     AlertDialog connDialog;
     SupportMapFragment mMapFragment;
     HashMap<Integer,String> id_markers = new HashMap<>();
     /**
      * Parallel per-entry data: index i of id_convs, tipo_convs, nomi, c_lat and c_lon describes
      * the same place, and onMapLoaded walks them all up to nomi.size(), so the others must be at
      * least that long.
      */
     ArrayList<String> id_convs = new ArrayList<>();
     ArrayList<Integer> tipo_convs= new ArrayList<>();;
     ArrayList<String> nomi = new ArrayList<>();;
     private GoogleMap googleMap = null;
     View rootView;
     /**
      * Null until onCreateView runs with a network connection; with empty lists no index is read,
      * so null is harmless then.
      */
     double[] c_lat , c_lon;
     /**
      * Starts as an empty array so the length logged at the top of onMapLoaded is defined before
      * the first build.
      */
     Marker[] markers = new Marker[0];

    public Fragment_Mappa_Convenzionati(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view kept from an earlier creation is detached from its old parent so it is not left
        // attached to a previous container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation fails the exception is only printed, and the earlier rootView, or null, is
        // returned.
        try {
             rootView = inflater.inflate(R.layout.fragment_mappa_convenzionati, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }


        Log.d("Frag_Map_Convs","onCreateView");
        setHasOptionsMenu(true);

        options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(true)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(true)
                .zoomGesturesEnabled(true)
                .zoomControlsEnabled(true);
        // Try to obtain the map from the SupportMapFragment.
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);



        if (mMapFragment!=null) {
            mMapFragment.getMapAsync(this);

        }else{
            Log.d("mMapFragment","NULL");
        }

        // When offline the lists keep their earlier values, which are empty on first creation, so
        // onMapLoaded then builds zero markers and skips the camera move.
        if (isNetworkAvailable())
        {
            // These assignments make the fields refer to the activity's own lists and arrays, so
            // later changes made there are seen here.
            id_convs=((Menu_Activity)getActivity()).Mappa_Convs_Id ;
            tipo_convs=((Menu_Activity)getActivity()).Mappa_Convs_Tipo;
            nomi=(((Menu_Activity)getActivity()).Mappa_Convs_Nomi);
            c_lat = ((Menu_Activity)getActivity()).Mappa_Convs_Lat;
            c_lon = ((Menu_Activity)getActivity()).Mappa_Convs_Lon;

        }

        return rootView;
    }


    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * gives null when there is none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public void onResume() {
        super.onResume();
        boolean network_stat;
        network_stat = isNetworkAvailable();
        Log.i(TAG, "onResume");

        // Any earlier connection dialog is dismissed first so repeated resumes while offline do
        // not stack dialogs; it cannot be cancelled, so the user must pick retry or back.
        if(!network_stat) {
            if (connDialog != null) {
                connDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(this.getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry hands control back to the activity through displayView with code 1000.
                    Log.d("CATEGORIE 1", "displayview(1000)");
                    ((Menu_Activity) getActivity()).displayView(1000);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {

                    getActivity().finish();
                }
            });
            connDialog = builder.show();

        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.t:
                SelectMapType(2);  //terrain
                return true;
            case R.id.n:
                SelectMapType(0); //normal
                return true;
            case R.id.i:
                SelectMapType(1);  //hybrid
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Codes are 0 normal, 1 hybrid, 2 terrain; any other value changes nothing. Before onMapReady
     * has stored a map the choice is only logged and dropped. The same type is also written into
     * options.
     */
    private void SelectMapType (int z) {
        if (googleMap==null){
            Log.d("googleMap"," == null");
        }
        if (mMapFragment==null){
            Log.d("mMapFragment"," == null");
        }

        if (googleMap!=null) {
            if (z==0){
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                if (options!=null) {
                    options.mapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }else if (z==1){
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                if (options!=null) {
                    options.mapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }else if (z==2){
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                if (options!=null) {
                    options.mapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
            }

        }else{
            Log.d("googleMap"," == null");
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause()");
        // The same null-checked dismiss-and-clear runs in onPause, onStop and onDestroy, so
        // whichever call comes first closes the dialog and the later ones do nothing.
        if (aDialog!=null)aDialog.dismiss();
        aDialog =null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop()");
        if (aDialog!=null)aDialog.dismiss();
        aDialog =null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy()");
        if (aDialog!=null)aDialog.dismiss();
        aDialog =null;

    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.i("onMapReady_conv", "start");

        // Clearing removes markers from an earlier ready callback before the load callback adds a
        // fresh set.
        map.clear();
        googleMap = map;
        map.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);


        // The location layer is enabled only on API 23 and later when a location permission check
        // returns 0, the value of PERMISSION_GRANTED; on older versions it stays off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getActivity().checkSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION ) == 0
                    || getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0
                    ) {
                map.setMyLocationEnabled(true);
            }
        }


        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public  void onInfoWindowClick(Marker marker) {
                Intent myIntent;
                try {
                    // tag format: "<id>,<type>"
                    String s  = marker.getTag().toString();
                    // splitted[0] is the id and splitted[1] the type; a marker without a tag, or a
                    // tag without a comma, throws here and ends in the toast below instead of
                    // opening the screen.
                    String[] splitted = s.split(",");
                    myIntent = new Intent(getActivity(),
                            Scheda_Convenzionato.class);
                    myIntent.putExtra("id", splitted[0]);
                    myIntent.putExtra("type", splitted[1]);
                    // The activity's province names and ids go along to the detail screen together
                    // with the entry's id and type.
                    myIntent.putStringArrayListExtra("nomi_provincie", ((Menu_Activity) getActivity()).nomi_provincie);
                    myIntent.putStringArrayListExtra("id_provincie", ((Menu_Activity) getActivity()).id_provincie);
                    startActivity(myIntent);

                } catch (Exception e) {
                    Log.d("ERROR", "E: " + e);
                    ((Menu_Activity)getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");

                }
            }
        });

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d("markers_lenght" ,""+markers.length);
                try {
                    // Sized from nomi, so for example three names give markers[0..2], where marker
                    // 1 sits at (c_lat[1], c_lon[1]) with tag id_convs.get(1) + "," +
                    // tipo_convs.get(1). Any exception stops the loop and is only printed.
                    markers = new Marker[nomi.size()];
                    for (int i=0; i<markers.length;i++){
                        markers[i] = map.addMarker(new MarkerOptions()
                                .position(new LatLng(c_lat[i], c_lon[i]))
                                .title(nomi.get(i))
                                .snippet("Clicca per maggiori informazioni"));
                        markers[i].setTag(id_convs.get(i) + "," + tipo_convs.get(i));

                        BitmapDescriptor icon;
                        // Each marker gets the same blue place icon after it is added, replacing
                        // the default pin.
                        icon= BitmapDescriptorFactory.fromResource(R.mipmap.ic_place_blue_36dp);
                        markers[i].setIcon(icon);

                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }

                // Bounds are built only when at least one marker exists, since
                // LatLngBounds.Builder.build needs at least one included point.
                if (markers != null && markers.length > 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : markers) {
                        builder.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    int padding = 150; // offset from edges of the map in pixels
                    boolean exception, retry;
                    CameraUpdate cu = null;
                    // Each pass resets the flag, and a throwing newLatLngBounds sets it to true,
                    // so the loop repeats until a camera update is produced without an exception.
                    do {
                        exception = false;
                        try {
                            cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        } catch (Exception e) {
                            exception = !exception;
                        }
                        retry = exception;

                    } while (retry);
                    // Animates the camera so every marker fits inside the view, at least 150
                    // pixels from each edge.
                    map.animateCamera(cu);

                }
            }
        });
    }



}
