/*
 * Robolectric tests that start the app with a stored login and check the profile card, the points
 * tab, pull-to-refresh, logout and the prize list. openProfile creates the driver, stores the
 * credentials and then starts the home, so each test calls it first. openPoints builds on it by
 * selecting the second tab. texts flattens a view tree into lines, so a whole list can be checked
 * with one contains. Server changes go through serveChanged, followed by a reload that the test
 * triggers itself.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Profile, points, refresh, logout and prizes, from the app's start with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    private AppDriver app;
    private Menu_Activity a;

    /** Starts the app logged in and opens the profile from the drawer. */
    private View openProfile(String user, String password) throws Exception
    {
        // A new driver for each call; the login must be stored before startHome so the app starts
        // already logged in.
        app = new AppDriver();
        app.storeLogin(user, password);
        a = app.startHome();
        // Position 2 of the drawer opens the profile container with its two tab fragments.
        a.mDrawerList.performItemClick(null, 2, 2);
        // Both fragments must be resumed before their views are read, or getView could still be
        // unset.
        waitUntil(() -> a.fragment_profilo.isResumed() && a.fragment_profilo_punti.isResumed(), 10000);
        return a.fragment_profilo.getView();
    }

    private View openPoints(String user, String password) throws Exception
    {
        openProfile(user, password);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // Gives the tab switch 200 ms to settle before the points fragment's view is read.
        AppDriver.idleFor(200);
        return a.fragment_profilo_punti.getView();
    }

    @After
    public void stop()
    {
        // The null check covers tests that failed before openProfile created the driver.
        if (app != null)
            app.stop();
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under a view, one per line. */
    static String texts(View v)
    {
        // A TextView gives its text plus a newline, whatever its own visibility; only a visible
        // ViewGroup is searched, so hidden branches add nothing.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        // Children are visited in order, depth first, so the lines follow the layout's order; a
        // view that is neither a TextView nor a visible group gives an empty string.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static void confirm(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Gives the click's effects 100 ms on the loopers before the test goes on.
        AppDriver.idleFor(100);
    }

    @Test
    public void profileTabShowsTheCard() throws Exception
    {
        View p = openProfile("mrossi", "mario123");
        assertEquals("Mario", text(p, R.id.TextView1));
        assertEquals("Rossi", text(p, R.id.TextView2));
        assertEquals("12/04/1985", text(p, R.id.TextView3));
        // The mail shows masked until linear_mail is tapped, after which the full address appears.
        assertEquals("mar*******************", text(p, R.id.TextView4));
        p.findViewById(R.id.linear_mail).performClick();
        assertEquals("mario.rossi@example.it", text(p, R.id.TextView4));
        assertEquals("Dc100001", text(p, R.id.TextView5));
        assertTrue(text(p, R.id.TextView6).startsWith("La tua card è valida fino al "));
        assertEquals("Codice Raccolta Punti:\nPT-100001", text(p, R.id.text_points));
        assertEquals("8001000010018", text(p, R.id.barcode));
        assertEquals(View.GONE, p.findViewById(R.id.lay_expire).getVisibility());
    }

    @Test
    public void expiringCardOffersTheRenewal() throws Exception
    {
        View p = openProfile("gbianchi", "giulia123");
        assertEquals(View.VISIBLE, p.findViewById(R.id.lay_expire).getVisibility());
        assertEquals("Carta in scadenza", text(p, R.id.message_expire));
        assertTrue(text(p, R.id.TextView6).startsWith("La tua card scade il "));
        p.findViewById(R.id.button_expire).performClick();
        Intent renew = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, renew.getAction());
        assertEquals(Server.HOST + "/possessori/rinnova-tessera.html", renew.getDataString());
    }

    @Test
    public void expiredCardSaysSo() throws Exception
    {
        View p = openProfile("lverdi", "luca123");
        assertEquals(View.VISIBLE, p.findViewById(R.id.lay_expire).getVisibility());
        assertEquals("Carta scaduta", text(p, R.id.message_expire));
    }

    @Test
    public void pointsTabShowsBalanceProgressAndMovements() throws Exception
    {
        View p = openPoints("mrossi", "mario123");
        assertEquals("320", text(p, R.id.textPoints));
        assertEquals("250", text(p, R.id.text_pre_points));
        assertEquals("500", text(p, R.id.text_pos_points));
        // The value 28 agrees with the balance's place between the two thresholds: (320 − 250) /
        // (500 − 250) = 70 / 250 = 28%.
        assertEquals(28, ((ProgressBar) p.findViewById(R.id.progress)).getProgress());
        String list = texts(p.findViewById(R.id.list_points));
        assertTrue(list, list.contains("12/03/2025\nAcquisto presso Farmacia Centrale\n120\npunti\n"));
        assertTrue(list, list.contains("Cena presso Pizzeria Da Gennaro"));
    }

    @Test
    public void noPointsShowsTheMessage() throws Exception
    {
        View p = openPoints("gbianchi", "giulia123");
        assertEquals("0", text(p, R.id.textPoints));
        assertEquals("Non hai ancora ottenuto punti\nUsa la tua card presso i convenzionati\nper accumulare punti.\n",
                texts(p.findViewById(R.id.list_points)));
    }

    @Test
    public void pullToRefreshReloadsTheProfile() throws Exception
    {
        View p = openProfile("mrossi", "mario123");
        assertEquals(View.GONE, p.findViewById(R.id.lay_expire).getVisibility());
        // On the server the card now expires in ten days.
        app.server.stop();
        // Gives the first served user a scadenza_giorni of 10, meaning the card now expires in ten
        // days.
        app.serveChanged(data -> data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("scadenza_giorni", 10));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipeContainer);
        // The test cannot perform a pull gesture, so it reads SwipeRefreshLayout's private
        // listener by reflection and calls onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what the pull gesture calls
        listener.setAccessible(true);
        // Sets the refreshing state first, as a real pull would, so that its clearing marks the
        // end of the reload.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> !swipe.isRefreshing(), 10000);
        // Stops the changed server that serveChanged started.
        app.changed.stop();
        // Reads the fragment's view again after the reload instead of reusing the earlier
        // reference.
        p = a.fragment_profilo.getView();
        assertEquals(View.VISIBLE, p.findViewById(R.id.lay_expire).getVisibility());
        assertEquals("Carta in scadenza", text(p, R.id.message_expire));
    }

    @Test
    public void leavingWhileTheProfileReloadsGoesHome() throws Exception
    {
        openProfile("mrossi", "mario123");
        ((Profilo_Container_Fragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_container)).fetchTimelineAsync();
        a.onBackPressed();
        AppDriver.idleFor(1000);
        assertTrue(a.fragment_menu.isResumed());
    }

    @Test
    public void logoutFromTheMenuReturnsHomeAsGuest() throws Exception
    {
        // the push token setToken keeps once the server took it (Play services give none here)
        Menu_Activity.putPref("lastToken", "device-token-1", org.robolectric.RuntimeEnvironment.getApplication());
        openProfile("mrossi", "mario123");
        shadowOf(a).clickMenuItem(R.id.action_profilo_logout);
        assertEquals("Sei sicuro di voler effettuare il logout?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> a.fragment_menu.isResumed(), 10000);
        assertEquals("Logout effettuato con successo", ShadowToast.getTextOfLatestToast());
        // Logout clears the in-memory user and the stored username and password.
        assertNull(a.USER);
        assertNull(Menu_Activity.getPref("username", a));
        assertNull(Menu_Activity.getPref("password", a));
    }

    @Test
    public void prizesAreMarkedAgainstTheBalanceAndTheMenuOpensTheRules() throws Exception
    {
        View p = openPoints("mrossi", "mario123");
        p.findViewById(R.id.layout_banner).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Lista_Premi.class.getName(), started.getComponent().getClassName());
        Lista_Premi premi = Robolectric.buildActivity(Lista_Premi.class, started).setup().get();
        View list = premi.findViewById(R.id.list_awards);
        // The list is filled after the server answers, so the test waits for its four children.
        waitUntil(() -> ((ViewGroup) list).getChildCount() == 4, 10000);
        String shown = texts(list);
        // Prizes are compared with the 320-point balance: the 100-point voucher is redeemable,
        // while the 500-point dinner is not.
        assertTrue(shown, shown.contains("Buono da 10 euro\nBuono spesa presso i convenzionati\nPremio riscattabile\n100\npunti\n"));
        assertTrue(shown, shown.contains("Ingresso al cinema\nUn ingresso omaggio al Cinema Lux\nPremio riscattabile\n"));
        assertTrue(shown, shown.contains("Cena per due\nCena per due persone alla Pizzeria Da Gennaro\nPremio non riscattabile\n500\n"));
        // The message belongs to the activity's layout rather than the list, so it is read from
        // the decor view.
        assertEquals("Accumula punti con la card e scegli il tuo premio.", text(premi.getWindow().getDecorView(), R.id.text_message));
        shadowOf(premi).clickMenuItem(R.id.action_rules);
        assertEquals(Regolamento.class.getName(), shadowOf(premi).getNextStartedActivity().getComponent().getClassName());
    }
}
