/*
 * Robolectric tests that drive the favourites screen through AppDriver. Each test first starts the
 * app, either logged in as a user or as a guest, and stores the activity in the field a. It then
 * opens the favourites fragment from the drawer and checks the rows, dialogs, toasts, menu actions
 * and the next started activity. setUp builds a fresh AppDriver for every test and tearDown stops
 * it. The helpers tapDrawer and openFavourites read a's drawer and fragment, so they can only be
 * called once a test has assigned a.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The favourites list (Preferiti_Fragment, Custom_List_Convenzionati). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest
{
    /**
     * This is the text a guest gets as a toast after picking a sort item. It is also the empty
     * text of the list when a user has no favourites.
     */
    static final String NONE = "Non hai contrassegnato nessun luogo come tuo preferito";

    AppDriver app;
    /**
     * The field stays null until the test assigns the result of startLoggedIn or startHome.
     */
    Menu_Activity a;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    void tapDrawer(int position, String title)
    {
        // The row view is built from the adapter, so the test does not depend on which rows are
        // laid out. The title is checked before the click, so a change in drawer order fails here
        // and never opens the wrong screen.
        View row = a.mDrawerList.getAdapter().getView(position, null, a.mDrawerList);
        assertEquals(title, text(row, R.id.title));
        a.mDrawerList.performItemClick(row, position, position);
    }

    /** Taps the drawer's "Preferiti" row and waits until the download is over. */
    ListView openFavourites()
    {
        tapDrawer(3, "Preferiti");
        // The fragment must be resumed, and its progress dialog must be either never created
        // (null) or no longer showing. Only then are the list contents final.
        waitUntil(() -> a.frag_Preferiti.isResumed() && (a.frag_Preferiti.aDialog == null || !a.frag_Preferiti.aDialog.isShowing()), 20000);
        return a.frag_Preferiti.getView().findViewById(R.id.list);
    }

    static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }

    static List<String> names(ListView list)
    {
        List<String> n = new ArrayList<>();
        // The adapter is checked for null so that a guest, whose list has no adapter, gives an
        // empty list and not a NullPointerException.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) n.add(text(row(list, i), R.id.nome));
        return n;
    }

    @Test
    public void theListShowsTheUsersFavourites()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ListView list = openFavourites();
        assertEquals(Arrays.asList("Farmacia Centrale", "Pizzeria Da Gennaro"), names(list));
        View first = row(list, 0);
        assertEquals("Via Del Corso 120", text(first, R.id.via));
        assertEquals("00186 - Roma (Rm)", text(first, R.id.citta));
        assertEquals(View.VISIBLE, first.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void aRowOpensTheCompanyPageWhoseHeartChangesTheList()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ListView list = openFavourites();
        // In name order, row 1 is Pizzeria Da Gennaro, so the company page must be started with
        // the extra id "1".
        list.performItemClick(row(list, 1), 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));

        // The menu activity is paused while the company page runs and is resumed afterwards. The
        // favourites list is then expected to drop the company whose heart was tapped.
        app.controller.pause();
        Scheda_Convenzionato page = Robolectric.buildActivity(Scheda_Convenzionato.class, next).setup().get();
        waitUntil(() -> "Pizzeria Da Gennaro".equals(page.getTitle().toString()), 20000);
        shadowOf(page).clickMenuItem(R.id.preferiti);
        waitUntil(() -> !page.FAVORITE, 20000);
        page.finish();

        app.controller.resume();
        // The ListView reference taken before the pause is read again. The check therefore passes
        // only if the fragment updates that same list.
        waitUntil(() -> names(list).equals(Arrays.asList("Farmacia Centrale")), 20000);
    }

    @Test
    public void aVoiceSearchKeepsTheExcellenceBadgeOfTheRowItShows()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ListView list = openFavourites();
        shadowOf(a).clickMenuItem(R.id.voice);
        // This plays the speech recognizer. It answers the voice item's started-for-result intent
        // with RESULT_OK and the single result "pizzeria".
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("pizzeria"))));
        assertEquals(Arrays.asList("Pizzeria Da Gennaro"), names(list));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ecc_lay).getVisibility());
    }

    @Test
    public void leavingBeforeTheDownloadEndsDoesNotCrash()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        List<Runnable> held = new ArrayList<>();
        // The executor stores the download's Runnable without running it, and reset() restores
        // normal execution for later tasks. The size check of 1 confirms that exactly one download
        // was queued.
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the download waits until the user has left
        tapDrawer(3, "Preferiti");
        ShadowLooper.idleMainLooper();
        ShadowPausedAsyncTask.reset();
        assertEquals(1, held.size());
        tapDrawer(1, "Home");
        ShadowLooper.idleMainLooper();
        // The held download runs only after Home has replaced the favourites fragment. The frame
        // must still hold Menu_Fragment once the main looper has idled.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Menu_Fragment);
    }

    @Test
    public void theXAsksAndRemovesTheFavourite()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ListView list = openFavourites();

        // On the first tap the negative button keeps both rows, so the count stays 2. On the
        // second tap the positive button removes Farmacia Centrale.
        row(list, 0).findViewById(R.id.cancel).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The company name is wrapped in doubled single quotes in the message.
        assertEquals("Sei sicuro di voler cancellare ''Farmacia Centrale'' dai tuoi preferiti?", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list.getAdapter().getCount());

        row(list, 0).findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This reads the fragment's current view and list, not the local reference, and waits
        // until only Pizzeria Da Gennaro is left.
        waitUntil(() -> a.frag_Preferiti.getView() != null && names(a.frag_Preferiti.list).equals(Arrays.asList("Pizzeria Da Gennaro")), 20000);
    }

    @Test
    public void theMenuSortsByRatingAndNameAndOpensTheMap()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ListView list = openFavourites();
        assertEquals("Ordina per giudizio", shadowOf(a).getOptionsMenu().findItem(R.id.rating).getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.rating);
        assertEquals(Arrays.asList("Pizzeria Da Gennaro", "Farmacia Centrale"), names(list));
        // With rating order, Pizzeria Da Gennaro comes first, and its extra field shows the rating
        // with two decimals.
        assertEquals("4.10", text(row(list, 0), R.id.extra));
        // the order is kept for the next time
        tapDrawer(1, "Home");
        assertEquals(Arrays.asList("Pizzeria Da Gennaro", "Farmacia Centrale"), names(openFavourites()));

        shadowOf(a).clickMenuItem(R.id.alfabeto);
        assertEquals(Arrays.asList("Farmacia Centrale", "Pizzeria Da Gennaro"), names(a.frag_Preferiti.list));

        shadowOf(a).clickMenuItem(R.id.map);
        // The map item hands over the names in the order shown at that moment, here alphabetical,
        // before switching the frame to the map fragment.
        assertEquals(Arrays.asList("Farmacia Centrale", "Pizzeria Da Gennaro"), a.Mappa_Convs_Nomi);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Fragment_Mappa_Convenzionati);
    }

    @Test
    public void aGuestSeesNoListAndTheMenuSaysSo()
    {
        a = app.startHome();
        ListView list = openFavourites();
        assertNull(list.getAdapter());
        shadowOf(a).clickMenuItem(R.id.alfabeto);
        assertEquals(NONE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyListOrAFailedDownloadShowsTheEmptyText()
    {
        // This user has no favourites, so the list is empty and the empty text shows NONE.
        a = app.startLoggedIn("gbianchi", "giulia123");
        openFavourites();
        View testo = a.frag_Preferiti.getView().findViewById(R.id.testo);
        assertEquals(View.VISIBLE, testo.getVisibility());
        assertEquals(NONE, ((TextView) testo).getText().toString());

        // With the driver stopped, the reopened download is expected to fail. It shows the failure
        // toast and still leaves the empty text visible.
        app.stop();
        tapDrawer(1, "Home");
        openFavourites();
        assertEquals("Il Download dei Convenzionati non è andato a buon fine", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.frag_Preferiti.getView().findViewById(R.id.testo).getVisibility());
    }

    @Test
    public void offlineShowsTheConnectionDialogWhoseRitentaRestartsTheApp()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        openFavourites();
        AlertDialog d = null;
        // The last AlertDialog among the shown dialogs is kept, because other dialogs, such as a
        // progress dialog, may have been shown too.
        for (android.app.Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof AlertDialog) d = (AlertDialog) x;
        assertTrue(d.isShowing());
        assertEquals("Errore di connessione", text(d.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ritenta must finish the current activity and start Menu_Activity again. The wait here is
        // shorter than the download waits.
        waitUntil(a::isFinishing, 2000);
        assertEquals(Menu_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
