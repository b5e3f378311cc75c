/*
 * Robolectric tests of the home screen in Menu_Activity: its banners, top categories, carousel,
 * film strip, pull to refresh, toolbar actions, login dialog, drawer logout and no-connection
 * dialog. Each test makes a new AppDriver, starts home, keeps the home fragment's view, and then
 * acts as a user would. It checks either the intent recorded for the next started activity or the
 * fragment now in frame_container. Steps that wait on downloads use waitUntil. Failures come from
 * stopping the server or from pointing the connectivity shadow at no network.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The home screen's actions, login and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    AppDriver app;
    Menu_Activity a;
    /**
     * The home fragment's view. It is read again after going back, because the fragment may build
     * a new view when it returns.
     */
    View home;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    void startHome()
    {
        a = app.startHome();
        home = a.fragment_menu.getView();
    }

    /**
     * The fragment that the last action put in the main container.
     */
    Object shown() { return a.getSupportFragmentManager().findFragmentById(R.id.frame_container); }

    /**
     * Takes the intent of the last started activity, and returns null when nothing was started.
     */
    Intent nextStarted() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void bannersOpenWhatTheirTypeSays()
    {
        startHome();
        home.findViewById(R.id.layout_banner).performClick();   // type 0: a company
        Intent company = nextStarted();
        assertEquals(Scheda_Convenzionato.class.getName(), company.getComponent().getClassName());
        assertEquals("9", company.getStringExtra("id"));
        home.findViewById(R.id.layout_banner2).performClick();  // type 1: a news item (Notizie_Dettagli type 3)
        Intent news = nextStarted();
        assertEquals(Notizie_Dettagli.class.getName(), news.getComponent().getClassName());
        assertEquals("1", news.getStringExtra("id"));
        assertEquals("3", news.getStringExtra("type"));
        home.findViewById(R.id.layout_speciale).performClick(); // the holiday specials
        // The holiday specials open as a fragment inside this activity, not as a new activity.
        assertTrue(shown() instanceof Risultati_Speciale_Feste_Fragment);
        // The specials list gets its adapter only after its download.
        waitUntil(() -> ((ListView) ((Fragment) shown()).getView().findViewById(R.id.list)).getAdapter() != null, 20000);
    }

    void backHome()
    {
        // Going back pops the open fragment. Home resumes later, so the test waits before reading
        // its view again.
        a.onBackPressed();
        waitUntil(() -> a.fragment_menu.isResumed(), 5000);
        home = a.fragment_menu.getView();
    }

    @Test
    public void topCategoriesOpenSearchOrTheResultsOfTheirCategories()
    {
        startHome();
        ListView list = home.findViewById(R.id.list_top_categories);
        list.performItemClick(list.getChildAt(0), 0, 0);       // "Tutte le categorie"
        assertTrue(shown() instanceof Ricerca_Fragment);
        backHome();
        list = home.findViewById(R.id.list_top_categories);
        // After going back the list may not have its second row yet, so the test waits for it
        // before tapping.
        waitUntil(() -> ((ListView) home.findViewById(R.id.list_top_categories)).getChildCount() > 1, 5000);
        list.performItemClick(list.getChildAt(1), 1, 1);       // "Ristorazione"
        // Ristorazione searches categories 81, 82 and 83 together in one URL, with TIPO set to 1.
        assertEquals(Server.HOST + "/smartApp/json/get_companies.php?categorie=81,82,83", a.URL_RICERCA);
        assertEquals(1, a.TIPO);
        waitUntil(() -> ((Risultati_Ricerca_Fragment) shown()).list.getHeaderViewsCount() == 1, 5000);   // its results
    }

    @Test
    public void theCarouselPagesByItselfAndAPageOpensItsCompany()
    {
        startHome();
        ViewPager carousel = home.findViewById(R.id.pager);
        // The carousel advances by itself, and page 1 shows within eight seconds.
        waitUntil(() -> carousel.getCurrentItem() == 1, 8000);
        View page = null;
        // ViewPager children are not kept in page order, so the page is found by its name.
        for (int i = 0; i < carousel.getChildCount(); i++)
            if (text(carousel.getChildAt(i), R.id.nome).equals("Pizzeria Da Gennaro")) page = carousel.getChildAt(i);
        page.performClick();
        Intent company = nextStarted();
        assertEquals(Scheda_Convenzionato.class.getName(), company.getComponent().getClassName());
        assertEquals("1", company.getStringExtra("id"));
        // The company page gets the province names and ids that home holds.
        assertEquals(a.nomi_provincie, company.getStringArrayListExtra("nomi_provincie"));
        assertEquals(a.id_provincie, company.getStringArrayListExtra("id_provincie"));
        home.findViewById(R.id.labelTutti).performClick();     // "see all": the new companies
        waitUntil(() -> shown() instanceof Risultati_Ricerca_Fragment && ((Risultati_Ricerca_Fragment) shown()).list.getHeaderViewsCount() == 1, 5000);
        // "See all" lists the four new companies in this order.
        assertEquals(java.util.Arrays.asList("Centro Benessere Armonia", "Cinema Odeon", "Pizzeria Da Gennaro", "Ristorante Il Gabbiano"),
                SearchTest.column(((Risultati_Ricerca_Fragment) shown()).list, R.id.nome));
    }

    @Test
    public void aFilmPosterOpensTheFilm()
    {
        startHome();
        RecyclerView films = home.findViewById(R.id.recyclerFilms);
        RecyclerView strip = films.getChildAt(0).findViewById(R.id.recycler_view_list);
        strip.getChildAt(0).performClick();
        Intent film = nextStarted();
        assertEquals(Film_Activity.class.getName(), film.getComponent().getClassName());
        // The first poster of the strip is the film with id "1".
        assertEquals("1", film.getStringExtra("id_film"));
    }

    static void pull(SwipeRefreshLayout swipe) throws Exception
    {
        // SwipeRefreshLayout calls its listener only on a real drag. The test reads the private
        // mListener field and calls it directly, after showing the spinner as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsTheHomeData() throws Exception
    {
        startHome();
        assertTrue(a.awards_list.isEmpty());    // the start does not load the prizes
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing(), 20000);
        // After the refresh, home holds four prizes, four new companies and four top categories.
        assertEquals(4, a.awards_list.size());
        assertEquals(4, a.convs_new.size());
        assertEquals(4, a.top_categories.size());
    }

    @Test
    public void aFailedRefreshShowsItsToast() throws Exception
    {
        startHome();
        // With the server stopped, every download of the refresh fails.
        app.server.stop();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing(), 20000);
        assertTrue(ShadowToast.showedToast("L'aggiornamento dei nuovi convenzionati non è andato a buon fine"));
        assertEquals(4, a.top_categories.size());   // the data already shown stays
    }

    @Test
    public void theToolbarOpensSearchAndNearMe()
    {
        startHome();
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertTrue(shown() instanceof Ricerca_Fragment);
        backHome();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Near me needs an enabled provider before it opens.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).clickMenuItem(R.id.action_near);
        assertTrue(shown() instanceof Fragment_Near);
        waitUntil(() -> ((Fragment_Near) shown()).downCheck, 10000);   // its search of the nearby companies ends
    }

    @Test
    public void leavingHomeWhenItsRefreshHasJustEndedOpensNearMe() throws Exception
    {
        startHome();
        Menu_Fragment m = a.fragment_menu;
        pull(home.findViewById(R.id.swipeContainer));
        // one main-looper task at a time until home's six downloads are done, so the refresh's
        // posted screen update is still queued when the user taps near me
        while (!(m.down_categs && m.down_cities && m.down_newConvs && m.down_homeContent && m.down_awardsPoints && m.down_profile)) {
            // Runs one queued task per step, so the download callbacks can set their flags without
            // draining the whole queue.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        Thread.sleep(300);   // the refresh thread posts its update of home meanwhile
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Near me is tapped while the refresh's update of home is still queued, and it must still
        // end on Fragment_Near with its search done.
        shadowOf(a).clickMenuItem(R.id.action_near);
        waitUntil(() -> shown() instanceof Fragment_Near && ((Fragment_Near) shown()).downCheck, 10000);
    }

    @Test
    public void closingTheAppAfterNearMeStopsTheLocationUpdates()
    {
        startHome();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).clickMenuItem(R.id.action_near);
        // Opening near me registers a location listener, and destroying the activity must remove
        // it.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        app.controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void nearMeWithoutALocationProviderSaysGpsOff()
    {
        startHome();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, near me does not open and shows a toast.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(a).clickMenuItem(R.id.action_near);
        waitUntil(() -> "GPS non attivo".equals(ShadowToast.getTextOfLatestToast()), 2000);
    }

    Dialog openLogin()
    {
        startHome();
        home.findViewById(R.id.button_accedi).performClick();
        // loginDialog is the dialog that the tap has just shown.
        return a.loginDialog;
    }

    void logIn(Dialog d, String user, String password)
    {
        ((TextView) d.findViewById(R.id.editemail)).setText(user);
        ((TextView) d.findViewById(R.id.editpass)).setText(password);
        d.findViewById(R.id.buttonlogin).performClick();
    }

    @Test
    public void loggingInStoresTheLoginAndFillsTheDrawerAndProfile() throws Exception
    {
        Dialog d = openLogin();
        assertTrue(d.isShowing());
        logIn(d, "mrossi", "mario123");
        // Nome is set once the login's profile download has arrived.
        waitUntil(() -> "Mario".equals(a.Nome), 10000);
        assertTrue(ShadowToast.showedToast("Login effettuato con successo"));
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("mrossi", Menu_Activity.getPref("username", c));
        // The stored password is the digest of the typed one, as AppDriver.sha256 computes it, not
        // the typed text.
        assertEquals(AppDriver.sha256("mario123"), Menu_Activity.getPref("password", c));
        assertEquals("DC100001", a.CARD);
        // The drawer's first row is its header, with the full name in capitals.
        assertEquals("MARIO ROSSI", text(a.adapter.getView(0, null, a.mDrawerList), R.id.name));
        waitUntil(() -> home.findViewById(R.id.layout_accedi).getVisibility() == View.GONE, 2000);
    }

    @Test
    public void aUsernameWithASpaceLogsInAndLoadsItsProfile() throws Exception
    {
        // Registers an account whose username has a space, written as + in the query, before home
        // starts.
        Menu_Activity.download(Server.HOST + "/smartApp/json/register.php?nome=Anna&cognome=Neri&data_nascita=01/02/1990"
                + "&numero_card=DC200001&email=anna.neri@example.it&username=anna+neri&password=anna123");
        Dialog d = openLogin();
        logIn(d, "anna neri", "anna123");
        waitUntil(() -> "Anna".equals(a.Nome), 10000);
        assertEquals("anna neri", Menu_Activity.getPref("username", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFailedRefreshKeepsTheProfile() throws Exception
    {
        // A login stored before start makes home log in by itself.
        app.storeLogin("mrossi", "mario123");
        startHome();
        waitUntil(() -> "Mario".equals(a.Nome), 10000);
        app.server.stop();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing(), 20000);
        // The name and email from the earlier profile stay after the failed refresh.
        assertEquals("Mario", a.Nome);
        assertEquals("mario.rossi@example.it", a.Email);
    }

    @Test
    public void aWrongPasswordLeavesAGuest()
    {
        Dialog d = openLogin();
        logIn(d, "mrossi", "sbagliata");
        waitUntil(() -> ShadowToast.showedToast("Il Login non è andato a buon fine") && !d.isShowing(), 10000);
        assertNull(a.USER);
        // A failed login stores no username.
        assertNull(Menu_Activity.getPref("username", a));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_accedi).getVisibility());
    }

    @Test
    public void turningTheScreenWhileTheLoginRunsDoesNotCrash()
    {
        Dialog d = openLogin();
        List<Runnable> held = new ArrayList<>();
        // From here every AsyncTask is held instead of run. The reset after the tap restores the
        // normal executor, so only the login task is held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the login waits until the screen has turned
        logIn(d, "mrossi", "mario123");
        ShadowPausedAsyncTask.reset();
        assertEquals(1, held.size());
        // Recreating destroys the activity that started the login, and the held task then runs
        // after it is gone.
        app.controller.recreate();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The controller now holds the new activity, which must show home.
        a = app.controller.get();
        assertTrue(shown() instanceof Menu_Fragment);
    }

    @Test
    public void resumingTwiceOfflineLeavesOneNoConnectionDialog()
    {
        startHome();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network, each resume shows the no-connection dialog. Resuming twice must not
        // stack two of them.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.controller.pause().resume();
        app.controller.pause().resume();
        shadowOf(cm).setActiveNetworkInfo(online);   // back online, the user taps Ritenta on each dialog shown
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) open.add(0, d);
        for (Dialog d : open) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Only one dialog was left open.
        assertEquals(1, open.size());
        waitUntil(() -> shown() instanceof Menu_Fragment && ((Fragment) shown()).isResumed(), 20000);
    }

    @Test
    public void theLoginDialogsOtherButtons()
    {
        Dialog d = openLogin();
        d.findViewById(R.id.buttonregister).performClick();
        assertEquals(Registrazione.class.getName(), nextStarted().getComponent().getClassName());
        // Registering closes the dialog as it starts Registrazione.
        assertFalse(d.isShowing());
        d = openLogin();
        d.findViewById(R.id.buttonremember).performClick();
        assertEquals(Recupero_Dati.class.getName(), nextStarted().getComponent().getClassName());
        d = openLogin();
        d.findViewById(R.id.buttoncancel).performClick();
        assertFalse(d.isShowing());
        // Cancel closes the dialog without starting anything.
        assertNull(nextStarted());
    }

    @Test
    public void logoutFromTheDrawerHeader() throws Exception
    {
        app.storeLogin("mrossi", "mario123");
        Menu_Activity.putPref("lastToken", "token-di-prova", RuntimeEnvironment.getApplication());  // registered on an earlier start
        startHome();
        a.mDrawerLayout.openDrawer(GravityCompat.START);
        // The drawer builds its rows after it opens.
        waitUntil(() -> a.mDrawerList.getChildCount() > 0, 2000);
        View header = a.mDrawerList.getChildAt(0);
        assertEquals("MARIO ROSSI", text(header, R.id.name));
        header.findViewById(R.id.logout).performClick();
        waitUntil(() -> ShadowToast.showedToast("Logout effettuato con successo"), 10000);
        assertNull(a.USER);
        assertNull(Menu_Activity.getPref("username", a));
        // After logout, the header shows "Accedi" where the email was.
        assertEquals("Accedi", text(header, R.id.email));
        assertEquals(View.VISIBLE, a.fragment_menu.getView().findViewById(R.id.layout_accedi).getVisibility());
    }
}
