/*
 * Robolectric tests of the company screen, driven as a user drives it. Each test gets an AppDriver
 * whose server the app is pointed at, and opens Scheda_Convenzionato from an intent or from the
 * home screen. It idles the main looper until the fragments have views, then clicks views, menu
 * items, tabs and dialog buttons. It checks texts, drawables, dialogs and started intents. The map
 * tests replace Play services' delegates with proxies that record each call in the shared calls
 * map, so a test can read what the map screen asked for and invoke the listeners it registered.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import it.torvirel.app.model.Simple_Text_Page;

/** The company page, its tabs, discounts, photos, menu, map, favourite and share. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest
{
    /**
     * A new driver for each test: setUp starts its server and points Server.HOST at it, and
     * tearDown stops it.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /**
     * The resource id the drawable was created from, as Robolectric's shadow records it; used to
     * tell full and empty star and heart icons apart.
     */
    static int res(Drawable d) { return shadowOf(d).getCreatedFromResId(); }

    /** The page of a company as a search result opens it. */
    static Intent company(String id, String type)
    {
        // The tests pass type "1" with restaurant pages and "0" with the others; the id selects
        // which company the server returns.
        return new Intent(RuntimeEnvironment.getApplication(), Scheda_Convenzionato.class).putExtra("id", id).putExtra("type", type);
    }

    /** Opens the page the intent names and waits until its Info tab shows the company. */
    static Scheda_Convenzionato open(Intent intent)
    {
        // setup runs create, start and resume, but the page data arrives from a background
        // download, so readiness is checked afterwards.
        Scheda_Convenzionato s = Robolectric.buildActivity(Scheda_Convenzionato.class, intent).setup().get();
        // Ready means the Info fragment has a view, the options menu has created the heart item,
        // and one of the two discount fragments has a view. The download gets up to twenty
        // seconds.
        waitUntil(() -> fragment(s, Scheda_Convenzionato_Fragment.class) != null && s.menu_heart != null
                && (fragment(s, Sconti_Standard.class) != null || fragment(s, Sconti_Risto.class) != null), 20000);
        return s;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Scheda_Convenzionato s, Class<T> type)
    {
        // Only fragments whose view exists count, so a tab that is added but not yet created reads
        // as missing (null).
        for (Fragment f : s.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return (T) f;
        return null;
    }

    static String tabs(Scheda_Convenzionato s)
    {
        TabLayout t = s.findViewById(R.id.tabs);
        ArrayList<String> names = new ArrayList<>();
        // Labels in tab order, joined by ArrayList.toString into a form like "[Info, Foto,
        // Giudizi]".
        for (int i = 0; i < t.getTabCount(); i++) names.add(t.getTabAt(i).getText().toString());
        return names.toString();
    }

    /** Selects a tab as the user does and returns the view of its fragment. */
    static View tab(Scheda_Convenzionato s, int position, Class<? extends Fragment> type)
    {
        ((TabLayout) s.findViewById(R.id.tabs)).getTabAt(position).select();
        // The pager creates the selected tab's fragment only after the looper runs, hence the
        // wait.
        waitUntil(() -> fragment(s, type) != null, 5000);
        return fragment(s, type).getView();
    }

    /** The text of a contact row of the Info tab (addresses, phones, mobiles, e-mails, sites in this order). */
    static TextView contact(Scheda_Convenzionato s, int row)
    {
        ViewGroup contatti = fragment(s, Scheda_Convenzionato_Fragment.class).getView().findViewById(R.id.contatti);
        // Each row is a ViewGroup whose second child holds the text; the first child is not read
        // here.
        return (TextView) ((ViewGroup) contatti.getChildAt(row)).getChildAt(1);
    }

    static String snackbar(Activity a)
    {
        // The snackbar's text view id belongs to the design support library; the wait covers
        // snackbars posted after a background result.
        waitUntil(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null, 5000);
        return ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    static AlertDialog dialog()
    {
        // Must be a support AlertDialog and showing, so that an older dialog still in the shadow's
        // record is not returned.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    /** A finger's tap on a child of a list. */
    static void tap(ViewGroup list, View child)
    {
        // getLeft and getTop are relative to the list, so this is the child's centre in the list's
        // coordinates; a child at left 0 with width 200 gives x 100.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, so GestureDetector treats the pair as a
        // single tap and RecyclerItemClickListener reports it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A dialog button: its listener runs through the main looper. */
    static void press(android.app.Dialog d, int button)
    {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button)).performClick();
        // Idles so that work the button posts to the main looper, such as starting an activity or
        // dismissing, has run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHomeCarouselOpensARestaurantWithInfoFotoMenuAndGiudizi()
    {
        Menu_Activity a = app.startHome();
        ViewPager carousel = a.fragment_menu.getView().findViewById(R.id.pager);
        // The carousel's pages are added after the looper runs, so the test waits for the first
        // child before clicking it.
        waitUntil(() -> carousel.getChildCount() > 0, 5000);
        carousel.getChildAt(0).performClick();
        // getNextStartedActivity returns the intent NewConvsFragment's click listener started, and
        // open builds that screen and waits for its data.
        Scheda_Convenzionato s = open(shadowOf(a).getNextStartedActivity());

        assertEquals("Pizzeria Da Gennaro", s.getTitle().toString());
        // The tab set depends on the company: this restaurant has Menu, the cinema in another test
        // has Film, and the shop has neither.
        assertEquals("[Info, Foto, Menu, Giudizi]", tabs(s));
        View info = fragment(s, Scheda_Convenzionato_Fragment.class).getView();
        assertEquals("Pizzeria Da Gennaro", text(info, R.id.nomeconv));
        assertEquals("PIZZERIE", text(info, R.id.categoria));
        assertEquals("2 Giudizi", text(info, R.id.voti_giudizi));
        // With this restaurant's rating, the fourth star is full and the fifth empty.
        assertEquals(R.drawable.star, res(((ImageView) info.findViewById(R.id.star4)).getDrawable()));
        assertEquals(R.drawable.star_empty, res(((ImageView) info.findViewById(R.id.star5)).getDrawable()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.cert_ecc).getVisibility());
        // Logo and cover arrive through background downloads from the test server, so only their
        // arrival is awaited, not their pixels.
        waitUntil(() -> ((ImageView) info.findViewById(R.id.logo)).getDrawable() != null
                && ((ImageView) info.findViewById(R.id.img)).getDrawable() != null, 10000);
        // The address row puts the street on one line and postcode, city and province on the next.
        assertEquals("Via Dei Tribunali 32\n80138 Napoli (Na)", contact(s, 0).getText().toString());
        assertEquals("0815551234", contact(s, 1).getText().toString());
        assertEquals("3331234567", contact(s, 2).getText().toString());
        assertEquals("info@dagennaro.example", contact(s, 3).getText().toString());
        assertEquals("www.dagennaro.example", contact(s, 4).getText().toString());

        // Days given as zero or empty are left out by Sconti_Risto.days, so lunch lists Monday to
        // Friday and dinner Monday to Thursday.
        assertEquals("Sconto a pranzo\nLunedì: 20%\nMartedì: 20%\nMercoledì: 20%\nGiovedì: 20%\nVenerdì: 20%", text(info, R.id.text_pranzo));
        assertEquals("Sconto a cena\nLunedì: 15%\nMartedì: 15%\nMercoledì: 15%\nGiovedì: 15%", text(info, R.id.text_cena));
        assertEquals("Note\nSconto valido su pizze e antipasti.\nBevande escluse.", text(info, R.id.text_note));
        // Only the pizza menu appears, so addMenu found the meat and fish lists null or empty for
        // this restaurant.
        assertEquals("Menu fissi\nMenu Pizza (Pizza, bibita e dolce): 12.00 € invece di 15.00 €", text(info, R.id.text_menu_fissi));
    }

    @Test
    public void theBannerOpensAShopWithNeitherFilmNorMenuTab()
    {
        Menu_Activity a = app.startHome();
        // The home banner opens a non-restaurant company, which therefore shows Sconti_Standard.
        a.fragment_menu.getView().findViewById(R.id.layout_banner).performClick();
        Scheda_Convenzionato s = open(shadowOf(a).getNextStartedActivity());

        assertEquals("Boutique Eleganza", s.getTitle().toString());
        assertEquals("[Info, Foto, Giudizi]", tabs(s));
        // With zero ratings the expected text keeps two leading spaces.
        assertEquals("  0 Giudizi", text(fragment(s, Scheda_Convenzionato_Fragment.class).getView(), R.id.voti_giudizi));
        // First discount line: the first row of sconti_layout, whose first child is the text.
        assertEquals("20% su tutta la collezione", ((TextView) ((ViewGroup) ((ViewGroup) fragment(s, Sconti_Standard.class).getView()
                .findViewById(R.id.sconti_layout)).getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void contactsOfferTheCallTheMailTheSiteAndCopy()
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        // Granted before tapping, so the call path runs as on a device with telephony and the call
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        contact(s, 1).performClick();
        // Each contact tap first asks for confirmation; the positive button starts the action.
        AlertDialog call = dialog();
        assertEquals("Chiamata verso 0815551234", message(call));
        press(call, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, next.getAction());
        assertEquals("tel:0815551234", next.getDataString());

        contact(s, 3).performClick();
        AlertDialog mail = dialog();
        assertEquals("Invio email a info@dagennaro.example", message(mail));
        press(mail, DialogInterface.BUTTON_POSITIVE);
        // The e-mail intent is wrapped in a chooser, so the SENDTO intent is read back from
        // EXTRA_INTENT.
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getScheme());
        assertEquals("info@dagennaro.example", send.getData().getSchemeSpecificPart());
        assertEquals("Contatti App Demo Club - info@dagennaro.example", send.getStringExtra(Intent.EXTRA_SUBJECT));

        contact(s, 4).performClick();
        AlertDialog site = dialog();
        assertEquals("Apertura sito web www.dagennaro.example", message(site));
        press(site, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.dagennaro.example", shadowOf(s).getNextStartedActivity().getDataString());

        // A long press copies the row's text to the clipboard and confirms this with a snackbar.
        contact(s, 0).performLongClick();
        ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Via Dei Tribunali 32\n80138 Napoli (Na)", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Elemento copiato negli appunti", snackbar(s));
    }

    /** Plays Play services' part: each call to a delegate is recorded (name -> arguments); a marker answers its options. */
    static final Map<String, Object[]> calls = new HashMap<>();

    /**
     * Builds a dynamic proxy for a Play services interface. A later call with the same method name
     * overwrites the earlier arguments. Results typed by an interface outside android.* are faked
     * recursively, so chained delegates also record. Any other result gives zero, false or null.
     */
    static Object fake(Class<?> type)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.put(m.getName(), args);
            Class<?> r = m.getReturnType();
            if (m.getName().equals("addMarker")) {
                MarkerOptions o = (MarkerOptions) args[0];
                Object marker = Proxy.newProxyInstance(r.getClassLoader(), new Class<?>[]{r}, (q, k, a) ->
                        k.getName().equals("getTitle") ? o.getTitle() : k.getName().equals("getPosition") ? o.getPosition() : zero(k.getReturnType()));
                // Stored under "marker" so the test can hand this same marker to the info window
                // listener.
                calls.put("marker", new Object[]{marker});
                return marker;
            }
            return r.isInterface() && !r.getName().startsWith("android.") ? fake(r) : zero(r);
        });
    }

    static Object zero(Class<?> r)
    {
        // For a primitive type, a fresh one-element array holds that type's default (0, 0.0, false
        // or '\0'); void and reference types give null.
        return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
    }

    @Test
    public void theAddressOpensTheMapWithMarkerMapTypesNavigationAndSteps() throws Exception
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        // Tapping the address row starts the map screen for this company.
        contact(s, 0).performClick();
        Mappa_Convenzionato_Sel map = Robolectric.buildActivity(Mappa_Convenzionato_Sel.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // Gives CameraUpdateFactory a fake delegate before the map is ready, so camera updates the
        // screen builds go to a proxy.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class));
        // GoogleMap wraps the recording proxy; onMapReady then registers its callbacks and
        // listeners, which land in calls for the test to invoke.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));
        ((zzal) calls.get("setOnMapLoadedCallback")[0]).onMapLoaded();
        // The options the screen passed to addMarker carry the company's name and coordinates.
        MarkerOptions marker = (MarkerOptions) calls.get("addMarker")[0];
        assertEquals("Pizzeria Da Gennaro", marker.getTitle());
        assertEquals(40.8511, marker.getPosition().latitude, 1e-9);
        assertEquals(14.2570, marker.getPosition().longitude, 1e-9);

        shadowOf(map).clickMenuItem(R.id.i);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, calls.get("setMapType")[0]);

        ((zzab) calls.get("setOnInfoWindowClickListener")[0]).zze((com.google.android.gms.internal.maps.zzt) calls.get("marker")[0]);
        // The info window tap shows a framework AlertDialog, which is why press accepts both
        // dialog classes.
        android.app.AlertDialog nav = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Navigatore Google Maps", shadowOf(nav).getTitle().toString());
        press(nav, DialogInterface.BUTTON_POSITIVE);
        Intent maps = shadowOf(map).getNextStartedActivity();
        // The destination is the company's coordinates; the longitude reads 14.257 because a
        // double's string form drops the trailing zero of 14.2570.
        assertEquals("http://maps.google.com/maps?f=d&daddr=40.8511, 14.257", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

        map.findViewById(R.id.m_steps).performClick();
        // With the route lists still empty, the steps button only shows this snackbar.
        assertEquals("Non è possibile calcolare le indicazioni con il GPS spento", snackbar(map));

        // Fills the route by hand: path holds a title, a summary and two more entries, and the
        // three step lists run in parallel, one entry per step.
        map.path.addAll(Arrays.asList("Verso Pizzeria Da Gennaro", "2 km, 6 min", "Piazza Dante", "Via dei Tribunali 32"));
        map.steps_inst.add("Prosegui su Via Toledo");
        map.steps_dura.add("3 min");
        map.steps_dist.add("900 m");
        map.findViewById(R.id.m_steps).performClick();
        Activity steps = Robolectric.buildActivity(Mappa_Convenzionato_Sel_Steps.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // The header is path's first entry with its second in parentheses.
        assertEquals("Verso Pizzeria Da Gennaro (2 km, 6 min)", text(steps, R.id.textdatipath));
        ListView list = steps.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 shows the first entry of each of the three parallel step lists.
        assertEquals("Prosegui su Via Toledo|3 min|900 m", text(row, R.id.indi) + "|" + text(row, R.id.time) + "|" + text(row, R.id.dist));
        steps.findViewById(R.id.m_map).performClick();
        // The map button goes back to the map with the destination latitude in the c_lat extra.
        assertEquals(40.8511, shadowOf(steps).getNextStartedActivity().getDoubleExtra("c_lat", 0), 1e-9);
    }

    @Test
    public void retryOnTheOfflineMapAndStepsKeepsThePlaceAndTheRoute() throws Exception
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        contact(s, 0).performClick();
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the map screen shows its offline dialog when it is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        Mappa_Convenzionato_Sel offline = Robolectric.buildActivity(Mappa_Convenzionato_Sel.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // The network is restored before retry is pressed, so the relaunched screen can proceed.
        shadowOf(cm).setActiveNetworkInfo(online);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Retry starts a new map screen from the offline one; the marker check below shows its
        // intent still carries the company's place.
        Mappa_Convenzionato_Sel map = Robolectric.buildActivity(Mappa_Convenzionato_Sel.class, shadowOf(offline).getNextStartedActivity()).setup().get();
        // calls is static and shared across tests, so it is cleared before this map registers its
        // listeners.
        calls.clear();
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class));
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));
        ((zzal) calls.get("setOnMapLoadedCallback")[0]).onMapLoaded();
        assertEquals("Pizzeria Da Gennaro", ((MarkerOptions) calls.get("addMarker")[0]).getTitle());

        map.path.addAll(Arrays.asList("Verso Pizzeria Da Gennaro", "2 km, 6 min", "Piazza Dante", "Via dei Tribunali 32"));
        map.steps_inst.add("Prosegui su Via Toledo");
        map.steps_dura.add("3 min");
        map.steps_dist.add("900 m");
        map.findViewById(R.id.m_steps).performClick();
        // The same offline-then-retry cycle for the steps screen; the relaunched screen must still
        // show the path header.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity steps = Robolectric.buildActivity(Mappa_Convenzionato_Sel_Steps.class, shadowOf(map).getNextStartedActivity()).setup().get();
        shadowOf(cm).setActiveNetworkInfo(online);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        steps = Robolectric.buildActivity(Mappa_Convenzionato_Sel_Steps.class, shadowOf(steps).getNextStartedActivity()).setup().get();
        assertEquals("Verso Pizzeria Da Gennaro (2 km, 6 min)", text(steps, R.id.textdatipath));
    }

    @Test
    public void standardDiscountsShowBadgesAndTheRulesSavedBySplash()
    {
        // Starting the home screen first lets Splash save the rules that the Regolamento page
        // shows.
        app.startHome();
        Scheda_Convenzionato s = open(company("7", "0"));
        View sconti = fragment(s, Sconti_Standard.class).getView();
        ViewGroup lines = sconti.findViewById(R.id.sconti_layout);
        assertEquals("10% su parafarmaco e cosmetica", ((TextView) ((ViewGroup) lines.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("5% su integratori", ((TextView) ((ViewGroup) lines.getChildAt(1)).getChildAt(0)).getText().toString());

        // First badge: the first child of extra_layout's first row; its image loads in the
        // background.
        ImageView badge = (ImageView) ((ViewGroup) ((ViewGroup) sconti.findViewById(R.id.extra_layout)).getChildAt(0)).getChildAt(0);
        waitUntil(() -> badge.getDrawable() != null, 5000);
        // Tapping a badge shows its message in a dialog.
        badge.performClick();
        assertEquals("Consegna a domicilio gratuita", message(dialog()));

        assertEquals("COME OTTENERE LO SCONTO", text(sconti, R.id.text_rules));
        sconti.findViewById(R.id.text_rules).performClick();
        Activity rules = Robolectric.buildActivity(Simple_Text_Page.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Regolamento", rules.getTitle().toString());
        assertEquals("Come ottenere lo sconto presso Farmacia Centrale", text(rules, R.id.text_conv));
        ViewGroup paragraphs = rules.findViewById(R.id.lay_reg);
        assertEquals("La card è personale e va mostrata prima del pagamento.",
                ((TextView) ((ViewGroup) paragraphs.getChildAt(1)).getChildAt(0)).getText().toString());
        // The paragraph's text is longer than the checked sentence, so only its start is compared.
        assertTrue(((TextView) ((ViewGroup) paragraphs.getChildAt(2)).getChildAt(0)).getText().toString()
                .startsWith("Ogni euro speso presso i convenzionati dà diritto a due punti."));
    }

    @Test
    public void aRestaurantsInfoShowsItsDescriptionBadgesAndRulesToo()
    {
        // Home first again, so the rules page has Splash's saved rules.
        app.startHome();
        Scheda_Convenzionato s = open(company("1", "1"));
        View sconti = fragment(s, Sconti_Risto.class).getView();
        assertTrue(text(sconti, R.id.text_pranzo).startsWith("Sconto a pranzo\n"));
        // Sconti_Standard's description appears in the restaurant fragment because Sconti_Risto
        // adds the parent's view to its own root.
        assertTrue(((TextView) ((ViewGroup) ((ViewGroup) sconti.findViewById(R.id.descrizione_layout)).getChildAt(0)).getChildAt(0))
                .getText().toString().startsWith("Pizza napoletana cotta nel forno a legna."));
        ImageView badge = (ImageView) ((ViewGroup) ((ViewGroup) sconti.findViewById(R.id.extra_layout)).getChildAt(0)).getChildAt(0);
        badge.performClick();
        assertEquals("Forno a legna", message(dialog()));
        sconti.findViewById(R.id.text_rules).performClick();
        Activity rules = Robolectric.buildActivity(Simple_Text_Page.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Come ottenere lo sconto presso Pizzeria Da Gennaro", text(rules, R.id.text_conv));
        // The restaurant's rules include a paragraph on restaurant discounts as row 2 of lay_reg.
        assertEquals("Lo sconto ristorazione vale nei giorni e nei pasti indicati, bevande escluse.",
                ((TextView) ((ViewGroup) ((ViewGroup) rules.findViewById(R.id.lay_reg)).getChildAt(2)).getChildAt(0)).getText().toString());
    }

    @Test
    public void thePhotoGridOpensThePagerAtThePhotoThatUpCloses()
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        // Tab 1 is Foto, and its grid fills with this restaurant's two photos.
        RecyclerView grid = tab(s, 1, Scheda_Convenzionato_Fragment_Foto.class).findViewById(R.id.list);
        waitUntil(() -> grid.getChildCount() == 2, 5000);
        // A touch sequence is used because RecyclerItemClickListener reacts to gestures, not to
        // performClick.
        tap(grid, grid.getChildAt(1));
        Intent next = shadowOf(s).getNextStartedActivity();
        // pos is the tapped cell's adapter position.
        assertEquals(1, next.getIntExtra("pos", -1));
        Scheda_Convenzionato_Fragment_Foto_Detail_Activity pager = Robolectric.buildActivity(Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class, next).setup().get();
        // The title counts from 1: position 1 of 2 reads "Foto 2/2", and position 0 reads "Foto
        // 1/2".
        assertEquals("Foto 2/2", pager.getTitle().toString());
        ((ViewPager) pager.findViewById(R.id.container)).setCurrentItem(0);
        assertEquals("Foto 1/2", pager.getTitle().toString());
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void theCoverOpensThePagerAtTheFirstPhoto()
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        fragment(s, Scheda_Convenzionato_Fragment.class).getView().findViewById(R.id.img).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class.getName(), next.getComponent().getClassName());
        // The cover opens the pager at position 0 and passes the whole photo list as data.
        assertEquals(0, next.getIntExtra("pos", -1));
        assertEquals(2, next.getParcelableArrayListExtra("data").size());
    }

    @Test
    public void aCompanyWithoutPhotosShowsTheEmptyGrid()
    {
        Scheda_Convenzionato s = open(company("3", "1"));
        View foto = tab(s, 1, Scheda_Convenzionato_Fragment_Foto.class);
        assertEquals(View.VISIBLE, foto.findViewById(R.id.nodata).getVisibility());
        // With no photos, the nodata view shows and the grid gets no adapter at all.
        assertNull(((RecyclerView) foto.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void aCompanyTheServerNoLongerHasClosesWithAMessage()
    {
        // The server does not return this id; the page finishes itself after the failed download
        // and shows a snackbar.
        Scheda_Convenzionato s = Robolectric.buildActivity(Scheda_Convenzionato.class, company("99", "1")).setup().get();
        waitUntil(s::isFinishing, 20000);
        assertEquals("Il Download del Convenzionato non è andato a buon fine", snackbar(s));
    }

    @Test
    public void theFilmTabListsTheCinemasFilmsWithInfoAndTrailer()
    {
        Scheda_Convenzionato s = open(company("5", "0"));
        assertEquals("[Info, Foto, Film, Giudizi]", tabs(s));
        assertEquals("2€ sul biglietto intero, dal lunedì al giovedì", ((TextView) ((ViewGroup) ((ViewGroup) fragment(s, Sconti_Standard.class).getView()
                .findViewById(R.id.sconti_layout)).getChildAt(0)).getChildAt(0)).getText().toString());
        ListView films = tab(s, 2, Scheda_Convenzionato_Fragment_Films.class).findViewById(R.id.film_list);
        // Rows are built straight from the adapter, without laying out the list.
        View row = films.getAdapter().getView(0, null, films);
        assertEquals("La grande avventura", text(row, R.id.textTitle));
        assertEquals("Lun-Ven 18:00, 21:00", text(row, R.id.times));
        row.findViewById(R.id.info).performClick();
        // The info button passes the film's id in the id_film extra.
        assertEquals("1", shadowOf(s).getNextStartedActivity().getStringExtra("id_film"));
        row.findViewById(R.id.trailer).performClick();
        Intent trailer = shadowOf(s).getNextStartedActivity();
        assertEquals(Film_VideoPlayer.class.getName(), trailer.getComponent().getClassName());
    }

    @Test
    public void theMenuTabListsCategoriesAndDishesWithPrices()
    {
        Scheda_Convenzionato s = open(company("1", "1"));
        View menu = tab(s, 2, Scheda_Convenzionato_Fragment_Menu.class);
        ExpandableListView list = menu.findViewById(R.id.menu_list);
        waitUntil(() -> list.getExpandableListAdapter() != null, 5000);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Pizze Rosse", list.getExpandableListAdapter().getGroup(0));
        // A null convertView makes the adapter inflate a fresh dish row.
        View dish = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // Prices appear with a comma decimal and the euro sign.
        assertEquals("Margherita|Pomodoro, mozzarella, basilico|6,50 €", text(dish, R.id.name_item) + "|" + text(dish, R.id.ingredients) + "|" + text(dish, R.id.price));
        assertEquals("5,00 €", text(list.getExpandableListAdapter().getChildView(0, 1, false, null, list), R.id.price));
        assertEquals("8,50 €", text(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), R.id.price));
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() throws Exception
    {
        // Stores a login as the login dialog would, so the heart acts for a logged-in user.
        app.storeLogin("mrossi", "mario123");
        Scheda_Convenzionato s = open(company("9", "0"));
        // This company starts as not a favourite for this user.
        assertEquals(R.drawable.heart_empty, res(s.menu_heart.getIcon()));
        shadowOf(s).clickMenuItem(R.id.preferiti);
        assertEquals("Preferito salvato", snackbar(s));
        assertEquals(R.drawable.heart, res(s.menu_heart.getIcon()));

        // A fresh page for the same company must show the favourite as saved.
        Scheda_Convenzionato again = open(company("9", "0"));
        assertEquals(R.drawable.heart, res(again.menu_heart.getIcon()));
        shadowOf(again).clickMenuItem(R.id.preferiti);
        // Removal completes in the background, so the change of icon is awaited.
        waitUntil(() -> res(again.menu_heart.getIcon()) == R.drawable.heart_empty, 5000);
        assertEquals("Preferito rimosso", snackbar(again));
    }

    @Test
    public void aRemovalThatFailsKeepsTheFavourite() throws Exception
    {
        app.storeLogin("mrossi", "mario123");
        // This company is already a favourite for this user.
        Scheda_Convenzionato s = open(company("7", "0"));
        assertEquals(R.drawable.heart, res(s.menu_heart.getIcon()));
        // Stopping the server makes the removal request fail.
        app.stop();
        shadowOf(s).clickMenuItem(R.id.preferiti);
        // Waits for the snackbar, gives the failing request time, then runs what it posted before
        // checking that FAVORITE and the full heart are kept.
        snackbar(s);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.FAVORITE);
        assertEquals(R.drawable.heart, res(s.menu_heart.getIcon()));
    }

    @Test
    public void ritentaLoadsThePageOnceTheNetworkIsBack()
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline at creation, the page shows a dialog; once the network is back, its positive
        // button loads the page in the same activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Scheda_Convenzionato> c = Robolectric.buildActivity(Scheda_Convenzionato.class, company("1", "1")).setup();
        AlertDialog offline = dialog();
        shadowOf(cm).setActiveNetworkInfo(network);
        press(offline, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> fragment(c.get(), Scheda_Convenzionato_Fragment.class) != null, 20000);
        assertEquals("Pizzeria Da Gennaro", c.get().getTitle().toString());
    }

    @Test
    public void aGuestsHeartOpensTheLoginAndThenSavesTheFavourite()
    {
        Scheda_Convenzionato s = open(company("9", "0"));
        // Without a stored login, the heart opens the login dialog instead of saving.
        shadowOf(s).clickMenuItem(R.id.preferiti);
        android.app.Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.editemail)).setText("mario.rossi@example.it");
        ((TextView) login.findViewById(R.id.editpass)).setText("mario123");
        login.findViewById(R.id.buttonlogin).performClick();
        waitUntil(() -> !login.isShowing(), 5000);
        assertEquals("Login effettuato con successo", snackbar(s));

        // After the login, a second tap saves the favourite without showing the dialog again.
        shadowOf(s).clickMenuItem(R.id.preferiti);
        waitUntil(() -> res(s.menu_heart.getIcon()) == R.drawable.heart, 5000);
        assertFalse(login.isShowing());
    }

    @Test
    public void shareSendsTheCompanysText()
    {
        Scheda_Convenzionato s = open(company("9", "0"));
        shadowOf(s).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The link is Server.HOST, which AppDriver set to the test server's url, followed by
        // /convenzionati/ and the company id.
        assertEquals("Scopri gli sconti di Boutique Eleganza con Club Sconti.\n\nClicca su: " + app.server.url() + "/convenzionati/9",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
