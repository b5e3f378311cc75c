/*
 * Drives the company screen's Giudizi tab and the Invio_Giudizio form end to end under
 * Robolectric, with an AppDriver created before and stopped after each test. Each test first sets
 * the field a to a started home activity, because openPizzeriaReviews reaches the tab through that
 * activity's carousel. review() builds the adapter's row views directly, and stars() turns the
 * star images into short strings so the assertions compare text rather than pixels. giudica()
 * turns the tap on the form button into a built Invio_Giudizio, and the sending tests reopen the
 * tab afterwards to read back what was stored.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reviews (the company page's Giudizi tab, Invio_Giudizio). */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest
{
    /**
     * Created again for every test in setUp and stopped in tearDown.
     */
    AppDriver app;
    /**
     * The home activity each test starts; openPizzeriaReviews reads its menu fragment, so this
     * must be set before that call.
     */
    Menu_Activity a;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /** The five star images of a row as "*" (full), "/" (half) and "." (empty). */
    static String stars(View row, int... ids)
    {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            int res = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
            b.append(res == R.drawable.star ? "*" : res == R.drawable.star_half ? "/" : ".");
        }
        return b.toString();
    }

    /** Taps the home carousel's first company (Pizzeria Da Gennaro) and opens its Giudizi tab. */
    Scheda_Convenzionato_Fragment_Giudizi openPizzeriaReviews()
    {
        // The carousel fills asynchronously, so the test waits for a first child before clicking
        // it.
        ViewPager carousel = a.fragment_menu.getView().findViewById(R.id.pager);
        waitUntil(() -> carousel.getChildCount() > 0, 5000);
        carousel.getChildAt(0).performClick();
        // The click only records the started intent; building the activity from that intent with
        // setup() runs it to resumed so its tabs can load.
        Scheda_Convenzionato s = Robolectric.buildActivity(Scheda_Convenzionato.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TabLayout tabs = s.findViewById(R.id.tabs);
        // Tabs appear only once the company data has arrived, so the test waits for all four
        // before reading the fourth.
        waitUntil(() -> tabs.getTabCount() == 4, 20000);
        assertEquals("Giudizi", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        // One-element array so the lambda can hand the found fragment out; a fragment counts only
        // once its view exists, because callers read views from it.
        Scheda_Convenzionato_Fragment_Giudizi[] tab = new Scheda_Convenzionato_Fragment_Giudizi[1];
        waitUntil(() -> {
            for (Fragment f : s.getSupportFragmentManager().getFragments())
                if (f instanceof Scheda_Convenzionato_Fragment_Giudizi && f.getView() != null) tab[0] = (Scheda_Convenzionato_Fragment_Giudizi) f;
            return tab[0] != null;
        }, 5000);
        return tab[0];
    }

    /** The header of group g and, expanded, its child c. */
    static View[] review(Scheda_Convenzionato_Fragment_Giudizi tab, int g, int c)
    {
        ExpandableListView list = tab.getView().findViewById(R.id.giudizi_list);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // Both views are built straight from the adapter rather than taken from the list's
        // laid-out children, so a row can be read whether or not it is on screen.
        return new View[]{ad.getGroupView(g, false, null, list), ad.getChildView(g, c, false, null, list)};
    }

    /** Taps "giudica" as a logged-in user and opens the form it starts. */
    static Invio_Giudizio giudica(Scheda_Convenzionato_Fragment_Giudizi tab)
    {
        tab.getView().findViewById(R.id.giudica).performClick();
        // The form is started through the tab's host activity, so the intent is read from that
        // activity's shadow; a different target fails the class-name check.
        Intent i = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(Invio_Giudizio.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Invio_Giudizio.class, i).setup().get();
    }

    @Test
    public void theGiudiziTabListsTheReviews()
    {
        a = app.startHome();
        Scheda_Convenzionato_Fragment_Giudizi tab = openPizzeriaReviews();
        ExpandableListView list = tab.getView().findViewById(R.id.giudizi_list);
        // The shown company starts with two reviews, and the first has four rated items.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        View[] r = review(tab, 0, 1);
        assertEquals("mrossi", text(r[0], R.id.username));
        assertEquals("19/02/2025", text(r[0], R.id.data));
        // Header stars show the review's overall rating (four and a half here), while each child
        // row's stars show a single item's rating.
        assertEquals("****/", stars(r[0], R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5));
        assertEquals("Servizio", text(r[1], R.id.item));
        assertEquals("****.", stars(r[1], R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5));
        // The no-data view stays hidden whenever there are reviews.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void giudicaAsksAGuestToLogInAndOpensTheFormOnceLoggedIn()
    {
        a = app.startHome();
        Scheda_Convenzionato_Fragment_Giudizi tab = openPizzeriaReviews();
        // As a guest, the button opens a login dialog instead of starting the form.
        tab.getView().findViewById(R.id.giudica).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.editemail)).setText("gbianchi");
        ((TextView) login.findViewById(R.id.editpass)).setText("giulia123");
        login.findViewById(R.id.buttonlogin).performClick();
        // The dialog closes only after the login round trip, so the wait has to come before the
        // second tap.
        waitUntil(() -> !login.isShowing(), 20000);

        // The second tap, now logged in, starts the form, which carries the company's name as its
        // title, the logged-in user and the company id.
        Invio_Giudizio form = giudica(tab);
        assertEquals("Pizzeria Da Gennaro", form.getTitle().toString());
        assertEquals("gbianchi", form.USER);
        assertEquals("1", form.CONV_ID);
    }

    @Test
    public void aSentReviewShowsInTheCompanysTabAndRating()
    {
        a = app.startLoggedIn("gbianchi", "giulia123");
        Invio_Giudizio form = giudica(openPizzeriaReviews());
        LinearLayout voci = form.findViewById(R.id.voci_layout);
        // The form builds one row per rating item once they have been downloaded; each row is a
        // label followed by a button that shows the current vote.
        waitUntil(() -> voci.getChildCount() == 4, 20000);
        LinearLayout first = (LinearLayout) voci.getChildAt(0);
        assertEquals("Qualità del cibo", ((TextView) first.getChildAt(0)).getText().toString());
        Button vote = (Button) first.getChildAt(1);
        assertEquals("Sufficiente", vote.getText().toString());
        vote.performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing entry 4 in the vote dialog sets the button to the top grade.
        choices.performItemClick(choices.getAdapter().getView(4, null, choices), 4, 4);
        assertEquals("Ottimo", vote.getText().toString());
        ((Switch) form.findViewById(R.id.switch1)).setChecked(true);
        ((TextView) form.findViewById(R.id.editText1)).setText("Buona cena");
        // On a successful send the form finishes and shows a toast.
        form.findViewById(R.id.button1).performClick();
        waitUntil(form::isFinishing, 20000);
        assertEquals("Giudizio inviato con successo.", ShadowToast.getTextOfLatestToast());

        // Reopening the tab reloads the data: a third group appears for the new review, and the
        // item voted at the top grade shows five stars.
        Scheda_Convenzionato_Fragment_Giudizi tab = openPizzeriaReviews();
        assertEquals(3, ((ExpandableListView) tab.getView().findViewById(R.id.giudizi_list)).getExpandableListAdapter().getGroupCount());
        View[] r = review(tab, 2, 0);
        assertEquals("gbianchi", text(r[0], R.id.username));
        assertEquals("***/.", stars(r[0], R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5));
        assertEquals("*****", stars(r[1], R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5));
        // voti_giudizi is read from the activity's scroll view, outside the tab, so the company
        // header also counts the new review.
        assertEquals("3 Giudizi", text(tab.getActivity().findViewById(R.id.scroll), R.id.voti_giudizi));
    }

    @Test
    public void aSecondReviewOfTheSameUserReplacesTheFirst()
    {
        a = app.startLoggedIn("mrossi", "mario123");
        Invio_Giudizio form = giudica(openPizzeriaReviews());
        // Sends the default votes unchanged, as a user who already has a review.
        waitUntil(() -> ((LinearLayout) form.findViewById(R.id.voci_layout)).getChildCount() == 4, 20000);
        form.findViewById(R.id.button1).performClick();
        waitUntil(form::isFinishing, 20000);
        ExpandableListAdapter ad = ((ExpandableListView) openPizzeriaReviews().getView().findViewById(R.id.giudizi_list)).getExpandableListAdapter();
        // There are still two groups, because the user's second review replaced the first rather
        // than adding a third; the replacing group again has four items.
        assertEquals(2, ad.getGroupCount());
        assertEquals(4, ad.getChildrenCount(1));
    }

    @Test
    public void aFormThatCannotLoadClosesWithAMessage()
    {
        a = app.startLoggedIn("gbianchi", "giulia123");
        Scheda_Convenzionato_Fragment_Giudizi tab = openPizzeriaReviews();
        // Stopping the driver after the tab has loaded, but before the form is built, leaves the
        // form unable to fetch its rating items.
        app.stop();
        Invio_Giudizio form = giudica(tab);
        waitUntil(form::isFinishing, 20000);
        assertEquals("Il Download delle voci di giudizio non è andato a buon fine", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineRitentaShowsTheReviewsOnceTheNetworkIsBack()
    {
        // Builds the company screen through CompanyTest's helpers instead of going through the
        // home screen.
        Scheda_Convenzionato s = CompanyTest.open(CompanyTest.company("1", "1"));
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the online network can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        View tab = CompanyTest.tab(s, 3, Scheda_Convenzionato_Fragment_Giudizi.class);
        // Offline, opening the tab shows a dialog; pressing its positive button retries while
        // still offline, which brings the dialog up again.
        CompanyTest.press(CompanyTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d = CompanyTest.dialog();
        shadowOf(cm).setActiveNetworkInfo(online);
        // This retry happens back online, so the screen stays open and the tab lists both reviews.
        CompanyTest.press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(s.isFinishing());
        assertEquals(2, ((ExpandableListView) tab.findViewById(R.id.giudizi_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aSendThatFailsSaysSoKeepsTheFormAndNoReviewIsAdded() throws Exception
    {
        a = app.startLoggedIn("gbianchi", "giulia123");
        Scheda_Convenzionato_Fragment_Giudizi tab = openPizzeriaReviews();
        Invio_Giudizio form = giudica(tab);
        waitUntil(() -> ((LinearLayout) form.findViewById(R.id.voci_layout)).getChildCount() == 4, 20000);
        // The real host is kept for restoring; only sending is pointed at a local port with no
        // server, after the items have already loaded.
        String host = Server.HOST;
        Server.HOST = "http://127.0.0.1:1";
        form.findViewById(R.id.button1).performClick();
        waitUntil(() -> "Errore di connessione".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(form.isFinishing());
        // The host is restored before the tab is reopened; it still shows two reviews, because the
        // failed send added none.
        Server.HOST = host;
        assertEquals(2, ((ExpandableListView) openPizzeriaReviews().getView().findViewById(R.id.giudizi_list)).getExpandableListAdapter().getGroupCount());
    }
}
