/*
 * Robolectric tests of the news screen, driven through AppDriver against the data it serves. The
 * screen is reached from the drawer, from a direct intent, from a home banner and from a
 * push-style intent. The helpers build on each other: news opens the screen, tab picks one list,
 * rows reads its texts and tap opens the detail for one of them. Tests that need different server
 * content call serveChanged before opening anything. Each test gets a fresh driver in setUp, and
 * tearDown stops it.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.open;
import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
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

import com.google.gson.JsonArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.torvirel.app.model.ImageModel;

/** News, offers and events (Notizie, its three tabs, Notizie_Dettagli). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
    /**
     * A new driver is made for each test, so served data and recorded intents never carry over
     * between tests.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    /** The drawer's "Notizie" row: the news screen once its three feeds are in. */
    Notizie news()
    {
        Menu_Activity a = app.startHome();
        // Position 4 of the drawer list is the row that starts Notizie; both the position and the
        // id are 4.
        a.mDrawerList.performItemClick(null, 4, 4);
        // Builds Notizie from the intent that the drawer click recorded on the home activity's
        // shadow.
        Notizie n = open(Notizie.class, shadowOf(a).getNextStartedActivity());
        // Waits up to 20000 ms for the pager to get an adapter, which this helper takes as the
        // sign that all three feeds have arrived.
        waitUntil(() -> ((ViewPager) n.findViewById(R.id.pager)).getAdapter() != null, 20000);
        return n;
    }

    /** Taps a tab; returns its list once it is shown. */
    static ListView tab(Notizie n, int position)
    {
        ((TabLayout) n.findViewById(R.id.tabs)).getTabAt(position).select();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so for tab
        // 1 and pager id P this waits for "android:switcher:P:1" to exist.
        waitUntil(() -> n.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null, 5000);
        // Repeats the lookup after the wait and takes the list from that fragment's view, which
        // must already be created.
        return n.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.list);
    }

    static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        // Each row is reported by its item's toString, so month headers and titles appear side by
        // side in one list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /** Taps the row with this text and opens the detail it starts. */
    static Notizie_Dettagli tap(ListView list, String row)
    {
        // A text that matches no row gives -1 here, and getView then fails, so the text must match
        // a row exactly.
        int i = rows(list).indexOf(row);
        // Builds a fresh row view from the adapter for the click, with position and id both set to
        // i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The list's context is the hosting activity, whose shadow holds the intent the click
        // started.
        return open(Notizie_Dettagli.class, shadowOf((Activity) list.getContext()).getNextStartedActivity());
    }

    @Test
    public void theDrawerOpensEventsOffersAndNewsGroupedByMonth()
    {
        Notizie n = news();
        TabLayout tabs = n.findViewById(R.id.tabs);
        assertEquals("Eventi", tabs.getTabAt(0).getText());
        assertEquals("Promozioni", tabs.getTabAt(1).getText());
        assertEquals("News", tabs.getTabAt(2).getText());
        // Each month header comes before its items, newest month first: two months with one item
        // each give four rows.
        assertEquals("[Maggio 2025, Anteprima al Cinema Lux, Marzo 2025, Festa di primavera]", rows(tab(n, 0)).toString());
        assertEquals("[Aprile 2025, Nuova card digitale, Marzo 2025, Benvenuta Pizzeria Da Gennaro]", rows(tab(n, 2)).toString());
    }

    @Test
    public void theTypeExtraPicksTheOpeningTab()
    {
        // Skips the drawer and passes a type extra of "2"; the next assertion shows that "2" opens
        // pager index 1, the second tab.
        Notizie n = Robolectric.buildActivity(Notizie.class, new Intent().putExtra("type", "2")).setup().get();
        waitUntil(() -> ((ViewPager) n.findViewById(R.id.pager)).getAdapter() != null, 20000);
        assertEquals(1, ((ViewPager) n.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("[Maggio 2025, Doppi punti in farmacia]", rows(tab(n, 1)).toString());
    }

    @Test
    public void aRowOpensItsDetail()
    {
        Notizie_Dettagli d = tap(tab(news(), 1), "Doppi punti in farmacia");
        assertEquals("Dettagli Notizia", d.getTitle().toString());
        assertEquals("Doppi punti in farmacia", text(d, R.id.titolo));
        assertEquals("Per tutto il mese punti doppi alla Farmacia Centrale.", text(d, R.id.desc));
    }

    @Test
    public void aMonthHeaderOfOffersOrNewsOpensNoDetail()
    {
        Notizie n = news();
        for (int t : new int[]{1, 2}) {
            ListView list = tab(n, t);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // Tapping row 0, the month header, must start nothing; the header's text is the
            // failure message, so a failing tab names itself.
            assertNull(rows(list).get(0), shadowOf(n).getNextStartedActivity());
        }
    }

    @Test
    public void aHomeBannerOpensItsDetailById()
    {
        Menu_Activity a = app.startHome();
        a.fragment_menu.getView().findViewById(R.id.layout_banner2).performClick();
        Notizie_Dettagli d = open(Notizie_Dettagli.class, shadowOf(a).getNextStartedActivity());
        // The detail fills in after its data arrives, so a non-empty title marks the load as done.
        waitUntil(() -> text(d, R.id.titolo).length() > 0, 20000);
        assertEquals("Nuova card digitale", text(d, R.id.titolo));
        assertTrue(text(d, R.id.desc), text(d, R.id.desc).startsWith("La card è ora anche nell'app.\n- Sempre con te"));
        // This item has no linked company, so the company button stays hidden.
        assertEquals(View.GONE, d.findViewById(R.id.btn_conv).getVisibility());
    }

    /** A news push (as the notification's tap opens the app) with a linked company. */
    Notizie_Dettagli pushedNews(String id)
    {
        // Builds the intent a tapped notification would give: title, message, type "news" and the
        // item id, aimed at Menu_Activity, which then starts the detail.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Menu_Activity.class)
                .putExtra("title", "Novità").putExtra("message", "Leggi").putExtra("type", "news").putExtra("id", id);
        Menu_Activity a = app.start(push);
        // Uses peek rather than get so the intent stays queued for the open call below.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
        Notizie_Dettagli d = open(Notizie_Dettagli.class, shadowOf(a).getNextStartedActivity());
        // Waits until the detail's loading dialog is closed, meaning the item has loaded.
        waitUntil(() -> !d.aDialog.isShowing(), 20000);
        return d;
    }

    @Test
    public void theImageOpensFullScreenAndTheLinkedCompanyItsPage()
    {
        Notizie_Dettagli d = pushedNews("2");
        assertEquals("Benvenuta Pizzeria Da Gennaro", text(d, R.id.titolo));
        d.findViewById(R.id.img).performClick();
        Intent photo = shadowOf(d).getNextStartedActivity();
        // Tapping the image starts the photo screen with a list of ImageModel; its first entry
        // carries the full image URL, Server.HOST plus "/files/news/immagine.png".
        assertEquals(Scheda_Convenzionato_Fragment_Foto_Detail_Activity.class.getName(), photo.getComponent().getClassName());
        ArrayList<ImageModel> data = photo.getParcelableArrayListExtra("data");
        assertEquals(Server.HOST + "/files/news/immagine.png", data.get(0).getUrl());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_conv).getVisibility());
        d.findViewById(R.id.btn_conv).performClick();
        Intent company = shadowOf(d).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), company.getComponent().getClassName());
        // The company screen gets both id "1" and type "1" as extras.
        assertEquals("1", company.getStringExtra("id"));
        assertEquals("1", company.getStringExtra("type"));
    }

    @Test
    public void shareSendsTheImageAndTextOrTheTextOnly()
    {
        // Storage permissions are granted first because sharing with an image writes the picture
        // to a file, which is checked below as an existing file: Uri.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Notizie_Dettagli d = pushedNews("2");
        // Sharing with an image needs the picture loaded, so the test waits for the drawable.
        waitUntil(() -> ((SmartImageView) d.findViewById(R.id.img)).getDrawable() != null, 10000);
        shadowOf(d).clickMenuItem(R.id.share);
        // The started intent is a chooser; the share intent itself sits under EXTRA_INTENT.
        Intent image = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertEquals("Benvenuta Pizzeria Da Gennaro", image.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a blank line, the "Clicca per maggiori info: " prompt, and the
        // item's page under Server.HOST.
        assertEquals("Benvenuta Pizzeria Da Gennaro\n\nClicca per maggiori info: " + Server.HOST + "/news/benvenuta-da-gennaro",
                image.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), "file".equals(stream.getScheme()) && new File(stream.getPath()).exists());

        Notizie_Dettagli row = tap(tab(news(), 0), "Festa di primavera");   // a row without image: the text alone
        shadowOf(row).clickMenuItem(R.id.share);
        Intent text = shadowOf(row).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Festa di primavera", text.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anItemWithoutTheCompanyKeyShowsItsTextAndImage() throws Exception
    {
        // Removes the id_conv key from the first entry of the served news array before the app
        // starts.
        app.serveChanged(data -> data.getAsJsonArray("news").get(0).getAsJsonObject().remove("id_conv"));
        Notizie_Dettagli d = pushedNews("1");
        assertTrue(text(d, R.id.desc), text(d, R.id.desc).startsWith("La card è ora anche nell'app."));
        waitUntil(() -> ((SmartImageView) d.findViewById(R.id.img)).getDrawable() != null, 10000);
        // Without the key, the text and image still show while the company button stays hidden.
        assertEquals(View.GONE, d.findViewById(R.id.btn_conv).getVisibility());
    }

    @Test
    public void offlineShowsTheNoConnectionDialog()
    {
        Menu_Activity a = app.startHome();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees itself as offline before the drawer tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.mDrawerList.performItemClick(null, 4, 4);
        Notizie n = open(Notizie.class, shadowOf(a).getNextStartedActivity());
        // The dialog is already showing right after the screen opens, without any wait.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nessuna connessione a Internet. Controlla la tua connessione e riprova.",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Indietro", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Ritenta: the app again
        // Runs the work that the click posted to the main looper before checking its effects.
        ShadowLooper.idleMainLooper();
        assertEquals(Menu_Activity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        // Retrying starts Menu_Activity again and finishes the news screen.
        assertTrue(n.isFinishing());
    }

    @Test
    public void anUnknownIdShowsAnEmptyDetailWithoutCompanyLink()
    {
        // An id the server does not have gives an empty title and description and a hidden company
        // button, not an error.
        Notizie_Dettagli d = pushedNews("99");
        assertEquals("", text(d, R.id.titolo));
        assertEquals("", text(d, R.id.desc));
        assertEquals(View.GONE, d.findViewById(R.id.btn_conv).getVisibility());
    }

    @Test
    public void anEmptyFeedShowsItsNoNewsText() throws Exception
    {
        // Replaces the offers array with an empty one before the app starts.
        app.serveChanged(data -> data.add("offers", new JsonArray()));   // a server with no offers
        ListView offers = tab(news(), 1);
        // The nonews view is found through the list's parent, so it sits beside the list in the
        // tab's layout.
        assertEquals(View.VISIBLE, ((View) offers.getParent()).findViewById(R.id.nonews).getVisibility());
        assertEquals(0, offers.getAdapter().getCount());
    }
}
