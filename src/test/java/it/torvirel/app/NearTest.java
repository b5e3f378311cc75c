/*
 * Robolectric tests of the near-me map screen, Fragment_Near, opened from the home toolbar with
 * location permissions granted and only the GPS provider on. Instead of a real map, FakeMaps
 * supplies a GoogleMap whose markers and calls the tests can read. It is handed to the screen
 * through onMapReady, as Play services would do. Fixes are fed through the shadow LocationManager.
 * The tests cover each order in which the fix, the company download and the map can arrive.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Near me (Fragment_Near), from the home toolbar. */
@RunWith(RobolectricTestRunner.class)
public class NearTest
{
    /**
     * Marker titles in the order the pins are added. Filter _1 shows the first four and filter _2
     * the rest. FARMACIA CENTRALE appears twice, so the list keeps duplicates.
     */
    static final List<String> ALL = asList("PIZZERIA DA GENNARO", "RISTORANTE IL GABBIANO", "TRATTORIA DA NONNA ROSA", "OSTERIA DEI NAVIGLI",
            "CINEMA ODEON", "CINEMA LUX", "FARMACIA CENTRALE", "PALESTRA FITNESS CLUB", "BOUTIQUE ELEGANZA", "CALZATURE PASSO SICURO",
            "LIBRERIA IL SEGNALIBRO", "CENTRO BENESSERE ARMONIA", "FARMACIA CENTRALE");
    AppDriver app;
    Menu_Activity a;
    ShadowLocationManager gps;
    /**
     * Set by openNear. Tests that open near me themselves assign it before handing it to the
     * screen.
     */
    FakeMaps map;

    @Before
    public void setUp() throws Exception
    {
        app = new AppDriver();
        Application c = RuntimeEnvironment.getApplication();
        // Without these permissions and an enabled provider, near me would not open.
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        a = app.startHome();
    }

    @After
    public void tearDown() { app.stop(); }

    Fragment current() { return a.getSupportFragmentManager().findFragmentById(R.id.frame_container); }

    /** Home's "near me"; Play services then hands the screen its map. */
    Fragment_Near openNear()
    {
        shadowOf(a).clickMenuItem(R.id.action_near);
        Fragment_Near near = (Fragment_Near) current();
        map = FakeMaps.map();
        // onMapReady is called directly with the fake map, after the screen is shown.
        near.onMapReady(map.googleMap());
        return near;
    }

    static Location at(double lat, double lon)
    {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    void menu(int id)
    {
        // Rebuilds the options menu so the fragment's items exist before the click.
        a.invalidateOptionsMenu();
        shadowOf(a).clickMenuItem(id);
    }


    @Test
    public void theScreenPinsTheCompaniesAndCentresOnTheUser()
    {
        openNear();
        // Pins appear only after the companies download.
        waitUntil(() -> map.markers.size() == ALL.size(), 5000);
        assertEquals(ALL, map.visibleTitles());
        assertEquals(new LatLng(40.8511, 14.2570), map.markers.get(0).get("Position"));
        // Marker 0 and marker 4 are drawn with different icons, orange and blue.
        assertEquals(R.mipmap.ic_place_orange_36dp, map.markers.get(0).get("zzg"));
        assertEquals(R.mipmap.ic_place_blue_36dp, map.markers.get(4).get("zzg"));

        gps.simulateLocation(at(41.9, 12.5));
        // A fix centres the camera on the user.
        waitUntil(() -> map.state.containsKey("moveCamera"), 5000);
        assertEquals(new LatLng(41.9, 12.5), map.get("moveCamera"));
    }

    @Test
    public void aFixBeforeTheMapIsReadyCentresTheMapWhenItIs()
    {
        shadowOf(a).clickMenuItem(R.id.action_near);
        gps.simulateLocation(at(45.47, 9.19));
        AppDriver.idleFor(100);
        map = FakeMaps.map();
        ((Fragment_Near) current()).onMapReady(map.googleMap());
        // A fix that came before the map is kept and applied once the map is ready.
        assertEquals(new LatLng(45.47, 9.19), map.get("moveCamera"));
    }

    @Test
    public void companiesArrivingBeforeTheMapArePinnedWhenItIsReady()
    {
        shadowOf(a).clickMenuItem(R.id.action_near);
        Fragment_Near near = (Fragment_Near) current();
        waitUntil(() -> near.downCheck, 5000);
        map = FakeMaps.map();
        near.onMapReady(map.googleMap());
        // Companies that downloaded before the map are pinned as soon as the map is ready.
        assertEquals(ALL, map.visibleTitles());
    }

    @Test
    public void aFixAfterLeavingNearMeBeforeTheFirstOneKeepsHome()
    {
        openNear();
        a.onBackPressed();
        gps.simulateLocation(at(41.9, 12.5));
        AppDriver.idleFor(100);
        // A first fix after leaving near me must leave home on screen.
        assertTrue(current() instanceof Menu_Fragment);
    }

    @Test
    public void theMenuFiltersThePinsAndSwitchesTheMapType()
    {
        openNear();
        waitUntil(() -> map.markers.size() == ALL.size(), 5000);
        // The menu entries filter the pins. _1 shows the first four, _2 the others, and _0 shows
        // all again.
        menu(R.id._1);
        assertEquals(ALL.subList(0, 4), map.visibleTitles());
        menu(R.id._2);
        assertEquals(ALL.subList(4, ALL.size()), map.visibleTitles());
        menu(R.id._0);
        assertEquals(ALL, map.visibleTitles());

        menu(R.id.i);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get("MapType"));
        menu(R.id.t);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.get("MapType"));
        menu(R.id.n);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get("MapType"));
    }

    @Test
    public void aPinsInfoWindowOpensTheCompany() throws Exception
    {
        openNear();
        waitUntil(() -> map.markers.size() == ALL.size(), 5000);
        // Marker 6, FARMACIA CENTRALE, opens the company with id "7" and type "0".
        map.fire("OnInfoWindowClickListener", map.markers.get(6));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), i.getComponent().getClassName());
        assertEquals("7", i.getStringExtra("id"));
        assertEquals("0", i.getStringExtra("type"));
    }

    @Test
    public void withNoLocationProviderOnHomeShowsItsToast()
    {
        // The network provider is already off from setUp, so no provider is left.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(a).clickMenuItem(R.id.action_near);
        AppDriver.idleFor(50);
        assertEquals("GPS non attivo", ShadowToast.getTextOfLatestToast());
        assertFalse(current() instanceof Fragment_Near);
    }

    @Test
    public void offlineTheScreenShowsTheNoConnectionDialog()
    {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openNear();
        // The no-connection dialog is the latest dialog, titled "Errore di connessione".
        assertEquals("Errore di connessione", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
