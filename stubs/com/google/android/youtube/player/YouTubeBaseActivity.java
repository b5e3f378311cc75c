// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity of the YouTube Android Player
// API (served by no registry): the Activity base class that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
