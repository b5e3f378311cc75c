/*
 * Robolectric tests for the holiday specials, reached either from home's layout_speciale banner or
 * from a "special" push intent sent to Menu_Activity. specials() starts home, taps the banner and
 * waits for the list adapter. rows() flattens every adapter row into "name | city | period[ |
 * extra]" so a whole list compares as one string. open() taps a row and waits for the detail
 * fragment. Field a is set by specials, pushed or startHome, and screen() reads it, so one of
 * these must run first. The tests cover voice filtering, scroll restore, detail links and sharing,
 * offline handling, missing fields, and downloads that end after the user has left.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.torvirel.app.model.ImageModel;

/** The holiday specials (Risultati_Speciale_Feste_Fragment, Menu_Speciale_Dettagli_Fragment). */
@RunWith(RobolectricTestRunner.class)
public class SpecialsTest
{
    AppDriver app;
    Menu_Activity a;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /**
     * The view of the fragment frame_container holds now; it changes whenever the user navigates,
     * so callers query it again.
     */
    View screen() { return a.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView(); }

    /** Home's holiday specials banner: the list once downloaded. */
    ListView specials()
    {
        a = app.startHome();
        a.fragment_menu.getView().findViewById(R.id.layout_speciale).performClick();
        // The list is looked up again on every poll because the fragment can be replaced while the
        // download runs.
        waitUntil(() -> ((ListView) screen().findViewById(R.id.list)).getAdapter() != null, 20000);
        return screen().findViewById(R.id.list);
    }

    static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        // Rows are built with getView and no convertView, so every adapter item counts, not only
        // those on screen; extra is added only when VISIBLE.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.nome) + " | " + text(row, R.id.citta) + " | " + text(row, R.id.periodo)
                    + (row.findViewById(R.id.extra).getVisibility() == View.VISIBLE ? " | " + text(row, R.id.extra) : ""));
        }
        return rows;
    }

    /** Taps a row: the offer's detail. */
    View open(ListView list, int position)
    {
        // The clicked view is a fresh row, not the one on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Menu_Speciale_Dettagli_Fragment, 5000);
        return screen();
    }

    @Test
    public void theBannerListsTheOffersAndVoiceSearchFiltersThem()
    {
        ListView list = specials();
        // The list writes amounts with a decimal comma; the third offer has no extra column.
        assertEquals("[Pizzeria Da Gennaro | NAPOLI (NA) | Dal 24 al 26 dicembre | 32,00 €,"
                + " Osteria Dei Navigli | MILANO (MI) | 31 dicembre | 45,00 €,"
                + " Ristorante Il Gabbiano | ROMA (RM) | Dal 1 al 6 gennaio]", rows(list).toString());

        // The voice item starts speech recognition for a result; the test then returns two
        // candidate phrases, and only the Osteria offer remains.
        shadowOf(a).clickMenuItem(R.id.voice);
        ShadowActivity.IntentForResult speech = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("osteria", "austeria"))));
        assertEquals("[Osteria Dei Navigli | MILANO (MI) | 31 dicembre | 45,00 €]", rows(list).toString());

        // alfabeto brings back every offer, ending the voice filter.
        shadowOf(a).clickMenuItem(R.id.alfabeto);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void mostraTuttiAfterAVoiceFilterWithoutMatchesBringsBackEveryOffer()
    {
        ListView list = specials();
        shadowOf(a).clickMenuItem(R.id.voice);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("sushi"))));
        // A phrase that matches nothing leaves the adapter empty rather than ignoring the filter.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.alfabeto);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")   // a screen too short for all the offers
    public void theListKeepsItsScrollPositionWhenComingBack()
    {
        ListView list = specials();
        list.setSelection(2);
        // Idles the main looper so the selection is laid out before the first visible position is
        // read.
        ShadowLooper.idleMainLooper();
        int first = list.getFirstVisiblePosition();
        open(list, 2);
        a.onBackPressed();
        ListView again = screen().findViewById(R.id.list);
        ShadowLooper.idleMainLooper();
        // The list after back is a new view, so the position must be restored and not merely kept
        // in a reused view.
        assertTrue(again != list);
        assertEquals(first, again.getFirstVisiblePosition());
    }

    @Test
    public void aRowOpensTheOffersDetail()
    {
        View d = open(specials(), 0);
        assertEquals("Pizzeria Da Gennaro", text(d, R.id.titolo));
        assertEquals("Dal 24 al 26 dicembre", text(d, R.id.periodo));
        // The detail writes prices with a decimal point, unlike the list.
        assertEquals("40.00 €", text(d, R.id.prezzo));
        assertEquals("32.00 €", text(d, R.id.prezzo_scontato));
        assertEquals("Menu di Natale: antipasto, pizza a scelta e dolce.", text(d, R.id.desc).trim());

        // The image opens the photo screen with a list of ImageModel whose first URL is the
        // offer's image.
        d.findViewById(R.id.img).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class.getName(), photo.getComponent().getClassName());
        assertEquals(Server.HOST + "/img/speciali/immagine.png", photo.<ImageModel>getParcelableArrayListExtra("data").get(0).getUrl());

        // The company link opens the company card with id 1 and type 1.
        d.findViewById(R.id.scheda_conv).performClick();
        Intent company = shadowOf(a).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), company.getComponent().getClassName());
        assertEquals("1", company.getStringExtra("id"));
        assertEquals("1", company.getStringExtra("type"));

        // Sharing attaches the shown image, so it waits for the image to load first.
        waitUntil(() -> ((ImageView) d.findViewById(R.id.img)).getDrawable() != null, 10000);
        shadowOf(a).clickMenuItem(R.id.share);
        // The started activity wraps the real share intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Gold Pass - Pizzeria Da Gennaro", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Pizzeria Da Gennaro\n\nClicca qui per maggiori informazioni: " + Server.HOST + "/speciale-feste/natale-da-gennaro",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);   // the image as the screen wrote it
        assertEquals("image/jpeg", share.getType());
        assertTrue(image.toString(), new File(image.getPath()).exists());
    }

    @Test
    public void leavingAPushedOfferBeforeItsDownloadEndsDoesNotCrash()
    {
        a = app.startHome();
        List<Runnable> held = new ArrayList<>();
        // Tasks are held instead of run; the executor is reset once the detail is showing, then
        // the held tasks run after back and the test passes if nothing throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the offer's download waits until the user has left
        app.controller.newIntent(special("2"));
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Menu_Speciale_Dettagli_Fragment, 5000);
        ShadowPausedAsyncTask.reset();
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Menu_Speciale_Dettagli_Fragment);
    }

    /** The intent a tapped holiday special's push sends. */
    static Intent special(String id)
    {
        // The extras mirror those a tapped push carries.
        return new Intent(RuntimeEnvironment.getApplication(), Menu_Activity.class)
                .putExtra("title", "Speciale feste").putExtra("message", "Nuova offerta").putExtra("type", "special").putExtra("id", id);
    }

    /** The app opened by tapping a holiday special's push. */
    View pushed(String id)
    {
        // Waits for the detail and for a dialog that has already closed, meaning the offer's
        // download is over.
        a = app.start(special(id));
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Menu_Speciale_Dettagli_Fragment
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 20000);
        return screen();
    }

    @Test
    public void aPushOpensTheOfferItNames()
    {
        View d = pushed("2");
        assertEquals("Osteria Dei Navigli", text(d, R.id.titolo));
        assertEquals("45.00 €", text(d, R.id.prezzo_scontato));
        assertEquals("Cenone di Capodanno con brindisi.", text(d, R.id.desc).trim());
    }

    @Test
    public void aPushTappedAfterAnotherOfferShowsThePushedOne()
    {
        // A push arriving while an offer is open must replace the view, not keep the old offer's
        // title.
        View seen = open(specials(), 0);
        app.controller.newIntent(special("2"));
        waitUntil(() -> screen() != seen && screen().findViewById(R.id.titolo) != null && !text(screen(), R.id.titolo).isEmpty(), 20000);
        assertEquals("Osteria Dei Navigli", text(screen(), R.id.titolo));
    }

    @Test
    public void offlineShowsTheNoConnectionDialog()
    {
        a = app.startHome();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline before the banner is tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.fragment_menu.getView().findViewById(R.id.layout_speciale).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nessuna connessione a Internet. Controlla la tua connessione e riprova.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the no-connection dialog must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void anOfferWithoutDiscountedPriceShowsNoneInListAndDetail()
    {
        ListView list = specials();
        View row = list.getAdapter().getView(2, null, list);
        // Row 2 hides its extra as INVISIBLE, so rows() omits it.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.extra).getVisibility());
        View d = open(list, 2);
        assertEquals("35.00 €", text(d, R.id.prezzo));
        // The missing discounted price leaves only the currency sign after a space.
        assertEquals(" €", text(d, R.id.prezzo_scontato));
    }

    @Test
    public void anOfferWithoutIdLeavesTheNextOnesWhole() throws Exception
    {
        // serveChanged edits the served JSON: removing id from the first special_menus entry must
        // drop that offer and keep the other two whole.
        app.serveChanged(data -> data.getAsJsonArray("special_menus").get(0).getAsJsonObject().remove("id"));   // the first offer comes without id
        assertEquals("[Osteria Dei Navigli | MILANO (MI) | 31 dicembre | 45,00 €,"
                + " Ristorante Il Gabbiano | ROMA (RM) | Dal 1 al 6 gennaio]", rows(specials()).toString());
    }

    @Test
    public void aPushWithAnUnknownIdShowsAnEmptyOffer()
    {
        // Id 99 matches no offer: the title stays empty and the description falls back to a fixed
        // text.
        View d = pushed("99");
        assertEquals("", text(d, R.id.titolo));
        assertEquals("Descrizione dell'offerta non disponibile", text(d, R.id.desc));
    }
}
