/*
 * Shows a Google map of entries downloaded as JSON from the app's server, colours and filters
 * their markers, and follows the device location to centre the camera. onCreateView requests
 * location permissions on API 23 and up, asks for the map asynchronously and, when a network is
 * connected and the activity's nearFromHome flag is set, starts a DownConvs task that fills convs
 * in the background. Both onMapReady and DownConvs.onPostExecute call updateMarkers, so markers
 * appear once the map and the data both exist, whichever arrives last. onResume registers this
 * fragment for location updates, onPause removes them, and onLocationChanged stores the latest fix
 * in LAT and LON. The progress dialog pDialog is shared by these steps and is dismissed and set to
 * null by several of them.
 */
package it.torvirel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.torvirel.app.model.JSON_Conv_Near;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is both the listener handed to LocationManager and the callback given to
 * getMapAsync, so map and location state live in fields shared by those callbacks and the
 * lifecycle methods.
 */
public class Fragment_Near extends Fragment implements android.location.LocationListener, OnMapReadyCallback {

    String TAG = "Fragment_Near";

    View rootView;

    /**
     * Built in onCreateView and kept in step with the live map's type by SelectMapType.
     */
    GoogleMapOptions options;
    /**
     * Looked up from the inflated layout; when the layout has no R.id.map it stays null and
     * getMapAsync is not called.
     */
    SupportMapFragment mMapFragment;

    LocationManager locationManager;
    Criteria criteria;
    /**
     * Seeded from the providers' last known fixes in initializeLocationManager and only replaced
     * there; it persists across calls, so a value left from an earlier call also suppresses GPS
     * registration unless the network provider overwrites it.
     */
    Location location;
    LocationListener loc_listener;

    /**
     * Created only when nearFromHome is set, and set to null after each dismissal so later steps
     * skip it.
     */
    ProgressDialog pDialog;
    /**
     * The connection-error dialog currently referenced, kept so onResume can dismiss it before
     * showing another.
     */
    AlertDialog connDialog;
    /**
     * Marker filter read by updateMarkers: "risto" shows only tipo "1", "stand" only tipo "0", and
     * any other value shows every marker.
     */
    String showConvs = "all";

    /**
     * Entries parsed from the server response by DownConvs; null until a download parses
     * successfully.
     */
    Collection<JSON_Conv_Near> convs;

    /**
     * Current download task, kept so onCreateView can cancel it before starting another.
     */
    DownConvs down;

    /**
     * Latest fix from onLocationChanged; both are null until the first fix, which is how
     * onLocationChanged decides to centre the camera only once.
     */
    Double LAT,LON;

    /**
     * Straight-line distance in metres from the camera centre to the north-east corner of the
     * visible region, recomputed each time the camera stops.
     */
    int DISTANCE;
    /**
     * Camera zoom level recorded each time the camera stops.
     */
    float ZOOM;
    /**
     * Used as the minimum zoom preference in onMapReady, so the camera cannot zoom out past level
     * 8.
     */
    float MAX_ZOOM = 8;
    /**
     * Zoom used whenever the camera is centred on the user's position.
     */
    float DEF_ZOOM = 15;

    /**
     * Endpoint for the download, filled in onCreateView from Server.HOST before DownConvs can
     * start.
     */
    String URL_RICERCA = "";

    /**
     * Set when a DownConvs task completes; onLocationChanged dismisses the progress dialog only
     * after that.
     */
    boolean downCheck = false;

    /**
     * Request codes for requestPermissions: 101 marks a request made on behalf of
     * initializeLocationManager, 102 any other caller.
     */
    int GPS_PERMISSIONS_REQUEST_1 = 101;
    int GPS_PERMISSIONS_REQUEST_2 = 102;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public Fragment_Near(){
        new HashMap<String, String>();
    }

    /**
     * Appends the permission to the list whenever it is not yet granted, and returns false only
     * when it is missing and no rationale should be shown, as on a first request or after the user
     * chose not to be asked again. Below API 23 nothing is added and the result is true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // Check for permissions

                    permissionsList.add(permission);

                    if (!shouldShowRequestPermissionRationale(permission)) {
                        return false;
                    }
                }
        }

        return true;
    }

    /**
     * Requests coarse and fine location together when either is missing and then returns without
     * initializing the location manager; only when both are already granted, or below API 23, does
     * it go on, and then it calls initializeLocationManager only for the provider string
     * "initializeLocationManager". A null provider throws.
     */
    public void getGPSWrapper(String provider) {
        List<String> errorPermissionMessages = new ArrayList<String>();
        List<String> requestPermissions = new ArrayList<String>(); // Permissions request

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   // Api 23 or upper

            if (!addPermission(requestPermissions, Manifest.permission.ACCESS_COARSE_LOCATION)) { // Gets check on location Coarse permission
                errorPermissionMessages.add("Access Coarse Location");
            }

            if (!addPermission(requestPermissions, Manifest.permission.ACCESS_FINE_LOCATION)) { // Gets check on location Fine permission
                errorPermissionMessages.add("Access Fine Location");
            }

            // Example: on a first launch with neither permission granted, both are added to
            // requestPermissions and a single request asks for both.
            if (requestPermissions.size() > 0) { // Request'em.
                errorPermissionMessages.size();

                if(provider.equals("initializeLocationManager")) {
                    requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), GPS_PERMISSIONS_REQUEST_1);  // Method that request missing permissions
                }else{
                    requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), GPS_PERMISSIONS_REQUEST_2);  // Method that request missing permissions
                }

                return;
            }
        }

        if(provider.equals("initializeLocationManager")) {
            initializeLocationManager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        // Obtained here so the manager exists from creation; initializeLocationManager fetches it
        // again because onPause sets it to null.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();

        locationManager.getBestProvider(criteria, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its old parent before the fragment
        // builds its view again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // If inflation fails with InflateException, the previous rootView, or null on the first
        // call, is what this method returns.
        try {
            rootView = inflater.inflate(R.layout.fragment_mappa_near, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        Log.d("Frag_Map_Convs", "onCreateView");

        setHasOptionsMenu(true);

        if(getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // DownConvs is started under the same flag further down, and its onPreExecute updates this
        // dialog's message.
        if (((Menu_Activity) getActivity()).nearFromHome) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setIndeterminate(true);
            pDialog.setMessage("Ricezione della posizione in corso...");
            pDialog.show();
        }

        // Below API 23 permissions are granted at install time, so the wrapper is only needed from
        // API 23 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getGPSWrapper("initializeLocationManager");
        }

        URL_RICERCA = Server.HOST + "/smartApp/json/get_companies_map.php";

        options = new GoogleMapOptions();

        options.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(true).rotateGesturesEnabled(true).tiltGesturesEnabled(true).zoomGesturesEnabled(true).zoomControlsEnabled(true);

        // The map fragment is nested in this fragment's layout, so it is found through the child
        // fragment manager; getMapAsync later calls onMapReady on this fragment.
        mMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));

        if(mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }else{
            Log.d("mMapFragment","NULL");
        }

        // Without a connection, a non-cancellable dialog offers a retry, which asks the activity
        // to display view 1000, or finishes the activity; no download is started.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Menu_Activity) getActivity()).displayView(1000);
                }
            });

            builder.setNegativeButton("Chiudi l'App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            connDialog = builder.show();
        }else{
            // Any earlier task is cancelled first so its onPostExecute does not run after the new
            // download starts; AsyncTask calls onCancelled instead for cancelled tasks.
            if (((Menu_Activity) getActivity()).nearFromHome) {
                if (down != null) {
                    down.cancel(true);
                }

                try {
                    down = new DownConvs();
                    down.execute();
                }catch (Throwable e){
                    Log.d("ERRORE:",""+e);
                }
            }
        }

        return rootView;
    }

    /**
     * Registers this fragment for network updates and, when no position is known yet, for GPS
     * updates, each with a minimum interval of 500 ms and a minimum movement of 10 m, and seeds
     * location from the providers' last known fixes. Network is handled first so its last known
     * fix can make the GPS request unnecessary. Any exception thrown while registering, such as a
     * SecurityException, is caught and printed.
     */
    private void initializeLocationManager() {

        Log.i("INITIALIZE LOC MANAGER", "START");

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Log.i("FASE", "pre --- location = LOCATION");

        Log.i("INITIALIZE LOC MANAGER", ""+location);

        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled no updates are requested and only the stored
            // coordinates are logged.
            if(gpsEnabled || networkEnabled) {
                // getting network status
                if (networkEnabled) {

                    // Below API 23 no runtime check is needed; from API 23 either coarse or fine
                    // permission is enough for the network provider.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                500,
                                10, this);
                        Log.d("Network", "Network Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (gpsEnabled) {
                    // Below API 23 GPS is registered without a permission check, but only when the
                    // network step left location null.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    500,
                                    10, this);
                            Log.d("GPS", "GPS Enabled");
                            if (locationManager != null) {
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                        }
                    }else{
                        // Inside this branch the API check is always true, so by operator
                        // precedence the test reduces to coarse or fine permission being granted,
                        // combined with location still being null.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && location == null) {

                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    500,
                                    10, this);
                            Log.d("GPS", "GPS Enabled");
                            if (locationManager != null) {
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                        }
                    }
                }
            }else{
                Log.i("LAT: "+LAT,"LON: "+LON);
                if(LAT != null && LON != null) {
                    LatLng E = new LatLng(LAT, LON);
                    Log.i("FASE", "GPS and NETWORK Disabled, Move Camera in: " + E);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("RILEVAMENTO POSIZIONE 2",LAT+" - "+LON);

        if(LAT != null && LON != null && LAT != 0 && LON != 0) {
            LatLng E = new LatLng(LAT, LON);
        }else{
            Log.i("RILEVEMENTO LOCATION",""+location);
            if (location != null) {
                if (location != null) {
                    double latitudine = location.getLatitude();
                    double longitudine = location.getLongitude();
                    LatLng E = new LatLng(latitudine, longitudine);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // The camera moves only on the first fix, because LAT and LON are still null then and are
        // assigned below; later fixes update them without moving the camera. It also needs the map
        // to be ready and nearFromHome to be set.
        if(googleMap != null && (LAT == null || LON == null) && ((Menu_Activity) getActivity()).nearFromHome) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(),loc.getLongitude()), DEF_ZOOM));
        }

        // The dialog stays open until the download has finished, so an early fix does not hide the
        // download progress.
        if (pDialog != null && downCheck) {
            if (((Menu_Activity) getActivity()).nearFromHome) {
                pDialog.dismiss();
                pDialog = null;
            }
        }

        LAT = loc.getLatitude();
        LON = loc.getLongitude();
    }

    @Override
    public void onStatusChanged(String name, int status, Bundle extras){

    }

    /**
     * True only when there is an active network that reports being connected; getActiveNetworkInfo
     * returns null when no network is active.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
        }
        return isAvailable;
    }

    @Override
    public void onProviderEnabled(String provider){

    }

    @Override
    public void onProviderDisabled(String provider){

    }

    /**
     * Connectivity is checked again on every resume; a connected device re-registers the location
     * updates that onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean myBool = isNetworkAvailable();

        Log.i("Mappa_Near", "onResume");

        if (!myBool) {

            // The dialog currently referenced is dismissed before a new one is shown, so repeated
            // resumes without a connection do not stack dialogs.
            if (connDialog != null) {
                connDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.messaggio_errore_connessione));
            builder.setMessage(getResources().getString(R.string.messaggio_connessione));
            builder.setPositiveButton(getResources().getString(R.string.messaggio_ritenta), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Menu_Activity) getActivity()).displayView(1000);
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.messaggio_indietro), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            connDialog = builder.show();
        } else {
            // Also re-creates locationManager, which onPause set to null.
            initializeLocationManager();
        }
    }

    /**
     * Items n, i and t select normal, hybrid and terrain maps; _0, _1 and _2 set the filter to
     * all, "risto" and "stand" and redraw; legend is consumed without action, and other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.n) {
            SelectMapType(0);
        }else if (item.getItemId() == R.id.i) {
            SelectMapType(1);
        }else if (item.getItemId() == R.id.t) {
            SelectMapType(2);
        }else if (item.getItemId() == R.id.legend) {

        }else if (item.getItemId() == R.id._0) {
            showConvs = "all";
            updateMarkers();
        }else if (item.getItemId() == R.id._1) {
            showConvs = "risto";
            updateMarkers();
        }else if (item.getItemId() == R.id._2) {
            showConvs = "stand";
            updateMarkers();
        }else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Maps 0 to normal, 1 to hybrid and 2 to terrain; any other id, or a map that is not ready
     * yet, leaves the map unchanged.
     */
    private void SelectMapType (int id){
        if (googleMap == null) {
            Log.d("googleMap", " == null");
        }

        if(mMapFragment == null){
            Log.d("mMapFragment", " == null");
        }

        if (googleMap != null) {
            if (id == 0) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                if(options != null){
                    options.mapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            } else if (id == 1) {

                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                if(options != null){
                    options.mapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            } else if (id == 2) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                if(options != null){
                    options.mapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
            }
        } else {
            Log.d("googleMap", " == null");
        }
    }

    /**
     * Location updates are removed so callbacks stop while the fragment is not in the foreground,
     * and the dialog is dismissed so it does not outlive the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (loc_listener != null) {
                locationManager.removeUpdates(loc_listener);
            }
        }

        locationManager = null;
        loc_listener = null;

        if(pDialog != null) {pDialog.dismiss();}

        pDialog=null;
    }

    @Override
    public void onStop(){
        super.onStop();

        Log.d(TAG, "onStop()");

        if(pDialog != null) {pDialog.dismiss();}

        pDialog=null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        if(pDialog != null) {pDialog.dismiss();}

        pDialog=null;
    }

    /**
     * Set in onMapReady; onLocationChanged, SelectMapType and updateMarkers check it before use.
     */
    private GoogleMap googleMap = null;

    @Override
    public void onMapReady(GoogleMap map) {
        Log.i("onMapReady_conv","start");

        googleMap = map;

        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);

        // With MAX_ZOOM at 8, the user cannot zoom out further than level 8.
        googleMap.setMinZoomPreference(MAX_ZOOM);

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            getContext(), R.raw.map_style));

            // setMapStyle reports a style that cannot be parsed by returning false, while a
            // missing resource throws NotFoundException below.
            if (!success) {
                Log.e(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }

        // Each time the camera stops, records the zoom and the distance from the centre to the
        // north-east corner, about half the visible diagonal. Example: a centre at 0,0 and a
        // corner at 0.01,0.01 give about 1570 m.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                ZOOM = googleMap.getCameraPosition().zoom;

                VisibleRegion vrForAndroidMaps = googleMap.getProjection().getVisibleRegion();
                LatLngBounds latlngBounds = vrForAndroidMaps.latLngBounds;

                double latNorth = latlngBounds.northeast.latitude; // lat of N/NORTH position
                double lngEast = latlngBounds.northeast.longitude; // lon of E/EAST position

                Location location1 = new Location("center");
                location1.setLatitude(googleMap.getCameraPosition().target.latitude);
                location1.setLongitude(googleMap.getCameraPosition().target.longitude);

                Location location2 = new Location("corner");
                location2.setLatitude(latNorth);
                location2.setLongitude(lngEast);

                // distanceTo returns metres as a float; the cast drops the fractional part.
                int distanceInMeters = (int) location2.distanceTo(location1);

                DISTANCE = distanceInMeters;
            }
        });

        // The my-location layer is enabled only when a location permission is held, since enabling
        // it without one throws SecurityException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // Tapping an info window opens Scheda_Convenzionato with the id and type from the marker
        // tag, which updateMarkers sets as "id,type", plus the activity's province lists. A
        // missing tag, or one without a comma, throws and ends in a toast instead.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    String TAG = marker.getTag().toString();

                    String[] separated = TAG.split(",");

                    Intent intent = new Intent(getActivity(),Scheda_Convenzionato.class);
                    intent.putExtra("id",separated[0]);
                    intent.putExtra("type",separated[1]);
                    intent.putStringArrayListExtra("nomi_provincie",((Menu_Activity) getActivity()).nomi_provincie);
                    intent.putStringArrayListExtra("id_provincie",((Menu_Activity) getActivity()).id_provincie);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((Menu_Activity) getActivity()).showAToast("Errore di ricezione dati del convenzionato selezionato");
                }
            }
        });

        // Covers a fix that arrived before the map was ready, which onLocationChanged could not
        // use for the camera.
        if(((Menu_Activity) getActivity()).nearFromHome) {
            if (LAT != null && LON != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), DEF_ZOOM));
            }
        }

        // Companies downloaded before the map was ready are pinned now.
        updateMarkers();
    }

    /**
     * Rebuilds every marker from convs; clearing the map first means a filter change never leaves
     * markers from the previous pass. Nothing is drawn until both the map and convs exist, but the
     * progress dialog is dismissed on every call either way.
     */
    void updateMarkers(){
        Log.d("updateMarkers","start");

        if(googleMap != null && convs != null) {
            Log.d("googleMap","!= null");

            googleMap.clear();

            for (JSON_Conv_Near conv: convs) {
                Marker current_Marker = null;

                // An entry with a missing or empty coordinate is still added, pinned at 0,0.
                if(conv.getLat() != null && !conv.getLat().equals("") && conv.getLon() != null && !conv.getLon().equals("")) {
                    current_Marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.valueOf(conv.getLat()), Double.valueOf(conv.getLon())))
                            .title(conv.getNome())
                            .snippet(conv.getCat()));
                }else{
                    current_Marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(0.0, 0.0))
                            .title(conv.getNome())
                            .snippet(conv.getCat()));
                }

                String id = conv.getId();
                String type = conv.getTipo();

                // The tag carries id and tipo joined by a comma, which the info-window listener
                // splits again.
                current_Marker.setTag(id+","+type);

                // Tipo "1" gets the orange pin and every other value gets the blue one.
                if(conv.getTipo().equals("1")){
                    current_Marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_place_orange_36dp));
                }else{
                    current_Marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_place_blue_36dp));
                }

                // Example: with the filter "stand", a tipo "0" marker is visible and a tipo "1" or
                // any other value is hidden; under "all", every marker is shown.
                if(showConvs.equals("risto")){
                    if(conv.getTipo().equals("1")){
                        current_Marker.setVisible(true);
                    }else{
                        current_Marker.setVisible(false);
                    }
                }else if(showConvs.equals("stand")){
                    if(conv.getTipo().equals("0")){
                        current_Marker.setVisible(true);
                    }else{
                        current_Marker.setVisible(false);
                    }
                }else{
                    current_Marker.setVisible(true);
                }
            }
        }

        // Runs whether or not markers were drawn, so a call from onMapReady with convs still null
        // also closes the dialog.
        if(pDialog != null) {
            pDialog.dismiss();

            pDialog=null;
        }
    }

    /**
     * Downloads the full entry list from URL_RICERCA off the UI thread into convs and hands
     * drawing to updateMarkers on completion; the task's own result string is always empty.
     */
    private class DownConvs extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            // Skipped when the fragment is no longer attached and getActivity returns null.
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.setMessage("Download dei convenzionati in corso...");
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Log.d("DownConvs","doInBackground");

            try {
                URL url = new URL(URL_RICERCA);

                Log.d("url",""+URL_RICERCA);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = null;
                // Lines are joined without separators, and the whole body is held in memory before
                // parsing.
                StringBuilder builder = new StringBuilder();

                try {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    // use BufferedReader to get the result as String
                    reader = new BufferedReader(new InputStreamReader(in));

                    String aux = "";

                    while ((aux = reader.readLine()) != null) {
                        builder.append(aux);
                    }
                } finally {
                    // The reader is closed and the connection released whether reading succeeds or
                    // throws.
                    if (reader != null) {
                        reader.close();
                    }
                    urlConnection.disconnect();
                }

                String result = builder.toString();

                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds JSON_Conv_Near
                // objects rather than maps.
                Type listType = new TypeToken<Collection<JSON_Conv_Near>>(){}.getType();
                // If parsing throws, convs keeps its previous value; the error is only logged and
                // the task still completes normally.
                convs = gson.fromJson(result, listType);
                Log.d("convs.size",""+convs.size());
            } catch(Exception e ) {
                Log.d("Qui","Allarme!");
                e.printStackTrace();

                if (getActivity() != null) {
                    Log.d("ERRORE DOWNLOAD","Il Download dei convenzionati non è andato a buon fine [0_1].");
                }
            }catch(OutOfMemoryError e ) {
                Log.d("Qui","Allarme!");
                e.printStackTrace();

                if (getActivity() != null) {
                    Log.d("ERRORE DOWNLOAD","Il Download dei convenzionati non è andato a buon fine [0_2].");
                }
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(Void... params) {

        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("DownConvs","onPostExecute");

            // Set before the check below, so even a failed or empty download lets
            // onLocationChanged close the dialog.
            downCheck = true;

            // Only a non-empty list is drawn; a null or empty list shows a no-results toast and
            // leaves any existing markers in place.
            if(convs != null && convs.size() > 0){
                updateMarkers();
            }else{
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("ERRORE DOWNLOAD","Il Download dei convenzionati non è andato a buon fine [0_1].");
                            ((Menu_Activity) getActivity()).showAToast("La ricerca effettuata non ha prodotto nessun risultato");
                        }
                    });
                }
            }
        }
    }
}
