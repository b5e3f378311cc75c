package it.torvirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.StandInServer;

/**
 * Drives the app as a user starts it: the server stand-in on a free loopback port with Server.HOST
 * pointed at it, Menu_Activity built by Robolectric, and the main looper idled until a condition holds.
 * Use: {@code AppDriver app = new AppDriver(); Menu_Activity a = app.startHome(); ... app.stop();}
 */
public class AppDriver
{
    public final StandInServer server;
    StandInServer changed;
    public Menu_Activity activity;
    public org.robolectric.android.controller.ActivityController<Menu_Activity> controller;

    public AppDriver() throws Exception
    {
        server = StandInServer.start(0);
        Server.HOST = server.url();
        Server.YOUTUBE_IMG = server.url();
    }

    /** Builds Menu_Activity (Splash starts loading). */
    public Menu_Activity start()
    {
        return start(null);
    }

    /** Builds Menu_Activity from an intent, e.g. the one a tapped notification sends. */
    public Menu_Activity start(Intent intent)
    {
        controller = Robolectric.buildActivity(Menu_Activity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and waits until Splash has opened the home screen. */
    public Menu_Activity startHome()
    {
        start();
        waitUntil(() -> activity.fragment_menu != null && activity.fragment_menu.isResumed(), 20000);
        return activity;
    }

    /** Starts the app and logs in as a user does: home's "Accedi", the login dialog, its login button. */
    public Menu_Activity startLoggedIn(String username, String password)
    {
        startHome();
        activity.fragment_menu.getView().findViewById(R.id.button_accedi).performClick();
        android.app.Dialog d = activity.loginDialog;
        ((android.widget.TextView) d.findViewById(R.id.editemail)).setText(username);
        ((android.widget.TextView) d.findViewById(R.id.editpass)).setText(password);
        d.findViewById(R.id.buttonlogin).performClick();
        waitUntil(() -> !d.isShowing() && Menu_Activity.getPref("username", activity) != null, 20000);
        return activity;
    }

    /** Stores a login as the login dialog leaves it (username, password hash, name, surname, card). */
    public void storeLogin(String username, String password) throws Exception
    {
        String hash = sha256(password);
        JSONObject data = new JSONObject(Menu_Activity.download(Server.HOST + "/smartApp/json/login_new.php?username="
                + username + "&hash=" + hash)).getJSONObject("data");
        Context c = RuntimeEnvironment.getApplication();
        Menu_Activity.putPref("username", username, c);
        Menu_Activity.putPref("password", hash, c);
        Menu_Activity.putPref("name", data.getString("firstName"), c);
        Menu_Activity.putPref("surname", data.getString("lastName"), c);
        Menu_Activity.putPref("card", data.getString("cardID"), c);
    }

    public static String sha256(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The text of the TextView id under root. */
    public static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    public static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Starts the screen that the intent names, after checking that it names that screen. */
    public static <T extends android.app.Activity> T open(Class<T> type, Intent intent)
    {
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper (with short sleeps for the background tasks) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending work finish for a while (for checks that something did not happen). */
    public static void idleFor(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /** Points the app at a second stand-in that serves the data as the change leaves it; stop() ends it too. */
    public void serveChanged(Consumer<JsonObject> change) throws Exception
    {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8")).getAsJsonObject();
        change.accept(data);
        System.setProperty("standin.data", Files.write(Files.createTempFile("data", ".json"), data.toString().getBytes("UTF-8")).toString());
        changed = StandInServer.start(0);
        System.clearProperty("standin.data");
        Server.HOST = changed.url();
    }

    public void stop()
    {
        server.stop();
        if (changed != null)
            changed.stop();
    }
}
