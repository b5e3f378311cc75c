/*
 * Checks the app's start under Robolectric in six cases: a normal start that reaches home with the
 * server's data, no network, a server that never answers, a refused connection, and two cases of a
 * stored login. Each test gets a fresh AppDriver in setUp, which tearDown stops. The server tests
 * point the static Server.HOST at a local socket that fails in one of two ways. After the "Errore
 * Download" dialog shows, they point it back at the driver's server and press retry.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The start (Splash loads from the server and opens home). */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    AppDriver app;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /**
     * Reads the title from the appcompat alert layout. A dialog without that view makes getText
     * throw a NullPointerException.
     */
    static String title(Dialog d) { return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString(); }

    /**
     * Waits for the latest dialog Robolectric has recorded to be showing, then casts it to the
     * support AlertDialog. A platform dialog here would throw ClassCastException.
     */
    static AlertDialog shownDialog()
    {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 25000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startReachesHomeShowingTheServersData()
    {
        Menu_Activity a = app.startHome();
        View home = a.fragment_menu.getView();
        assertEquals("Diamond Card", a.getTitle().toString());
        assertEquals("Ciao, accedi per un'esperienza migliore", text(home, R.id.textview_accedi));
        assertEquals("Saldi da Boutique Eleganza", text(home, R.id.textView_banner));
        assertEquals("Novità della card", text(home, R.id.textView_banner2));
        // The first banner's layout is made visible later, so the test waits for it rather than
        // asserting it.
        waitUntil(() -> home.findViewById(R.id.layout_banner).getVisibility() == View.VISIBLE, 5000);

        ListView categories = home.findViewById(R.id.list_top_categories);
        assertEquals(4, categories.getAdapter().getCount());
        // getView(1, …) builds row 1 on its own. Index 1 is the second of the four top categories.
        assertEquals("Ristorazione", text(categories.getAdapter().getView(1, null, categories), R.id.name));

        ViewPager carousel = home.findViewById(R.id.pager);
        assertEquals(4, carousel.getAdapter().getCount());
        // The pager's adapter count is known at once, but its page views are added later, so the
        // test waits before reading child 0.
        waitUntil(() -> carousel.getChildCount() > 0, 5000);
        assertEquals("Pizzeria Da Gennaro", text(carousel.getChildAt(0), R.id.nome));

        RecyclerView films = home.findViewById(R.id.recyclerFilms);
        // Each row of the films list holds its own horizontal RecyclerView. Child 0 is the first
        // row.
        RecyclerView strip = films.getChildAt(0).findViewById(R.id.recycler_view_list);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("La grande avventura", text(strip.getChildAt(0), R.id.nome));

        // Row 0 of the drawer shows "Accedi" in its email slot, as it does for a guest.
        assertEquals("Accedi", text(a.adapter.getView(0, null, a.mDrawerList), R.id.email));
    }

    @Test
    public void offlineShowsTheNoConnectionDialog()
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app should show the no-connection dialog instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        Menu_Activity a = app.start();
        AlertDialog d = shownDialog();
        assertEquals("Errore di connessione", title(d));
        // The negative button is expected to close the app, so the test waits for the activity to
        // finish.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(a::isFinishing, 2000);
    }

    @Test
    public void aServerThatDoesNotAnswerShowsErroreDownloadAndRetryReachesHome() throws Exception
    {
        // The listener accepts connections and keeps the sockets without reading or answering, so
        // the app's request hangs until the app gives up and shows "Errore Download". The thread
        // ends when accept throws after silent is closed.
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        ServerSocket silent = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = silent.accept();
                    held.add(s);
                    if (silent.isClosed()) s.close();   // accepted while the test let go of the others
                }
            } catch (Exception e) { /* closed */ }
        }).start();
        Server.HOST = "http://127.0.0.1:" + silent.getLocalPort();
        Menu_Activity a = app.start();
        AlertDialog d = shownDialog();
        assertEquals("Errore Download", title(d));
        Server.HOST = app.server.url();   // the server answers again
        silent.close();
        // Iterating a Collections.synchronizedList needs the list's own lock, because the accept
        // thread may still be adding to it.
        synchronized (held) {
            for (Socket s : held) s.close();
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.fragment_menu != null && a.fragment_menu.isResumed(), 20000);
    }

    @Test
    public void aServerThatRefusesTheConnectionShowsErroreDownloadAndRetryReachesHome() throws Exception
    {
        // Port 0 takes a free port. Closing the socket right after leaves that port with no
        // listener, so the app's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        Server.HOST = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        Menu_Activity a = app.start();
        AlertDialog d = shownDialog();
        assertEquals("Errore Download", title(d));
        Server.HOST = app.server.url();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.fragment_menu != null && a.fragment_menu.isResumed(), 20000);
        assertEquals(4, a.top_id_categorie.size());
    }

    @Test
    public void aStoredLoginTypedWithATrailingSpaceStaysLoggedIn() throws Exception
    {
        app.storeLogin("mrossi", "mario123");
        Menu_Activity.putPref("username", "mrossi ", RuntimeEnvironment.getApplication()); // as the login dialog stores it
        Menu_Activity a = app.startHome();
        assertEquals("mrossi ", a.USER);
    }

    @Test
    public void aStoredLoginTheServerRefusesLeavesAGuestAtHome() throws Exception
    {
        Context c = RuntimeEnvironment.getApplication();
        Menu_Activity.putPref("username", "mrossi", c);
        Menu_Activity.putPref("password", AppDriver.sha256("old password"), c);
        Menu_Activity a = app.startHome();
        // The app is expected to drop the refused login: no USER, no stored username, a toast with
        // the server's message, and the guest prompt on home and in the drawer.
        assertNull(a.USER);
        assertNull(Menu_Activity.getPref("username", c));
        assertEquals("Utente non riconosciuto", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.fragment_menu.getView().findViewById(R.id.layout_accedi).getVisibility());
        assertEquals("Accedi", text(a.adapter.getView(0, null, a.mDrawerList), R.id.email));
    }
}
