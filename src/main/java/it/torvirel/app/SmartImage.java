/*
 * Contract for a source that can produce a Bitmap from a given Context.
 */
package it.torvirel.app;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
       public Bitmap getBitmap(Context context);
}
