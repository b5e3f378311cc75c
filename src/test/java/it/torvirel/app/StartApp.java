package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as README says (mvn -B test -Dtest=StartApp): the server stand-in, Menu_Activity
 * under Robolectric, Splash loading the home screen; prints the texts on screen and writes
 * target/home.png. It is also the test that the start reaches home showing the server's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static void printTexts(View v)
    {
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void startShowsHomeFilledFromTheServer() throws Exception
    {
        AppDriver app = new AppDriver();
        try {
            Menu_Activity a = app.startHome();
            View home = a.fragment_menu.getView();
            waitUntil(() -> home.findViewById(R.id.layout_banner2).getVisibility() == View.VISIBLE, 10000);
            assertEquals("Diamond Card", a.getTitle().toString());
            assertEquals("Ciao, accedi per un'esperienza migliore", text(home, R.id.textview_accedi));
            assertEquals("Saldi da Boutique Eleganza", text(home, R.id.textView_banner));
            ListView categories = home.findViewById(R.id.list_top_categories);
            assertEquals("Ristorazione", text(categories.getChildAt(1), R.id.name));
            ViewPager carousel = home.findViewById(R.id.pager);
            assertEquals(4, carousel.getAdapter().getCount());
            assertEquals("Pizzeria Da Gennaro", text(carousel.getChildAt(0), R.id.nome));
            RecyclerView strip = ((RecyclerView) home.findViewById(R.id.recyclerFilms)).getChildAt(0).findViewById(R.id.recycler_view_list);
            assertEquals("La grande avventura", text(strip.getChildAt(0), R.id.nome));
            assertEquals("Accedi", text(a.adapter.getView(0, null, a.mDrawerList), R.id.email));

            AppDriver.idleFor(1500); // the images arrive
            View screen = a.getWindow().getDecorView();
            printTexts(screen);
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            app.stop();
        }
    }
}
