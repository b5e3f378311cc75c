/*
 * Drives the app through AppDriver up to its home screen under Robolectric, waits for the second
 * banner and its images, prints the text of each shown TextView, then draws the window into
 * target/home.png. The try/finally stops the driver even when the wait, the drawing or the file
 * write fails.
 */
package it.torvirel.app;

import static it.torvirel.app.AppDriver.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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
 * target/home.png. (Run on demand; StartTest checks the start.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    /**
     * Walks the view tree depth first. isShown() is false when the view or any ancestor is hidden,
     * so hidden and empty texts are skipped.
     */
    static void printTexts(View v)
    {
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void start() throws Exception
    {
        AppDriver app = new AppDriver();
        try {
            Menu_Activity a = app.startHome();
            View home = a.fragment_menu.getView();
            waitUntil(() -> home.findViewById(R.id.layout_banner2).getVisibility() == View.VISIBLE, 10000);
            AppDriver.idleFor(1500); // the images arrive
            View screen = a.getWindow().getDecorView();
            printTexts(screen);
            // The screen of the class's qualifiers is 360 × 640 dp at xhdpi (2 px per dp), so the
            // decor view gives a 720 × 1280 bitmap. It holds real pixels because the class uses
            // Robolectric's native graphics mode.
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
