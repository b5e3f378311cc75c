/*
 * Plays one YouTube video whose id is read from the launching intent's "yt_id" extra. onCreate
 * stores that id and starts initializing the player view, with this activity as the listener. On
 * success the video is loaded unless the player was restored, and the activity closes when
 * playback ends or fails. A recoverable initialization failure shows the library's dialog under
 * request code 1, and onActivityResult starts initialization again for that request code.
 */
package it.torvirel.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

public class Film_VideoPlayer extends YouTubeBaseActivity implements OnInitializedListener {

	private String YOUTUBE_API_KEY = "";
	/**
	 * Stays null when the intent has no "yt_id" extra, and loadVideo then receives null.
	 */
	private String yt_id;
	private YouTubePlayerView youTubeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film_video_player);
		Intent i = getIntent();
		if(i!=null)
		{
			if(i.hasExtra("yt_id"))
			{
				yt_id = i.getStringExtra("yt_id");
			}
		}
		youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		youTubeView.initialize(YOUTUBE_API_KEY, this);
	}

	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
		// A restored player already holds its earlier state, so the video is loaded only on a
		// fresh start.
		if(!wasRestored){		
			player.loadVideo(yt_id);
		}
		player.setShowFullscreenButton(false);
		player.setPlayerStateChangeListener(new PlayerStateChangeListener() {
			
			@Override
			public void onVideoStarted() {}
			
			@Override
			public void onVideoEnded() {
				// Ending the video leaves the screen the same way the back key does.
				onBackPressed();
			}
			
			@Override
			public void onLoading() {}
			
			@Override
			public void onLoaded(String arg0) {}
			
			@Override
			public void onError(ErrorReason err) {
				Toast.makeText(getApplicationContext(), ""+err.toString(), Toast.LENGTH_SHORT).show();
		        finish();
			}
			
			@Override
			public void onAdStarted() {}
		});
	}

	@Override
	public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			// Request code 1 is what onActivityResult checks before retrying initialization.
			errorReason.getErrorDialog(this, 1).show();
		} else {
			String errorMessage = String.format(getString(R.string.player_error), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Runs for any result code, so initialization is retried however the dialog was
			// closed.
			getYouTubePlayerProvider().initialize(YOUTUBE_API_KEY, this);
		}
	}

	protected Provider getYouTubePlayerProvider() {
		return youTubeView;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
