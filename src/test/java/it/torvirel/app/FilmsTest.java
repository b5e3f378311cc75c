/*
 * Robolectric tests of a film's page and its trailer player, run through the whole app by
 * AppDriver against served data. The helpers follow the user's path. filmFromHome taps a poster in
 * the home strip and waits for the page's title. cinemaRows turns the cinema list into text.
 * filmTabOfCinema follows a cinema's INFO link to its company page and selects the film tab, and
 * trailer taps a row's trailer. The last two tests point Server.HOST at a local socket that
 * accepts connections but never answers. This drives the download's timeout dialog, its retry, and
 * the case where the user leaves while a download is still running.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.open;
import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A film's page (Film_Activity) and its trailer (Film_VideoPlayer). */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest
{
    /**
     * A new AppDriver is made before each test and stopped after it.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /** Taps a film of the home strip; returns its page as the user sees it once downloaded. */
    Film_Activity filmFromHome(int position)
    {
        Menu_Activity a = app.startHome();
        RecyclerView films = a.fragment_menu.getView().findViewById(R.id.recyclerFilms);
        // The first row of the films list holds a horizontal strip, and getChildAt reaches only
        // its laid-out children, so position must be a poster that is on screen.
        RecyclerView strip = films.getChildAt(0).findViewById(R.id.recycler_view_list);
        strip.getChildAt(position).performClick();
        // The tap only records an intent on the home activity; open turns that intent into the
        // page under test.
        Film_Activity f = open(Film_Activity.class, shadowOf(a).getNextStartedActivity());
        // The page fetches its film after it starts, so the title text stays empty until the data
        // has arrived.
        waitUntil(() -> text(f.getWindow().getDecorView(), R.id.textTitle).length() > 0, 20000);
        return f;
    }

    static List<String> cinemaRows(Film_Activity f)
    {
        ListView list = f.findViewById(R.id.cinema_list);
        List<String> rows = new ArrayList<>();
        // Each row is built fresh from the adapter rather than read from the ListView's children,
        // so rows that would be off screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows of view type 1 are province headers and give only their header text. The others
            // join name, times and the INFO label with spaces, for example "CINEMA ODEON Lun-Ven
            // 18:00, 21:00 INFO".
            rows.add(list.getAdapter().getItemViewType(i) == 1 ? text(row, R.id.text_header)
                    : text(row, R.id.name_item) + " " + text(row, R.id.times) + " " + text(row, R.id.info));
        }
        return rows;
    }

    /** A cinema's INFO opens its company page; its Film tab. */
    ListView filmTabOfCinema(Film_Activity f, int row)
    {
        ListView list = f.findViewById(R.id.cinema_list);
        // row counts headers as well, so with the served data row 3 is CINEMA LUX, the cinema
        // under Roma.
        list.getAdapter().getView(row, null, list).findViewById(R.id.info).performClick();
        Scheda_Convenzionato s = open(Scheda_Convenzionato.class, shadowOf(f).getNextStartedActivity());
        // The company page builds its four tabs only after its own download. The film tab is index
        // 2.
        waitUntil(() -> ((TabLayout) s.findViewById(R.id.tabs)).getTabCount() == 4, 20000);
        ((TabLayout) s.findViewById(R.id.tabs)).getTabAt(2).select();
        // The selected tab's fragment gets its view later, so this waits until filmsTab finds one.
        waitUntil(() -> filmsTab(s) != null, 5000);
        return filmsTab(s).getView().findViewById(R.id.film_list);
    }

    static Fragment filmsTab(Scheda_Convenzionato s)
    {
        // Other fragments are skipped, and so is a films fragment that does not have a view yet.
        for (Fragment fr : s.getSupportFragmentManager().getFragments())
            if (fr instanceof Scheda_Convenzionato_Fragment_Films && fr.getView() != null) return fr;
        return null;
    }

    /** Taps the trailer of a row of the Film tab and lets the player play. */
    static Film_VideoPlayer trailer(ListView films, int row)
    {
        films.getAdapter().getView(row, null, films).findViewById(R.id.trailer).performClick();
        // The list's context is the company page, so the player's start is recorded on that
        // activity.
        Film_VideoPlayer p = open(Film_VideoPlayer.class, shadowOf((Activity) films.getContext()).getNextStartedActivity());
        // Draining the main looper lets the player's callbacks run, so by the time this returns
        // the player may already have finished.
        ShadowLooper.idleMainLooper();
        return p;
    }

    @Test
    public void aFilmOfTheHomeStripShowsItsDetailsAndItsCinemasByProvince()
    {
        Film_Activity f = filmFromHome(0);
        assertEquals("La grande avventura", f.getTitle().toString());
        assertEquals("Avventura", text(f.getWindow().getDecorView(), R.id.textGenre));
        assertEquals("Anna Neri, Paolo Blu", text(f.getWindow().getDecorView(), R.id.textStarring));
        // Each province header comes before its cinemas: Milano with CINEMA ODEON, then Roma with
        // CINEMA LUX.
        assertEquals("[Milano, CINEMA ODEON Lun-Ven 18:00, 21:00 INFO, Roma, CINEMA LUX Tutti i giorni 20:30 INFO]", cinemaRows(f).toString());
        ListView list = f.findViewById(R.id.cinema_list);
        // Index 3 is CINEMA LUX, whose INFO opens the company with id "6".
        list.getAdapter().getView(3, null, list).findViewById(R.id.info).performClick();
        Intent company = shadowOf(f).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), company.getComponent().getClassName());
        assertEquals("6", company.getStringExtra("id"));
    }

    @Test
    public void theHeaderShowsTheTrailersImage()
    {
        ImageView header = filmFromHome(0).findViewById(R.id.film_image);
        // The header image arrives after the film data, so the test waits for a drawable to be
        // set.
        waitUntil(() -> header.getDrawable() != null, 10000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as on a device, so a long plot wraps
    public void thePlotExpandsAndCollapses()
    {
        Film_Activity f = filmFromHome(0);
        TextView plot = f.findViewById(R.id.textTrama);
        View gradient = f.findViewById(R.id.gradientTrama);
        // When collapsed, the plot is capped at five lines with a gradient over its end. One tap
        // raises the cap to 999 and hides the gradient, and a second tap brings back five.
        assertEquals(5, plot.getMaxLines());
        assertEquals(View.VISIBLE, gradient.getVisibility());
        plot.performClick();
        assertEquals(999, plot.getMaxLines());
        assertEquals(View.GONE, gradient.getVisibility());
        plot.performClick();
        assertEquals(5, plot.getMaxLines());
    }

    @Test
    public void theTrailerPlaysAndClosesWhenItEnds()
    {
        // Row 3 is the Roma cinema, and its film tab lists this film first.
        ListView films = filmTabOfCinema(filmFromHome(0), 3);
        assertEquals("La grande avventura", text(films.getAdapter().getView(0, null, films), R.id.textTitle));
        Film_VideoPlayer p = trailer(films, 0);
        // The trailer of row 0 plays to its end while the looper drains, so the player is already
        // finishing.
        assertTrue(p.isFinishing());
    }

    @Test
    public void aPlayerErrorShowsItsToastAndCloses()
    {
        ListView films = filmTabOfCinema(filmFromHome(0), 3);
        assertEquals("Risate in famiglia", text(films.getAdapter().getView(1, null, films), R.id.textTitle));
        // The trailer of row 1 cannot be played. The player shows that as a toast and then
        // finishes.
        Film_VideoPlayer p = trailer(films, 1);
        assertEquals("NOT_PLAYABLE", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }

    @Test
    public void aFilmWithoutCinemasShowsNoCinemaList()
    {
        // The third poster is a film with no cinemas, so the page never sets an adapter on the
        // list.
        Film_Activity f = filmFromHome(2);
        assertEquals("Notte stellata", f.getTitle().toString());
        assertNull(((ListView) f.findViewById(R.id.cinema_list)).getAdapter());
    }

    @Test
    public void cinemasWhoseIdsShareDigitsAreEachListed() throws Exception
    {
        // Changes the served data before home starts. The film's two cinemas get ids 12 and 1,
        // which share a digit.
        app.serveChanged(data -> {
            JsonArray cinemas = data.getAsJsonArray("films").get(0).getAsJsonObject().getAsJsonArray("cinema");
            cinemas.get(0).getAsJsonObject().addProperty("id_convenzionato", "12");
            cinemas.get(1).getAsJsonObject().addProperty("id_convenzionato", "1");
        });
        // Each cinema is shown with the company of its own id, 12 under Milano and 1 under Napoli,
        // so neither id is matched as part of the other.
        assertEquals("[Milano, CENTRO BENESSERE ARMONIA Lun-Ven 18:00, 21:00 INFO, Napoli, PIZZERIA DA GENNARO Tutti i giorni 20:30 INFO]",
                cinemaRows(filmFromHome(0)).toString());
    }

    /** Whether a thread still watches a film's download. */
    static boolean watching()
    {
        // Counts only live threads whose class is declared inside Film_Activity. A plain Thread
        // running a Runnable from there would not count.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingClass() == Film_Activity.class);
    }

    /** Points the app at a server that takes each connection and never answers; the connections go into held. */
    static ServerSocket silentServer(List<Socket> held) throws Exception
    {
        // Port 0 lets the system pick a free port.
        ServerSocket slow = new ServerSocket(0);
        // Accepts connections in a loop on its own thread and never writes, so each request waits
        // for its timeout. Closing the server socket ends the loop through the exception.
        new Thread(() -> {
            try {
                while (true) held.add(slow.accept());
            } catch (Exception e) { /* closed */ }
        }).start();
        // Server.HOST is static, so every later request in the app goes here until a test puts the
        // old value back.
        Server.HOST = "http://127.0.0.1:" + slow.getLocalPort();
        return slow;
    }

    /** Taps the first film of the home strip; its page, built but not yet downloaded. */
    static ActivityController<Film_Activity> tapFilm(Menu_Activity a)
    {
        RecyclerView films = a.fragment_menu.getView().findViewById(R.id.recyclerFilms);
        ((RecyclerView) films.getChildAt(0).findViewById(R.id.recycler_view_list)).getChildAt(0).performClick();
        // setup creates, starts and resumes the page and returns at once, while its download is
        // still pending.
        return Robolectric.buildActivity(Film_Activity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    @Test
    public void aTimedOutDownloadEndsItsWatchAndOneStillRunningStopsWhenTheUserLeaves() throws Exception
    {
        Menu_Activity a = app.startHome();
        // The served host is saved so that the retry can reach real data.
        String standIn = Server.HOST;
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket slow = silentServer(held)) {
            Film_Activity f = tapFilm(a).get();
            // The silent server makes the first download time out, and the timeout shows an
            // AlertDialog.
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 25000);
            // While the dialog is up, no watching thread may remain.
            waitUntil(() -> !watching(), 2000);
            // The request the page gave up on now gets a 500 response. Its task must still reach
            // FINISHED without disturbing the dialog.
            try (OutputStream late = held.get(0).getOutputStream()) {   // the timed-out request then fails
                late.write("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            }
            waitUntil(() -> f.d_film.getStatus() == AsyncTask.Status.FINISHED, 5000);
            Server.HOST = standIn;
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> "La grande avventura".equals(f.getTitle().toString()), 20000);

            // For the second part, requests go back to the silent server.
            Server.HOST = "http://127.0.0.1:" + slow.getLocalPort();
            ActivityController<Film_Activity> left = tapFilm(a);
            // There are two held connections now, the first page's and this page's, and a watcher
            // is running for the new one.
            waitUntil(() -> held.size() == 2 && watching(), 5000);
            left.get().onBackPressed();
            // The user goes back and the page is destroyed while its download still waits.
            left.pause().stop().destroy();
            Dialog last = ShadowDialog.getLatestDialog();
            waitUntil(() -> !watching(), 2000);
            // Idles past the timeout. A watcher still alive would show its dialog by now.
            AppDriver.idleFor(16000);   // past the timeout
            assertTrue(ShadowDialog.getLatestDialog() == last && !last.isShowing());
            // No further request was made after leaving.
            assertEquals(2, held.size());
        } finally {
            // Closes the held connections. The server socket itself is closed by the try block.
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void aDownloadThatDoesNotAnswerInTimeOffersTheRetry() throws Exception
    {
        Menu_Activity a = app.startHome();
        String standIn = Server.HOST;
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket slow = silentServer(held)) {   // the server stops answering
            Film_Activity f = tapFilm(a).get();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 25000);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The text of the timeout dialog, which asks the user to check the connection before
            // retrying.
            assertEquals("Si è verificato un rallentamento del download dei dati. Controlla la tua connessione prima di ritentare.",
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            Server.HOST = standIn;   // it answers again; the late answer to the first request arrives too
            // The accept thread adds to held, and iterating a synchronizedList needs its lock
            // held.
            synchronized (held) {
                for (Socket s : held) {
                    OutputStream out = s.getOutputStream();
                    // Each held request gets an empty JSON object. The retry goes to the served
                    // host, so the page must show the served title and not this late answer.
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes("UTF-8"));
                    out.close();
                }
            }
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> text(f.getWindow().getDecorView(), R.id.textTitle).length() > 0, 20000);
            assertEquals("La grande avventura", text(f.getWindow().getDecorView(), R.id.textTitle));
            // Neither the timeout dialog nor any dialog caused by the late answer is left showing.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(x -> x.isShowing()));
        }
    }
}
