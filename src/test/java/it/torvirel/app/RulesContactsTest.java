/*
 * Opens the rules and contacts screens from the home drawer and checks what they show and what
 * their taps start: a phone call with its permission request, WhatsApp through the store or a
 * chat, and email through a chooser. start() builds the AppDriver and the home activity before
 * each test, and fromDrawer turns a drawer click into a built activity. tap() clicks matching text
 * anywhere in a view tree, message() reads the latest dialog's text, and ProfileTest.confirm
 * answers that dialog. AddressBook is registered as the contacts provider so the WhatsApp test can
 * check the rows the screen inserts.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static it.torvirel.app.ProfileTest.confirm;
import static it.torvirel.app.ProfileTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Rules and contacts, opened from the drawer of the started app. */
@RunWith(RobolectricTestRunner.class)
public class RulesContactsTest
{
    private AppDriver app;
    private Menu_Activity a;

    @Before
    public void start() throws Exception
    {
        // Every test starts on the home screen, because fromDrawer clicks that activity's drawer
        // list.
        app = new AppDriver();
        a = app.startHome();
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /** Taps a drawer row and builds the activity it starts. */
    private <T extends Activity> T fromDrawer(int row, Class<T> screen)
    {
        // The row index is passed as both position and id; the click only records the intent,
        // which is checked for the expected screen and then built to resumed.
        a.mDrawerList.performItemClick(null, row, row);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private Contatti openContacts()
    {
        Contatti c = fromDrawer(5, Contatti.class);
        // The contacts arrive asynchronously; the wait is for the email label, the last section
        // the screen lists.
        waitUntil(() -> texts(c.findViewById(R.id.lay_contatti)).contains("Email:"), 10000);
        return c;
    }

    private static void tap(View root, String text)
    {
        // Every TextView whose text equals the given text exactly is clicked, not only the first,
        // because sibling subtrees are still searched after a match; only the children of a match
        // are skipped.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            tap(((ViewGroup) root).getChildAt(i), text);
    }

    private static String message()
    {
        // Reads the standard message view of whichever dialog was shown most recently.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rulesShowOneTabPerSection()
    {
        // Drawer row 6 opens the rules.
        Regolamento r = fromDrawer(6, Regolamento.class);
        TabLayout tabs = r.findViewById(R.id.tabs);
        // The tabs are built from sections that load asynchronously, one tab per section.
        waitUntil(() -> tabs.getTabCount() == 3, 10000);
        assertEquals("Regolamento card", tabs.getTabAt(0).getText());
        assertEquals("Ristorazione", tabs.getTabAt(1).getText());
        assertEquals("Raccolta punti", tabs.getTabAt(2).getText());
        assertEquals("Uso della card\nLa card è personale.\nVa mostrata alla cassa prima del pagamento.\n"
                + "Validità\nLa card vale dodici mesi dalla data di attivazione.\n", texts(page(r, 0)));
        // A section with no texts is an empty page.
        tabs.getTabAt(2).select();
        // Gives the selected page time to create its view before it is read.
        AppDriver.idleFor(200);
        assertEquals(0, ((ViewGroup) page(r, 2).findViewById(R.id.lay_reg)).getChildCount());
    }

    private static View page(Regolamento r, int n)
    {
        // Pages are found by the "page" argument each fragment carries, not by their place in the
        // manager's list; if no page has that number, an AssertionError is thrown.
        for (Fragment f : r.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("page") == n)
                return f.getView();
        throw new AssertionError("no page " + n);
    }

    @Test
    public void contactsShowTheCentre()
    {
        // Drawer row 5 opens the contacts.
        Contatti c = openContacts();
        assertEquals("Indirizzo:\nVia Nazionale 100 - Roma\nTelefono:\n06 5550000\n+39 333 5550000\n"
                + "Apertura:\nLunedì-Venerdì 9:00-18:00\nSabato 9:00-13:00\nEmail:\ninfo@card.example\n",
                texts(c.findViewById(R.id.lay_contatti)));
        // The logo loads separately from the texts, so it is waited for on its own.
        waitUntil(() -> ((ImageView) c.findViewById(R.id.img_logo)).getDrawable() != null, 10000);
    }

    @Test
    public void whatsAppShowsWithoutPhones() throws Exception
    {
        // Stops the normal server and serves the same data with the first centre's phone list
        // emptied; the WhatsApp number must still be listed.
        app.server.stop();
        app.serveChanged(data -> data.getAsJsonObject("dcg_info").getAsJsonArray("centers").get(0).getAsJsonObject().add("phones", new JsonArray()));
        Contatti c = openContacts();
        // The changed server is stopped once the screen has loaded its data.
        app.changed.stop();
        assertTrue(texts(c.findViewById(R.id.lay_contatti)).contains("\n+39 333 5550000\n"));
    }

    @Test
    public void phoneCallAsksThePermissionThenCalls()
    {
        // The device is given telephony so the call path can run.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Contatti c = openContacts();
        tap(c.findViewById(R.id.lay_contatti), "06 5550000");
        assertEquals("Sei sicuro di voler effettuare la telefonata verso il numero: 06 5550000?", message());
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Without the permission, confirming requests CALL_PHONE instead of placing the call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(c.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Cleared so that the next started intent read here is the call itself.
        shadowOf(c).clearNextStartedActivities();
        tap(c.findViewById(R.id.lay_contatti), "06 5550000");
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:06 5550000", call.getDataString());
    }

    @Test
    public void refusedCallPermissionOffersTheAppSettings()
    {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Contatti c = openContacts();
        tap(c.findViewById(R.id.lay_contatti), "06 5550000");
        confirm(DialogInterface.BUTTON_POSITIVE);
        shadowOf(c).clearNextStartedActivities();
        // Delivers a denial directly through the permission-result callback with request code 103;
        // the screen answers with a dialog whose positive button opens this app's settings page.
        c.onRequestPermissionsResult(103, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Per continuare è necessario garantire all'app l'autorizzazione per Chiamate", message());
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(c).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:it.torvirel.app", settings.getDataString());
    }

    /** The address book as far as Contatti uses it: number look-ups and inserted rows. */
    public static class AddressBook extends ContentProvider
    {
        /**
         * Static and shared, so the test clears it before use; each insert appends a row and uses
         * the new size as the row id, so the first insert returns id 1.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // A row matches when the URI's last path segment equals its stored phone number; each
            // match adds a row of nulls in the requested columns, so callers learn only how many
            // rows matched.
            MatrixCursor found = new MatrixCursor(projection);
            for (ContentValues row : rows)
                if (uri.getLastPathSegment().equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    found.addRow(new Object[projection.length]);
            return found;
        }
        @Override public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void whatsAppOpensTheStoreOrTheChatAddingTheCentre()
    {
        AddressBook.rows.clear();
        // Registers AddressBook under the contacts authority and grants the contacts permissions,
        // so the screen can look numbers up and add the centre.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Contatti c = openContacts();
        tap(c.findViewById(R.id.lay_contatti), "+39 333 5550000");
        assertEquals("Vuoi contattarci tramite l'applicazione Whatsapp?", message());
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Without WhatsApp installed, confirming opens its store page and a message says the app
        // is missing.
        assertEquals("market://details?id=com.whatsapp", shadowOf(c).getNextStartedActivity().getDataString());
        assertTrue(texts(c.getWindow().getDecorView()).contains("L'applicazione Whatsapp non è installata sul dispositivo"));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once the package is installed, the same tap opens a chat with that package, and the
        // screen adds the centre to the address book with its name and landline.
        shadowOf(c.getPackageManager()).installPackage(whatsApp);
        tap(c.findViewById(R.id.lay_contatti), "+39 333 5550000");
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent chat = shadowOf(c).getNextStartedActivity();
        assertEquals("smsto:+39 333 5550000", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(AddressBook.rows.toString().contains("data1=Acme Rewards"));
        assertTrue(AddressBook.rows.toString().contains("data1=06 5550000"));
    }

    @Test
    public void emailOpensTheMailChooser()
    {
        Contatti c = openContacts();
        tap(c.findViewById(R.id.lay_contatti), "info@card.example");
        assertEquals("Sei sicuro di voler inviare una email a info@card.example", message());
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent; its data holds the address, and its subject names the
        // app and the address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@card.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Contatti App Acme Rewards - info@card.example", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void offlineContactsAndRulesShowTheNoConnectionDialog()
    {
        // With no active network, each screen shows the connection dialog as soon as it opens.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Contatti c = fromDrawer(5, Contatti.class);
        assertEquals(a.getString(R.string.messaggio_connessione), message());
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The positive button returns to the home screen and finishes contacts; the negative
        // button only finishes the rules screen.
        assertEquals(Menu_Activity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.isFinishing());

        Regolamento r = fromDrawer(6, Regolamento.class);
        assertEquals(a.getString(R.string.messaggio_connessione), message());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(r.isFinishing());
    }
}
