/*
 * Robolectric tests that drive the app through AppDriver. They open settings from drawer row 7 and
 * pick a province and then a city from list dialogs shown one after the other. They also flip
 * topic and personal push switches, and feed FCM messages into MyFirebaseMessagingService to check
 * the notification and what tapping it opens. The Fcm shadow answers FirebaseInstanceId.getToken
 * from a static field that setUp clears to null before every test, so only tests that set it run
 * as a device holding a token. push and tap chain a message to the Menu_Activity started from its
 * notification.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.text;
import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import it.torvirel.app.push.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (version, province and city) and push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPushTest.Fcm.class, instrumentedPackages = "com.google.firebase.iid")
public class SettingsPushTest
{
    /** Plays Play services' part: the FCM token it gives this device (under Robolectric it gives none). */
    @Implements(FirebaseInstanceId.class)
    public static class Fcm
    {
        /**
         * Shared by every FirebaseInstanceId instance in the test process; tests that need a
         * registered device assign it before starting home.
         */
        static String token;

        @Implementation
        protected String getToken() { return token; }
    }

    AppDriver app;
    /**
     * The Robolectric application context, used to read preferences and the notification service.
     */
    Context c = RuntimeEnvironment.getApplication();

    /**
     * A fresh driver and a null token per test, so neither a running activity nor a token carries
     * over into the next test.
     */
    @Before
    public void setUp() throws Exception { app = new AppDriver(); Fcm.token = null; }

    @After
    public void tearDown() { app.stop(); }

    /** Taps a drawer row and returns the screen it shows. */
    static View drawer(Menu_Activity a, int row)
    {
        // The row index is passed as both position and id, with no row view; the tests use row 7
        // for settings and row 1 for home.
        a.mDrawerList.performItemClick(null, row, row);
        // Returns the view of whatever fragment frame_container now holds, which the click is
        // expected to have just replaced.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return f.getView();
    }

    static AlertDialog dialog(String title)
    {
        // Checks the title of the newest dialog, so a dialog that did not open, or opened out of
        // order, fails here rather than at a later step.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) d;
    }

    static void choose(AlertDialog d, String item)
    {
        // Clicks the first entry whose text equals item exactly; if none matches, the error lists
        // every entry, each followed by a comma.
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (item.equals(list.getItemAtPosition(i))) { list.performItemClick(null, i, i); return; }
        StringBuilder b = new StringBuilder(); for (int i = 0; i < list.getCount(); i++) b.append(list.getItemAtPosition(i)).append(","); throw new AssertionError(item + " not in the list " + b);
    }

    @Test
    public void settingsShowTheVersionAndKeepTheChosenProvinceAndCityForHome()
    {
        // A fresh start shows no choice yet: all provinces and all cities.
        Menu_Activity a = app.startHome();
        View s = drawer(a, 7);
        assertEquals("Versione App: 1.0", text(s, R.id.version_app));
        assertEquals("Tutte le provincie", text(s, R.id.province));
        assertEquals("Tutti i comuni", text(s, R.id.city));

        // Choosing a province opens the city dialog at once, so the two dialog checks must come in
        // this order.
        s.findViewById(R.id.linear_where).performClick();
        choose(dialog("Scegli la provincia:"), "Milano");
        choose(dialog("Scegli la citt\u00e0:"), "Milano");
        assertEquals("Provincia di Milano", text(s, R.id.province));
        assertEquals("Comune di Milano", text(s, R.id.city));
        // The preferences keep ids, not names: Milano resolves to province 15 and city 1501 on the
        // test server.
        assertEquals("15", Menu_Activity.getPref("prov_id", c));
        assertEquals("1501", Menu_Activity.getPref("cit_id", c));

        // Going home must apply the saved city: the inner list of the first films row has to reach
        // exactly one item within 10 seconds.
        View home = drawer(a, 1);
        RecyclerView films = home.findViewById(R.id.recyclerFilms);
        waitUntil(() -> ((RecyclerView) films.getChildAt(0).findViewById(R.id.recycler_view_list)).getAdapter().getItemCount() == 1, 10000);
    }
    @Test
    public void anotherProvinceWithTheCityDialogClosedByBackDropsTheOldCity()
    {
        Menu_Activity a = app.startHome();
        View s = drawer(a, 7);
        s.findViewById(R.id.linear_where).performClick();
        choose(dialog("Scegli la provincia:"), "Milano");
        choose(dialog("Scegli la citt\u00e0:"), "Milano");
        s.findViewById(R.id.linear_where).performClick();
        choose(dialog("Scegli la provincia:"), "Roma");
        // Back on the city dialog after a new province must not keep Milano as the city; settings
        // is reopened through the drawer to read the saved state.
        dialog("Scegli la citt\u00e0:").onBackPressed();
        assertEquals("Tutti i comuni", text(drawer(a, 7), R.id.city));
    }

    /** The row of a push list titled so, as the list shows it. */
    static Switch row(View settings, int list, String title)
    {
        // Waits up to 5 seconds for the list to lay out its rows; only rows that are laid out as
        // children are searched.
        ListView l = settings.findViewById(list);
        waitUntil(() -> l.getChildCount() > 0, 5000);
        for (int i = 0; i < l.getChildCount(); i++)
            if (title.equals(text(l.getChildAt(i), R.id.title))) return l.getChildAt(i).findViewById(R.id.control);
        throw new AssertionError(title + " not in the list");
    }

    /** Opens settings once the push settings have come from the server. */
    static View settings(Menu_Activity a)
    {
        // The push lists are built from personal_fb_names, so opening settings before the server
        // answers would show empty lists.
        waitUntil(() -> a.personal_fb_names.size() > 0, 10000);
        return drawer(a, 7);
    }

    @Test
    public void aTopicSwitchUnsubscribesAndKeepsItsState()
    {
        Menu_Activity a = app.startHome();
        // The Novità topic starts on; one click turns it off and writes "0" to its preference.
        Switch novita = row(settings(a), R.id.listTopics, "Novit\u00e0");
        assertTrue(novita.isChecked());
        novita.performClick();
        assertEquals("0", Menu_Activity.getPref("push_topic_novita", c));
        // Leaving for home and coming back proves the switch state is read back from the
        // preference; Promozioni, left untouched, stays on.
        drawer(a, 1);
        assertFalse(row(settings(a), R.id.listTopics, "Novit\u00e0").isChecked());
        assertTrue(row(drawer(a, 7), R.id.listTopics, "Promozioni").isChecked());
    }

    @Test
    public void aPersonalSwitchIsSavedOnTheServer() throws Exception
    {
        // A stored login plus a token is what lets a personal switch reach the server.
        app.storeLogin("mrossi", "mario123");
        Fcm.token = "token-1";
        Menu_Activity a = app.startHome();
        Switch punti = row(settings(a), R.id.listPersonal, "Punti");
        assertFalse(punti.isChecked());
        punti.performClick();
        // The save ends when the newest dialog stops showing; only then is the switch state
        // checked.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertTrue(punti.isChecked());
        // Reads the types back from the server with the activity's hash; entry 1 of "personal" is
        // expected to be Punti and now active.
        JSONObject types = new JSONObject(Menu_Activity.download(Server.HOST + "/smartApp/json/get_notification_types.php?username=mrossi&hash=" + a.PASS));
        assertEquals("1", types.getJSONArray("personal").getJSONObject(1).getString("active"));
    }

    @Test
    public void aGuestIsAskedToLogIn()
    {
        // Without storeLogin the user is a guest: the click is undone and a toast asks for login.
        Menu_Activity a = app.startHome();
        Switch punti = row(settings(a), R.id.listPersonal, "Punti");
        punti.performClick();
        assertFalse(punti.isChecked());
        assertEquals("E' necessario effettuare il login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwitchTheServerRefusesGoesBack() throws Exception
    {
        app.storeLogin("mrossi", "mario123");
        Fcm.token = "token-1";
        Menu_Activity a = app.startHome();
        View s = settings(a);
        // After this line the server refuses the request; the test then expects the failure toast
        // and, 500 ms later, Scadenza card checked and Punti unchecked.
        a.PASS = AppDriver.sha256("changed on the web site"); // the server no longer knows this login
        Switch scadenza = row(s, R.id.listPersonal, "Scadenza card");
        scadenza.performClick();
        waitUntil(() -> "L'operazione non \u00e8 andata a buon fine".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AppDriver.idleFor(500);
        assertTrue(scadenza.isChecked());
        assertFalse(row(s, R.id.listPersonal, "Punti").isChecked());
    }
    /** A push as FCM delivers it to the app: the notification it shows. */
    Notification push(String from, String... data)
    {
        // data is read as key/value pairs: ("type", "news", "id", "2") puts type=news and id=2
        // beside from.
        Bundle b = new Bundle();
        b.putString("from", from);
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        // The service is created by Robolectric and given the message directly, as FCM would
        // deliver it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
        // Reads the notification posted with id 0, so a later push under the same id replaces the
        // earlier one.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Taps the notification: the app starts from the intent it sends, and home acts on it once Splash opens it. */
    Menu_Activity tap(Notification n) throws Exception
    {
        // Fires the notification's PendingIntent; the activity it starts must be Menu_Activity.
        n.contentIntent.send();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Menu_Activity.class.getName(), sent.getComponent().getClassName());
        // Starts the app from that very intent and waits up to 20 seconds for home's menu
        // fragment.
        app.start(sent);
        waitUntil(() -> app.activity.fragment_menu != null, 20000);
        return app.activity;
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensTheCompany() throws Exception
    {
        // A topic push for a company, with the company id and its category.
        Notification n = push("/topics/novita", "title", "Nuovo convenzionato", "message", "Pizzeria Da Gennaro ti aspetta",
                "type", "company", "id", "1", "ristorazione", "1");
        assertEquals("Nuovo convenzionato", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pizzeria Da Gennaro ti aspetta", n.extras.getString(Notification.EXTRA_TEXT));
        Menu_Activity a = tap(n);
        // Home forwards the push to the company card, passing id 1 and its own province names and
        // ids.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Scheda_Convenzionato.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("id"));
        assertEquals(a.nomi_provincie, opened.getStringArrayListExtra("nomi_provincie"));
        assertEquals(a.id_provincie, opened.getStringArrayListExtra("id_provincie"));
    }

    @Test
    public void pushesForNewsAndOffersOpenTheirDetail() throws Exception
    {
        String from = c.getString(R.string.gcm_defaultSenderId); // sent to this device's token
        // A news push opens Notizie_Dettagli with the pushed id and type "3".
        Intent news = shadowOf(tap(push(from, "title", "Notizia", "message", "Leggi", "type", "news", "id", "2"))).getNextStartedActivity();
        assertEquals(Notizie_Dettagli.class.getName(), news.getComponent().getClassName());
        assertEquals("2", news.getStringExtra("id"));
        assertEquals("3", news.getStringExtra("type"));
        // Two more pushes in a row; only the later offer is tapped, and it must carry type "2" and
        // id 4.
        push("/topics/novita", "title", "Notizia", "message", "Leggi", "type", "news", "id", "3");
        Notification offer = push("/topics/promozioni", "title", "Offerta", "message", "Sconto", "type", "offer", "id", "4");
        Intent opened = shadowOf(tap(offer)).getNextStartedActivity(); // the later push replaced the earlier one
        assertEquals("4", opened.getStringExtra("id"));
        assertEquals("2", opened.getStringExtra("type"));
    }

    @Test
    public void aPointsPushOpensThePointsPage() throws Exception
    {
        app.storeLogin("mrossi", "mario123");
        // With a login stored, a points push must open the profile pages on page 1.
        Menu_Activity a = tap(push("/topics/novita", "title", "Punti", "message", "Hai ricevuto 80 punti", "type", "points"));
        waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Profilo_Container_Fragment, 10000);
        ViewPager pages = a.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.container);
        assertEquals(1, pages.getCurrentItem());
    }
}
