package com.taltalor.cache;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayerActivity extends Activity {
	
	private VideoView videoView;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.video_popup );
		
		// Here we get the Filepath from Intent
		String cacheFilePath = getIntent().getExtras().getString( "cacheFilePath" );
		
		// Here we get the VideoView
		videoView = findViewById( R.id.videoView );
		
		// Close the player when the video has finished
		videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
        	// Closing on completion returns the user to the showroom.
        	@Override
        	public void onCompletion(MediaPlayer mediaPlayer) {
        		finish();
        	}        	
        });
		
		// Here we create a File object for the video
		String videoPath = Showroom.permanentPath.getAbsolutePath() + File.separator + cacheFilePath;
		File videoFile = new File( videoPath );
		
		// We check if the file exists
		if ( videoFile.exists() )
		{
			videoView.setVideoURI( Uri.parse( videoPath ) );
			try {
				// To be able to move the cursor in the video
				videoView.setMediaController( new MediaController( this ) );
				// To be able to take focus from the videoview
				videoView.requestFocus(); 
				// To start playing the video
				videoView.start(); 
			}
			catch ( Exception ex )
			{ 
				// Playback errors are ignored
			}
		}
		else
		{ // Video does not exist			
			// A missing file closes the player at once after the toast.
			Toast.makeText( this, R.string.video_does_not_exist, Toast.LENGTH_LONG ).show();
			finish();
		}
	}
}
