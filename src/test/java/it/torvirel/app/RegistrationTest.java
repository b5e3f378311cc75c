/*
 * Robolectric tests of registration, its terms page and credentials recovery, all reached from the
 * home's login dialog. login opens that dialog, and open taps one of its buttons and builds the
 * activity the tap started. Screens answer through dialogs: result waits for a showing dialog with
 * a visible message that is not a progress dialog, and close taps its negative button. setUp
 * starts the home once per test, so every helper uses that same activity.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Registration, its terms, and credentials recovery. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    AppDriver app;
    Menu_Activity a;

    @Before
    public void setUp() throws Exception { app = new AppDriver(); a = app.startHome(); }

    @After
    public void tearDown() { app.stop(); }

    /** Opens the login dialog from the home's "Accedi" banner and taps one of its buttons. */
    Dialog login(int button)
    {
        a.fragment_menu.getView().findViewById(R.id.button_accedi).performClick();
        Dialog d = a.loginDialog;
        // A button id of 0 only opens the dialog, leaving the test to type into it.
        if (button != 0) d.findViewById(button).performClick();
        return d;
    }

    /** The screen a tap on the login dialog's button opens. */
    <T extends Activity> T open(int button, Class<T> screen)
    {
        login(button);
        // Builds the target activity from the intent that the tap recorded on the home activity.
        return Robolectric.buildActivity(screen, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static void type(Activity s, int id, String text) { ((TextView) s.findViewById(id)).setText(text); }

    /** Picks a date in the date picker that a tap on the date field opens. */
    static void pickDate(Activity s, int year, int month, int day)
    {
        s.findViewById(R.id.editDate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 2000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 5 is June, and the field then reads
        // "07-06-1992".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the picker is gone so the date field holds the chosen date.
        waitUntil(() -> !picker.isShowing(), 2000);
    }

    /** The dialog in which the screen shows the server's answer. */
    static Dialog result()
    {
        // A progress dialog can be the latest dialog while the request runs, so it is excluded;
        // the message must also exist and be visible.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message).getVisibility() == View.VISIBLE
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the result dialog's "Chiudi". */
    static void close(Dialog d)
    {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        // The result can be a support or a framework AlertDialog, so both are handled; the wait
        // ends once the dialog is dismissed.
        waitUntil(() -> !d.isShowing(), 2000);
    }

    static String message(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    Registrazione fillRegistration(String email)
    {
        // Opens the form from the login dialog's register button and fills every field with valid
        // values except the email, which the caller gives.
        Registrazione r = open(R.id.buttonregister, Registrazione.class);
        assertEquals("Registrazione", r.getTitle().toString());
        type(r, R.id.editNome, "Anna");
        type(r, R.id.editCognome, "Neri");
        pickDate(r, 1992, 5, 7);
        assertEquals("07-06-1992", ((TextView) r.findViewById(R.id.editDate)).getText().toString());
        type(r, R.id.editCard, "DC200001");
        type(r, R.id.editEmail, email);
        type(r, R.id.editUsername, "aneri");
        type(r, R.id.editPassword, "anna123");
        return r;
    }

    @Test
    public void aRegisteredUserCanThenLogIn()
    {
        Registrazione r = fillRegistration("anna.neri@example.it");
        // button1 sends the form.
        r.findViewById(R.id.button1).performClick();
        AlertDialog d = (AlertDialog) result();
        assertEquals("Il tuo account \u00e8 stato creato. Ora puoi accedere con anna.neri@example.it.", message(d));
        close(d);
        // Closing the success dialog finishes the registration screen.
        assertTrue(r.isFinishing());

        Dialog l = login(0);
        ((TextView) l.findViewById(R.id.editemail)).setText("aneri");
        ((TextView) l.findViewById(R.id.editpass)).setText("anna123");
        l.findViewById(R.id.buttonlogin).performClick();
        waitUntil(() -> ShadowToast.showedToast("Login effettuato con successo"), 10000);
        // A login with the new account sets CARD to the card number entered at registration.
        assertEquals("DC200001", a.CARD);
    }

    @Test
    public void anEmptyOrInvalidFieldGetsTheServersMessage()
    {
        // An email with no "@" is refused with the server's message, shown under the title
        // "Errore".
        Registrazione r = fillRegistration("anna.neri.example.it");
        r.findViewById(R.id.button1).performClick();
        AlertDialog d = (AlertDialog) result();
        assertEquals("Errore", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("L'indirizzo email non \u00e8 valido.", message(d));
        close(d);
        // After an error the form stays open so it can be corrected and sent again.
        assertFalse(r.isFinishing());

        type(r, R.id.editNome, " ");
        r.findViewById(R.id.button1).performClick();
        // Waits for the new message itself, since the earlier dialog could still be the latest
        // one.
        waitUntil(() -> "Il campo nome \u00e8 obbligatorio.".equals(message(result())), 10000);
    }

    @Test
    public void theTermsComeFromTheServer()
    {
        Registrazione r = open(R.id.buttonregister, Registrazione.class);
        r.findViewById(R.id.terminiCondizioni).performClick();
        Registrazione_Privacy p = Robolectric.buildActivity(Registrazione_Privacy.class, shadowOf(r).getNextStartedActivity()).setup().get();
        assertEquals("Termini e Condizioni", p.getTitle().toString());
        LinearLayout terms = p.findViewById(R.id.lay_reg);
        // The terms arrive from the server, so the test waits for four sections.
        waitUntil(() -> terms.getChildCount() == 4, 10000);
        // Each section is a LinearLayout whose first child is its text.
        assertEquals("Titolare del trattamento", ((TextView) ((LinearLayout) terms.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("I dati servono a gestire la card, i punti e le comunicazioni richieste.",
                ((TextView) ((LinearLayout) terms.getChildAt(3)).getChildAt(0)).getText().toString());
    }

    @Test
    public void recoveryShowsTheUsernameOfTheCard()
    {
        Recupero_Dati r = open(R.id.buttonremember, Recupero_Dati.class);
        assertEquals("Recupero Dati", r.getTitle().toString());
        type(r, R.id.editCard, "DC100001");
        pickDate(r, 1985, 3, 12);
        r.findViewById(R.id.button1).performClick();
        Dialog d = result();
        assertEquals("Il tuo username \u00e8 mrossi. A breve riceverai una email con i tuoi dati di accesso all'indirizzo mario.rossi@example.it.", message(d));
        close(d);
        assertTrue(r.isFinishing());
    }

    @Test
    public void leavingRecoveryBeforeTheAnswerShowsNoDialog()
    {
        Recupero_Dati r = open(R.id.buttonremember, Recupero_Dati.class);
        type(r, R.id.editCard, "DC100001");
        pickDate(r, 1985, 3, 12);
        List<Runnable> held = new ArrayList<>();
        // Holds each AsyncTask's background work in a list instead of running it, so the answer
        // can arrive after the user has left.
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the answer comes after the user has left
        r.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        // Restores the normal executor before the held work runs.
        ShadowPausedAsyncTask.reset();
        r.onBackPressed();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The progress dialog is still the latest, so no result dialog was shown for the screen
        // that was left.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void anUnknownCardIsRefused()
    {
        Recupero_Dati r = open(R.id.buttonremember, Recupero_Dati.class);
        type(r, R.id.editCard, "DC999999");
        pickDate(r, 1985, 3, 12);
        r.findViewById(R.id.button1).performClick();
        Dialog d = result();
        assertEquals("Nessun possessore trovato con questa card e questa data di nascita.", message(d));
        // This screen's result is a framework AlertDialog, so its title is read through that
        // shadow.
        assertEquals("Errore", shadowOf((android.app.AlertDialog) d).getTitle().toString());
        close(d);
        assertFalse(r.isFinishing());
    }
}
