/*
 * Runnable that produces a Bitmap from a SmartImage and posts it to an OnCompleteHandler as a
 * message, so onComplete runs on the thread of that handler's looper. The handler must be set
 * before run for the result to be delivered. cancel only suppresses delivery and does not stop
 * getBitmap.
 */
package it.torvirel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SmartImageTask implements Runnable {
           
       private boolean cancelled = false;
       private Context context;
       private SmartImage image;
       private OnCompleteHandler onCompleteHandler;
           
       public SmartImageTask(Context context, SmartImage image) {
          this.image = image;
          this.context = context;
       }
           
       @Override
       public void run() {
           
       	if (image != null) {
    			try {
    				this.complete(image.getBitmap(this.context));
    		    // The context is released only after a successful load; on an exception or
    		    // OutOfMemoryError it stays referenced and no result is posted.
    		    this.context = null;
    			}
    			catch (Exception e) {
              e.printStackTrace();
              Log.d("CATCH ERROR", "Error: "+e);
          	}
          	catch (OutOfMemoryError e) {
              e.printStackTrace();
          	}
          }
       }
           
       public void setOnCompleteHandler(OnCompleteHandler onCompleteHandler) {
          this.onCompleteHandler = onCompleteHandler;
       }

       public void cancel() {
          cancelled = true;
       }

       public void complete(Bitmap bitmap) {
          if (onCompleteHandler != null && !cancelled) {
             onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(0, bitmap));
          }
       }

       public abstract static class OnCompleteListener {
       }

       public static class OnCompleteHandler extends Handler {
              @Override
              public void handleMessage(Message message) {
                 // Subclasses override onComplete to receive the bitmap; the default does nothing.
                 onComplete((Bitmap) message.obj);
              }
                
              public void onComplete(Bitmap bitmap) {}
       }    
}
