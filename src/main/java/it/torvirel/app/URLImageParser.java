package it.torvirel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Html.ImageGetter for HTML shown in a TextView: each image is loaded from its URL in the
 * background (through SmartImageTask) and the TextView is redrawn once it has arrived.
 */
public class URLImageParser implements Html.ImageGetter
{
    private final TextView container;
    private final Context context;

    public URLImageParser(TextView container, Context context)
    {
        this.container = container;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source)
    {
        final UrlDrawable drawable = new UrlDrawable();
        SmartImageTask task = new SmartImageTask(context, new SmartImageView.WebImage(source));
        task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap == null) return;
                drawable.image = new BitmapDrawable(context.getResources(), bitmap);
                drawable.image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                container.setText(container.getText());
            }
        });
        new Thread(task).start();
        return drawable;
    }

    /** Placeholder that draws the loaded image once there is one. */
    static class UrlDrawable extends BitmapDrawable
    {
        Drawable image;

        @Override
        public void draw(android.graphics.Canvas canvas)
        {
            if (image != null) image.draw(canvas);
        }
    }
}
