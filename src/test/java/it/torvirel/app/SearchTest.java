/*
 * Exercises search from the home screen: type-ahead and voice search in Ricerca_Fragment, category
 * browsing, the results list with its sorting and filters, and the results map, each against a
 * freshly created AppDriver. The home activity is started lazily through home(), which openSearch,
 * restaurants and pharmacies call, so a test can start a logged-in home first. Each screen is a
 * fragment in the home activity's frame container, and current() reads whichever one is shown;
 * results() waits for a results fragment whose list has its single header row. Filter tests chain
 * filters, save and results through filtered(), and map tests pass a FakeMaps-backed GoogleMap to
 * onMapReady and read markers and camera calls back from it.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Search, results, filters and the results map, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * The four restaurants in alphabetical order, which is how the Ristorazione results are listed
     * by default.
     */
    static final List<String> RESTAURANTS = asList("Osteria Dei Navigli", "Pizzeria Da Gennaro", "Ristorante Il Gabbiano", "Trattoria Da Nonna Rosa");
    AppDriver app;
    Menu_Activity a;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /**
     * The fragment the home activity currently shows in its frame container.
     */
    Fragment current() { return a.getSupportFragmentManager().findFragmentById(R.id.frame_container); }

    static List<String> rows(ListView list)
    {
        List<String> r = new ArrayList<>();
        // Starts after the header rows and turns each adapter item into text with String.valueOf,
        // so a null item reads as "null".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) r.add(String.valueOf(list.getAdapter().getItem(i)));
        return r;
    }

    /** The text of view id in each company row of the results list. */
    static List<String> column(ListView list, int id)
    {
        List<String> r = new ArrayList<>();
        // Each row view is built from the adapter rather than taken from the laid-out children, so
        // rows off screen are included too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) r.add(text(list.getAdapter().getView(i, null, list), id));
        return r;
    }

    Intent started(Class<?> c)
    {
        // Fails if nothing was started, or if a different screen was.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void offline()
    {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void home()
    {
        // Starts the home screen only if the test has not already set a, so tests that log in
        // first keep their own activity.
        if (a == null)
            a = app.startHome();
    }

    Ricerca_Fragment openSearch()
    {
        home();
        shadowOf(a).clickMenuItem(R.id.action_search);
        // The search view is set up after the fragment is shown, so the wait covers both.
        waitUntil(() -> current() instanceof Ricerca_Fragment && ((Ricerca_Fragment) current()).sv != null, 5000);
        return (Ricerca_Fragment) current();
    }

    /** The results screen once its list is loaded. */
    Risultati_Ricerca_Fragment results()
    {
        // A list with exactly one header row counts as loaded; that header is the location row,
        // which also opens the filters.
        waitUntil(() -> current() instanceof Risultati_Ricerca_Fragment && ((Risultati_Ricerca_Fragment) current()).list.getHeaderViewsCount() == 1, 5000);
        return (Risultati_Ricerca_Fragment) current();
    }

    /** Home's top category "Ristorazione" (row 1) opens its results. */
    Risultati_Ricerca_Fragment restaurants()
    {
        home();
        ListView top = a.fragment_menu.getView().findViewById(R.id.list_top_categories);
        // Position 1 is counted in the top-categories list of the home menu fragment.
        shadowOf(top).performItemClick(1);
        return results();
    }

    /** Search, category "Salute E Benessere", sub-category "Farmacie". */
    Risultati_Ricerca_Fragment pharmacies()
    {
        Ricerca_Fragment s = openSearch();
        // Positions include the list's one header row, so 2 is the second category, Salute E
        // Benessere, and then 1 is its first sub-category, Farmacie.
        shadowOf(s.list_categs).performItemClick(2);
        shadowOf(s.list_categs).performItemClick(1);
        return results();
    }

    void menu(int id)
    {
        // Rebuilds the options menu so the click finds the items of the fragment now shown, then
        // waits 50 ms for the click's work to finish.
        a.invalidateOptionsMenu();
        shadowOf(a).clickMenuItem(id);
        AppDriver.idleFor(50);
    }

    @Test
    public void typeAheadListsTheMatchingNamesAndATapOpensTheCompany()
    {
        Ricerca_Fragment s = openSearch();
        // Setting the query without submitting it triggers the type-ahead lookup.
        s.sv.setQuery("pizz", false);
        waitUntil(() -> rows(s.list_results).equals(asList("Pizzeria Da Gennaro")), 5000);
        assertEquals("RISULTATI RICERCA", s.textTitle.getText().toString());
        // Position 1, right after the header, is the single match; it opens the company with its
        // id and type passed as extras.
        shadowOf(s.list_results).performItemClick(1);
        Intent i = started(Scheda_Convenzionato.class);
        assertEquals("1", i.getStringExtra("id"));
        assertEquals("1", i.getStringExtra("type"));
    }

    @Test
    public void aNameSeveralCompaniesShareOpensTheirResults()
    {
        Ricerca_Fragment s = openSearch();
        s.sv.setQuery("farmacia", false);
        waitUntil(() -> rows(s.list_results).equals(asList("Farmacia Centrale")), 5000);
        // A name shared by several companies opens a results list of all of them, here one in each
        // of two cities.
        shadowOf(s.list_results).performItemClick(1);
        ListView list = results().list;
        assertEquals(asList("00186 - Roma (Rm)", "20124 - Milano (Mi)"), column(list, R.id.citta));
    }

    @Test
    public void typeAheadWithoutMatchesAndUnderTwoLetters()
    {
        Ricerca_Fragment s = openSearch();
        s.sv.setQuery("zzz", false);
        waitUntil(() -> rows(s.list_results).equals(asList("Nessun risultato")), 5000);
        // With a single letter, the categories come back in place of the results.
        s.sv.setQuery("z", false);
        assertEquals(View.VISIBLE, s.list_categs.getVisibility());
        assertEquals("CATEGORIE", s.textTitle.getText().toString());
    }

    @Test
    public void tappingTheLoadingRowOfTheNextSearchOpensNothing()
    {
        Ricerca_Fragment s = openSearch();
        s.sv.setQuery("pizz", false);
        waitUntil(() -> rows(s.list_results).equals(asList("Pizzeria Da Gennaro")), 5000);
        // While the new lookup runs, the list holds only a loading row, and tapping that row
        // starts nothing.
        s.sv.setQuery("zzz", false);
        assertEquals(asList("Caricamento in corso..."), rows(s.list_results));
        shadowOf(s.list_results).performItemClick(1);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void voiceSearchListsTheCompaniesOfEveryPhrase()
    {
        Ricerca_Fragment s = openSearch();
        LinearLayout bar = (LinearLayout) s.sv.getChildAt(0);
        // The voice button is the last child of the search view's first child layout.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Every recognised phrase is searched and the matches are shown together; their order is
        // not fixed, hence the comparison as sets.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("cinema", "libreria"))));
        waitUntil(() -> new HashSet<>(rows(s.list_results)).equals(new HashSet<>(asList("Cinema Odeon", "Cinema Lux", "Libreria Il Segnalibro"))), 5000);

        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // A cancelled recognition lists a single no-result row and shows a toast.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(asList("La ricerca vocale non ha prodotto nessun risultato"), rows(s.list_results));
        assertEquals("Nessun risultato", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVoiceHitOpensTheCompany()
    {
        Ricerca_Fragment s = openSearch();
        LinearLayout bar = (LinearLayout) s.sv.getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("cinema lux"))));
        // Waits for the search task held in s.down to finish before tapping, because that is when
        // the hit is in the list.
        waitUntil(() -> ((android.os.AsyncTask<?, ?, ?>) s.down).getStatus() == android.os.AsyncTask.Status.FINISHED, 5000);
        shadowOf(s.list_results).performItemClick(1);
        assertEquals("6", started(Scheda_Convenzionato.class).getStringExtra("id"));
    }

    @Test
    public void categoriesThenSubCategoriesOpenTheirResultsAndBackWalksOut()
    {
        Ricerca_Fragment s = openSearch();
        assertEquals(asList("Abbigliamento", "Salute E Benessere", "Tempo Libero", "Ristorazione"), rows(s.list_categs));
        shadowOf(s.list_categs).performItemClick(2);
        assertEquals(asList("Farmacie", "Palestre E Centri Benessere"), rows(s.list_categs));
        // Back from the sub-categories returns to the top level in the same fragment; a second
        // back returns to the home menu fragment.
        a.onBackPressed();
        assertEquals(asList("Abbigliamento", "Salute E Benessere", "Tempo Libero", "Ristorazione"), rows(s.list_categs));
        a.onBackPressed();
        waitUntil(() -> current() == a.fragment_menu && a.fragment_menu.isResumed(), 5000);

        Risultati_Ricerca_Fragment r = pharmacies();
        assertEquals(asList("Farmacia Centrale", "Farmacia Centrale"), rows(r.list));
        assertEquals(0, a.TIPO);
    }

    @Test
    public void resultsOpenTheCompanyAndSortByRatingOrNameKeepingTheChoice()
    {
        Risultati_Ricerca_Fragment r = restaurants();
        assertEquals(RESTAURANTS, rows(r.list));
        assertEquals("Località: tutte", text(r.list.getAdapter().getView(0, null, r.list), R.id.textView1));
        // Position 2 is the second restaurant after the header, Pizzeria Da Gennaro, which has
        // company id 1.
        shadowOf(r.list).performItemClick(2);
        Intent i = started(Scheda_Convenzionato.class);
        assertEquals("1", i.getStringExtra("id"));

        // Sorting by rating puts the only rated restaurant first; the others show N.D. in place of
        // a rating.
        menu(R.id.rating);
        assertEquals("Pizzeria Da Gennaro", rows(r.list).get(0));
        assertEquals(asList("4.10", "N.D.", "N.D.", "N.D."), column(r.list, R.id.extra));
        // Leaving the list and reopening it keeps the rating order, and choosing alphabetical
        // order brings back the default list.
        a.onBackPressed();
        waitUntil(() -> a.fragment_menu != null && a.fragment_menu.isResumed(), 5000);
        r = restaurants();
        assertEquals("Pizzeria Da Gennaro", rows(r.list).get(0));
        menu(R.id.alfabeto);
        assertEquals(RESTAURANTS, rows(r.list));
    }

    /** The filters screen from the results' header row. */
    Fragment filters(Risultati_Ricerca_Fragment r)
    {
        // Position 0 is the header row, which opens the filters screen.
        shadowOf(r.list).performItemClick(0);
        return current();
    }

    /** Picks an entry of the dialog a filter button opens. */
    static void pick(View button, String entry)
    {
        button.performClick();
        // Looks for an exact match among the dialog's entries; if none matches, an AssertionError
        // is thrown.
        ListView l = dialog().getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).equals(entry)) { shadowOf(l).performItemClick(i); return; }
        throw new AssertionError("no " + entry);
    }

    /** Checks the flag row with that title. */
    static void flag(ListView flags, String title)
    {
        for (int i = 0; i < flags.getAdapter().getCount(); i++) {
            // Each row is built from the adapter, and the check view of the first row with that
            // title is clicked, which toggles it.
            View row = flags.getAdapter().getView(i, null, flags);
            if (text(row, R.id.text).equals(title)) { row.findViewById(R.id.check).performClick(); return; }
        }
        throw new AssertionError("no flag " + title);
    }

    /** Saves the filters shown and gives the names the new results list. */
    List<String> save()
    {
        // Saving swaps in a new results fragment, and results() waits for that fragment's list to
        // load.
        menu(R.id.save);
        return rows(results().list);
    }

    @Test
    public void standardFiltersSaveANewSearchAndResetClearsIt()
    {
        Filtri_Standard f = (Filtri_Standard) filters(pharmacies());
        // Choosing a province keeps only the companies there and changes the header text.
        pick(f.provincia, "Milano");
        assertEquals(asList("Farmacia Centrale"), save());
        Risultati_Ricerca_Fragment r = (Risultati_Ricerca_Fragment) current();
        assertEquals("Località: Milano e provincia", text(r.list.getAdapter().getView(0, null, r.list), R.id.textView1));
        assertEquals(asList("20124 - Milano (Mi)"), column(r.list, R.id.citta));

        f = (Filtri_Standard) filters(r);
        // Reopened filters show the saved choice, and azzera resets them before the next save.
        assertEquals("Milano", f.provincia.getText().toString());
        f.azzera.performClick();
        assertEquals("Tutte le provincie", f.provincia.getText().toString());
        assertEquals(asList("Farmacia Centrale", "Farmacia Centrale"), save());
    }

    @Test
    public void unTickingAFlagOnItsOwnWidensTheList()
    {
        Filtri_Standard f = (Filtri_Standard) filters(pharmacies());
        flag(f.altroLay, "Consegna a domicilio");
        assertEquals(asList("Farmacia Centrale"), save());
        f = (Filtri_Standard) filters((Risultati_Ricerca_Fragment) current());
        flag(f.altroLay, "Consegna a domicilio");
        // Toggling the same flag a second time removes it, so both pharmacies come back.
        assertEquals(asList("Farmacia Centrale", "Farmacia Centrale"), save());
    }

    /** From the results shown: filters, reset, the given choices, save; the new results list. */
    <F extends Fragment> ListView filtered(java.util.function.Consumer<F> choices)
    {
        // Unchecked cast: the caller names the filter screen the current category opens,
        // Filtri_Standard for pharmacies and Filtri_Risto for restaurants.
        @SuppressWarnings("unchecked") F f = (F) filters((Risultati_Ricerca_Fragment) current());
        (f instanceof Filtri_Standard ? ((Filtri_Standard) f).azzera : ((Filtri_Risto) f).azzera).performClick();
        // The choices act on the filter screen's controls before the save.
        choices.accept(f);
        save();
        return results().list;
    }

    @Test
    public void eachStandardFilterNarrowsTheList()
    {
        pharmacies();
        List<String> rome = asList("00186 - Roma (Rm)");
        // Each single standard filter leaves only the Rome pharmacy; the location case picks the
        // province first and then the city.
        assertEquals(rome, column(this.<Filtri_Standard>filtered(f -> f.sconto[0].performClick()), R.id.citta));
        assertEquals(rome, column(this.<Filtri_Standard>filtered(f -> f.giudizio[2].performClick()), R.id.citta));
        assertEquals(rome, column(this.<Filtri_Standard>filtered(f -> flag(f.altroLay, "Consegna a domicilio")), R.id.citta));
        assertEquals(rome, column(this.<Filtri_Standard>filtered(f -> { pick(f.provincia, "Roma"); pick(f.citta, "Roma"); }), R.id.citta));
        // This discount choice leaves no rows, and the results screen then shows its no-result
        // text.
        assertEquals(asList(), rows(this.<Filtri_Standard>filtered(f -> f.sconto[4].performClick())));
        assertEquals("La ricerca effettuata non ha prodotto nessun risultato", ((Risultati_Ricerca_Fragment) current()).testo.getText().toString());
    }

    @Test
    public void eachRestaurantFilterNarrowsTheList()
    {
        restaurants();
        // Lunch or dinner combined with a single day, a day alone, a flag or a discount each
        // narrow the list differently; an empty set of choices after the reset gives back all
        // four.
        assertEquals(asList("Trattoria Da Nonna Rosa"), rows(this.<Filtri_Risto>filtered(f -> { f.b_pranzo.performClick(); f.giorni[6].performClick(); })));
        assertEquals(asList("Osteria Dei Navigli", "Ristorante Il Gabbiano"), rows(this.<Filtri_Risto>filtered(f -> { f.b_cena.performClick(); f.giorni[6].performClick(); })));
        assertEquals(asList("Ristorante Il Gabbiano", "Trattoria Da Nonna Rosa"), rows(this.<Filtri_Risto>filtered(f -> f.giorni[5].performClick())));
        assertEquals(asList("Ristorante Il Gabbiano"), rows(this.<Filtri_Risto>filtered(f -> flag(f.altroLay, "Menu senza glutine"))));
        assertEquals(asList("Osteria Dei Navigli", "Pizzeria Da Gennaro"), rows(this.<Filtri_Risto>filtered(f -> f.sconto[1].performClick())));
        assertEquals(RESTAURANTS, rows(this.<Filtri_Risto>filtered(f -> { })));
    }

    @Test
    public void theResultsMapPinsEachCompanyAndItsInfoWindowOpensTheCompany() throws Exception
    {
        restaurants();
        menu(R.id.map);
        Fragment_Mappa_Convenzionati m = (Fragment_Mappa_Convenzionati) current();
        FakeMaps map = FakeMaps.map();
        // onMapReady is called by hand with the fake map, then the map-loaded callback is fired so
        // the fragment places its pins.
        m.onMapReady(map.googleMap());
        map.fire("OnMapLoadedCallback", null);
        assertEquals(RESTAURANTS, map.visibleTitles());
        // The camera is animated to bounds that contain every pin, and the second marker sits at
        // its company's coordinates.
        LatLngBounds shown = (LatLngBounds) map.get("animateCamera");
        for (FakeMaps pin : map.markers) assertTrue(shown.contains((LatLng) pin.get("Position")));
        assertEquals(new LatLng(40.8511, 14.2570), map.markers.get(1).get("Position"));

        // Clicking the second marker's info window opens company 1 with type 1.
        map.fire("OnInfoWindowClickListener", map.markers.get(1));
        Intent i = started(Scheda_Convenzionato.class);
        assertEquals("1", i.getStringExtra("id"));
        assertEquals("1", i.getStringExtra("type"));

        // After each menu click, the map type is read back from the fake map.
        menu(R.id.t);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.get("MapType"));
        menu(R.id.i);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get("MapType"));
        menu(R.id.n);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get("MapType"));
    }

    @Test
    public void theResultsMapPinsSameNamedCompaniesEachAtItsOwnPlace() throws Exception
    {
        pharmacies();
        menu(R.id.map);
        FakeMaps map = FakeMaps.map();
        ((Fragment_Mappa_Convenzionati) current()).onMapReady(map.googleMap());
        map.fire("OnMapLoadedCallback", null);
        // The two same-named pharmacies each get their own marker; the first sits at its own
        // coordinates and opens company 7.
        assertEquals(new LatLng(41.9010, 12.4800), map.markers.get(0).get("Position"));
        map.fire("OnInfoWindowClickListener", map.markers.get(0));
        assertEquals("7", started(Scheda_Convenzionato.class).getStringExtra("id"));
    }

    @Test
    public void theFavouritesMapPinsTheFavourites() throws Exception
    {
        a = app.startLoggedIn("mrossi", "mario123");
        // Drawer row 3 opens the favourites, whose map pins the logged-in user's two favourites.
        a.mDrawerList.performItemClick(null, 3, 3);
        waitUntil(() -> a.frag_Preferiti.isResumed() && a.frag_Preferiti.list.getAdapter() != null, 5000);
        menu(R.id.map);
        FakeMaps map = FakeMaps.map();
        ((Fragment_Mappa_Convenzionati) current()).onMapReady(map.googleMap());
        map.fire("OnMapLoadedCallback", null);
        assertEquals(asList("Farmacia Centrale", "Pizzeria Da Gennaro"), map.visibleTitles());
        map.fire("OnInfoWindowClickListener", map.markers.get(0));
        assertEquals("7", started(Scheda_Convenzionato.class).getStringExtra("id"));
    }

    @Test
    public void offlineTheResultsMapShowsTheNoConnectionDialog()
    {
        restaurants();
        offline();
        menu(R.id.map);
        // Offline, the map fragment is still shown, with the connection dialog on top of it.
        assertTrue(current() instanceof Fragment_Mappa_Convenzionati);
        assertEquals("Errore di connessione", title(dialog()));
    }

    @Test
    public void offlineTheSearchShowsTheNoConnectionDialog()
    {
        home();
        offline();
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals("Errore di connessione", title(dialog()));
        // The negative button finishes the home activity.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(a::isFinishing, 2000);
    }

    @Test
    public void offlineTheResultsShowTheNoConnectionDialog()
    {
        Ricerca_Fragment s = openSearch();
        shadowOf(s.list_categs).performItemClick(2);
        offline();
        shadowOf(s.list_categs).performItemClick(1);
        // Going offline between the category click and the sub-category click still opens the
        // results fragment, which then shows the dialog.
        assertTrue(current() instanceof Risultati_Ricerca_Fragment);
        assertEquals("Errore di connessione", title(dialog()));
    }

    /**
     * Reads the title through appcompat's alertTitle id, because these are support-library
     * AlertDialogs.
     */
    static String title(AlertDialog d) { return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString(); }
}
