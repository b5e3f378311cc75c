// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube Android
// Player API: why the YouTube service could not be bound. The stand-in plays a device that has the
// service, so initialization always succeeds and these values only serve the failure callback.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
