package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 15: settings (version, province and city) and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest
{
    AppDriver app;
    Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception { app = new AppDriver(); }

    @After
    public void tearDown() { app.stop(); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Taps a drawer row and returns the screen it shows. */
    static View drawer(Menu_Activity a, int row)
    {
        a.mDrawerList.performItemClick(null, row, row);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return f.getView();
    }

    static AlertDialog dialog(String title)
    {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) d;
    }

    static void choose(AlertDialog d, String item)
    {
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (item.equals(list.getItemAtPosition(i))) { list.performItemClick(null, i, i); return; }
        StringBuilder b = new StringBuilder(); for (int i = 0; i < list.getCount(); i++) b.append(list.getItemAtPosition(i)).append(","); throw new AssertionError(item + " not in the list " + b);
    }

    @Test
    public void settingsShowTheVersionAndKeepTheChosenProvinceAndCityForHome()
    {
        Menu_Activity a = app.startHome();
        View s = drawer(a, 7);
        assertEquals("Versione App: 1.0", text(s, R.id.version_app));
        assertEquals("Tutte le provincie", text(s, R.id.province));
        assertEquals("Tutti i comuni", text(s, R.id.city));

        s.findViewById(R.id.linear_where).performClick();
        choose(dialog("Scegli la provincia:"), "Milano");
        choose(dialog("Scegli la citt\u00e0:"), "Milano");
        assertEquals("Provincia di Milano", text(s, R.id.province));
        assertEquals("Comune di Milano", text(s, R.id.city));
        assertEquals("15", Menu_Activity.getPref("prov_id", c));
        assertEquals("1501", Menu_Activity.getPref("cit_id", c));

        View home = drawer(a, 1);
        RecyclerView films = home.findViewById(R.id.recyclerFilms);
        waitUntil(() -> ((RecyclerView) films.getChildAt(0).findViewById(R.id.recycler_view_list)).getAdapter().getItemCount() == 1, 10000);
    }
}
