package com.taltalor.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.taltalor.cache.services.EmbeddedHttpService;
import com.taltalor.cache.services.MailSender;
import com.taltalor.cache.services.UpdateService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkViewInternal;

public class ShowroomActivity extends Activity {
	
	private XWalkView xWalkView;
	private ProgressDialog progressDialog;
	private volatile boolean backPressed = false;
	private BroadcastReceiver receiver;
	private Timer longTimer;
	private Handler updateHandler;
	private UpdateDialog updateDialog;
	private boolean pageLoaded = false;
	private Calendar lastActivityPaused = null;
	private int updateDialogToShowOnResume = 0;
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate( savedInstanceState );
    	    	
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
    	setContentView( R.layout.main );
    	
    	Log.d( ShowroomActivity.class.getSimpleName(), "SD card state" + Environment.getExternalStorageState() );
    	Log.d( ShowroomActivity.class.getSimpleName(), "SD card directory" + Environment.getExternalStorageDirectory() );
    	
    	xWalkView = findViewById( R.id.xWalkView );
    	xWalkView.addJavascriptInterface( new JavaScriptInterface( this ), "Android" );
    	xWalkView.setResourceClient( new ShowRoomXWalkResourceClient( xWalkView ) );
    	// Do not use the cache
    	xWalkView.getSettings().setCacheMode( XWalkSettings.LOAD_NO_CACHE );
		
		// Create the broadcast receiver
		receiver = new ShowRoomBroadcastListener();
		
		// Bound to the main looper so messages from UpdateService arrive through the Messenger on
		// the UI thread, where dialogs may be touched.
		updateHandler = new Handler( Looper.getMainLooper() ) {
	    	@Override
	    	public void handleMessage( Message msg ) {
	    		super.handleMessage( msg );
	    		ShowroomActivity.this.handleMessage( msg );
	    	}
	    };
	    
	    // The update service starts only after the terms are agreed. Without a usable cache and
	    // backup, an update is forced rather than just checked.
	    if ( !Showroom.getTOSagreed() ) 
	    {
	    	// Show TOS dialog, update service should be started after acceptance
	    	showTOSDialog();
	    }
	    else 
	    {
	    	if ( Showroom.cacheOk() && Showroom.getBackupDone() )
	    	{
	    		// Check for update
	    		startUpdateService( true );
	    	}
	    	else 
	    	{
	    		// Show update dialog
	    		showUpdateDialog( UpdateDialog.UPDATE_REQUIRED );
	    	}
	    }
	    
	    // When the server is up it broadcasts INTENT_LOCAL_SERVER_UP, which loads the local page
	    // if the cache is ok. A service that is still running queues this start and broadcasts
	    // again for this activity; a server that already runs keeps the port and serves.
	    startEmbeddedServer();
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig ) 
    {
        super.onConfigurationChanged( newConfig );
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	if ( xWalkView != null ) {
			xWalkView.pauseTimers();
			xWalkView.onHide();
		}
    	
    	if ( receiver != null ) {
    		unregisterReceiver( receiver );
    	}
    	
    	lastActivityPaused = Calendar.getInstance();
    	// Only a dialog that fails to show after this pause is retried on the next resume.
    	updateDialogToShowOnResume = 0;
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	if ( xWalkView != null ) 
    	{
    		xWalkView.resumeTimers();
    		xWalkView.onShow();
    	}
    	// The receiver is registered here and unregistered in onPause, so registrations stay
    	// paired. One unregisterReceiver call removes all three filters.
    	if ( receiver != null ) 
    	{
    		IntentFilter emailEventFilter = new IntentFilter( Showroom.INTENT_EMAIL_EVENT );
    		IntentFilter localServerUp = new IntentFilter( Showroom.INTENT_LOCAL_SERVER_UP );
    		IntentFilter checkUpdateFilter = new IntentFilter( Showroom.INTENT_CHECK_UPDATE );
    		registerReceiver( receiver, emailEventFilter );
    		registerReceiver( receiver, localServerUp );
    		registerReceiver( receiver, checkUpdateFilter );
    	}
    	
    	if ( lastActivityPaused != null && Showroom.cacheOk() && Showroom.getBackupDone() )
    	{
    		long now = Calendar.getInstance().getTimeInMillis();
    		long difference = now - lastActivityPaused.getTimeInMillis();
    		
    		// toMinutes truncates, so 30 min 59 s counts as 30 and does not trigger. At least 31
    		// whole minutes away are needed.
    		if ( TimeUnit.MILLISECONDS.toMinutes( difference ) > 30 )
    		{
    			// Check update
    			startUpdateService( true );
    		}
    	}
    	
    	// 0 means no dialog is pending. Update dialog types start at 1.
    	if ( updateDialogToShowOnResume > 0 )
    	{
    		showUpdateDialog( updateDialogToShowOnResume );
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	if ( xWalkView != null ) {
			xWalkView.onDestroy();
		}
    }
    
    @Override
	public void onBackPressed()
	{
    	// A second press within 3 seconds closes the activity. The timer clears the flag on its
    	// own thread.
    	if ( backPressed )
    	{
    		finish();
    	}
    	else 
    	{
    		Toast.makeText( this, R.string.press_one_more_time_to_exit, Toast.LENGTH_LONG ).show();
    		backPressed = true;
    		longTimer = new Timer();
    		longTimer.schedule( 
    			new TimerTask()
				{					
					@Override
					public void run()
					{
						longTimer.cancel();
						longTimer = null;
						backPressed = false;
					}
				} , 3 * 1000 ); // 3 seconds to press again
    	}
	}
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	if ( xWalkView != null ) {
    		xWalkView.onActivityResult( requestCode, resultCode, data );
    	}
    }
    
    @Override
    protected void onNewIntent( Intent intent ) {
    	if ( xWalkView != null ) {
    		xWalkView.onNewIntent( intent );
    	}
    }
    
    // Starts the embedded Http server
    private void startEmbeddedServer() {
    	Intent intent = new Intent( this, EmbeddedHttpService.class );
    	startService( intent );
    }
    
    // Starts the update service
    public void startUpdateService( boolean checkUpdateOnly ) {
    	// Only one update service runs at a time, so a call while it is running does nothing and
    	// shows no progress dialog.
    	if ( !Showroom.serviceIsRunning( UpdateService.class.getName() ) )
    	{
	    	Intent intent = new Intent( this, UpdateService.class );
	    	
	    	Messenger messenger = new Messenger( updateHandler );
	    	intent.putExtra( "messenger", messenger );
	    	
	    	if ( checkUpdateOnly ) {
				// Check for update only
				intent.putExtra( "checkUpdateOnly", true );
			}
	    	else 
	    	{
	    		// Posted so the progress dialog is built on the main looper whatever thread calls
	    		// this.
	    		updateHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						showProgressDialog();					
					}
				} );
	    	}
			startService( intent );
    	}
    }
    
    // Opens link in Browser
    public void openInBrowser( String url ) {
    	try {
    		// Default to http when the url has no http or https scheme
    		if ( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) ) {
    			url = "http://" + url;
    		}
	    	Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
    		startActivity( browserIntent );
    	}
    	catch ( Exception ex ) {
    		ex.printStackTrace();
    	}
    }
    
    // Displays the TOS Dialog
    private void showTOSDialog()
    {
    	try {
			DialogFragment tosDialog = new TOSDialog( this );
			tosDialog.show( getFragmentManager() , "tosDialog");
    	}
    	catch ( Exception ex )
    	{
    		ex.printStackTrace();
    	}
    }
    
    // Shows update dialog
    public void showUpdateDialog ( int type )
    {
    	try {
    		// Only one update dialog is kept, and the previous one is closed before a new one
    		// replaces it.
    		if ( updateDialog != null ) {
    			updateDialog.dismiss();
    		}
    		updateDialog = new UpdateDialog( this );
    		updateDialog.dialogType = type;
    		updateDialog.show( getFragmentManager() , "updateDialog" );
    	}
    	catch ( Exception ex )
    	{
    		// Showing a fragment can throw once instance state is saved. The type is kept and
    		// onResume shows it again.
    		ex.printStackTrace();
    		// Show this on activity resume instead
    		updateDialogToShowOnResume = type;
    	}
    }
    
    // Callback from update dialog
    public void onUpdateSelected( int updateDialogType ) {
		// Start the update service
		startUpdateService( false );
    }
    
    // Displays dialog when downloading a file has failed
    private void showFailedDownloadDialog( String failed )
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder( this );

    	alert.setCancelable( false );
    	alert.setTitle( R.string.failed_to_update );
    	String message = getString( R.string.try_again_failed_file ) + " " + failed;
    	alert.setMessage( message );
    	
    	alert.setPositiveButton( R.string.try_again, new DialogInterface.OnClickListener()
    	{
    		public void onClick( DialogInterface dialog, int whichButton )
    		{
    			startUpdateService( false );
    		}

    	} );
    	
    	// If cache is ok, we can cancel. On update failure, we can't do that.
		if ( Showroom.cacheOk() ) 
		{
			alert.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Cancelled.
				}
			} );
		}
    	
    	alert.show();
    }
    
    // Displays an error message when update process has failed
    private void showUpdateErrorDialog( String message )
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder( this );

    	alert.setCancelable( false );
    	alert.setTitle( R.string.failed_to_update );
    	alert.setMessage( message );

    	alert.setPositiveButton( R.string.try_again, new DialogInterface.OnClickListener()
    	{
    		public void onClick( DialogInterface dialog, int whichButton )
    		{
    			startUpdateService( false );
    		}

    	} );
    	
    	// If cache is ok, we can cancel. On update failure, we can't do that.
		if ( Showroom.cacheOk() ) 
		{
			alert.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Cancelled.
				}
			} );
		}
		
    	alert.show();
    }
    
    // Shows the progress dialog when downloading is in progress
    private void showProgressDialog()
    {
    	// The dialog is reused and reset on every show. Max stays 0 until a code 0 message sets
    	// it.
    	if ( progressDialog == null )
    	{
			progressDialog = new ProgressDialog( this );			
		}
		if ( progressDialog.isShowing() )
		{
			progressDialog.dismiss();
		}
		
		progressDialog.setProgress( 0 );
		progressDialog.setMax( 0 );
		progressDialog.setMessage( "" );
		progressDialog.setProgressNumberFormat( "%1d MB / %2d MB" );
		progressDialog.setIndeterminate( false );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		progressDialog.setCancelable( false );
		progressDialog.show();
    }
    
    // Handles the message
    private void handleMessage( Message msg )
    {
        // This is handled before the progress dialog is created, and the prompt appears only when
        // no download is showing progress.
        if ( msg.obj.toString().equals( UpdateService.UPDATE_AVAILABLE ) )
        {
        	if ( progressDialog == null || !progressDialog.isShowing() ) 
        	{        		
        		showUpdateDialog( UpdateDialog.UPDATE_AVAILABLE );
        	}
        	return;
        }
        
        // Every message below needs the progress dialog, so it is created here if a check-only run
        // never showed one.
        if ( progressDialog == null )
        {
        	showProgressDialog();            
        }
        
        if ( msg.obj.toString().equals( UpdateService.ALREADY_UP_TO_DATE ) )
        {
        	progressDialog.dismiss();
        	showUpdateDialog( UpdateDialog.UP_TO_DATE );
        	return;
        }

        // If tablet.html has never finished loading, the initial page is loaded, otherwise the
        // current page is reloaded.
        if ( msg.obj.toString().equals( UpdateService.UPDATE_DONE ) ) {
        	// Update done, we should reload
        	xWalkView.clearCache( true );
        	progressDialog.dismiss();
        	if ( !pageLoaded )
        	{
        		// Page has not been loaded, get the initial page.
        		xWalkView.load( Showroom.LOCAL_HOST, null );
        	}
        	else {
        		// Page has been loaded, so we use reload
        		xWalkView.reload( XWalkView.RELOAD_NORMAL );
        	}
        	
        	return;
        }
        else 
        { 
        	// Progress codes in msg.what: 0 sets max and unit, 1 sets progress and text, 2 sets
        	// secondary progress, 3 sets text only, 4 reports a failed download and 5 an update
        	// error. Other codes are ignored.
        	switch( msg.what )
        	{
        		case 0:
				{
					progressDialog.setMax( msg.arg1 );
					// msg.obj is the unit label. For example, "MB" gives "%1d MB / %2d MB", filled
					// with progress and max.
					progressDialog.setProgressNumberFormat( "%1d " + msg.obj.toString() + " / %2d " + msg.obj.toString() );
					break;
				}
				case 1:
				{
					progressDialog.setProgress( msg.arg1 );					
					progressDialog.setMessage( msg.obj.toString() );
					break;
				}
				case 2:
				{
					int currentProgress = progressDialog.getProgress();
					double remains = progressDialog.getMax() - currentProgress;
					double fileProgress = msg.arg1 / 100.0;
					
					// Secondary progress fills the remaining part of the bar by the percentage in
					// arg1. For example, progress 40 of max 100 leaves 60, so arg1 = 50 gives 40 +
					// 0.5 × 60 = 70.
					int status = currentProgress + ( int ) ( fileProgress * remains );
					
					progressDialog.setSecondaryProgress( status );
					
					String totalProcess = msg.obj.toString();
					// The message object may carry the total progress
					if ( !totalProcess.isEmpty() )
						progressDialog.setProgress( Integer.parseInt( totalProcess ) );
					break;
				}
				case 3:
				{
					progressDialog.setMessage( msg.obj.toString() );
					break;
				}
				case 4:
				{
					progressDialog.dismiss();
					showFailedDownloadDialog( ( String ) msg.obj );
					break;
				}
				case 5:
				{
					progressDialog.dismiss();
					showUpdateErrorDialog( ( String ) msg.obj );
					break;
				}
        	}
        }
    }
    	
	// Used when sending an email with the email service
    public void sendMail( MailMessage message )
    {
    	Intent intent = new Intent( this, MailSender.class );
    	intent.putExtra( "message", message );
    	this.startService( intent );
    }
    
    // Displays video player full screen 
    public void openVideoPlayer( String cacheFilePath )
    {
    	Intent intent = new Intent( this, VideoPlayerActivity.class );
    	intent.putExtra( "cacheFilePath", cacheFilePath );
    	startActivity( intent );
    }
    
    // Broadcast listener for this activity
    public class ShowRoomBroadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) 
        {
        	if ( intent.getAction().equals( Showroom.INTENT_LOCAL_SERVER_UP ) )
        	{
        		if ( Showroom.cacheOk() )
        		{
        			xWalkView.load( Showroom.LOCAL_HOST, null );
        		}
        	}
        	else if ( intent.getAction().equals( Showroom.INTENT_EMAIL_EVENT ) ) 
        	{
	    		String status = intent.getStringExtra( "status" );
	    		// Escape the status so it stays inside the script string literal
	    		if ( status != null ) {
	    			// Every character but an ASCII letter, digit or _ is written as its four-digit
	    			// unicode escape, so no quote, line end or percent sign that the URL decodes
	    			// reaches the script. A null status is passed as the text null.
	    			StringBuilder escaped = new StringBuilder();
	    			for ( char c : status.toCharArray() ) {
	    				escaped.append( c < 128 && ( Character.isLetterOrDigit( c ) || c == '_' ) ? String.valueOf( c ) : String.format( "\\u%04x", ( int ) c ) );
	    			}
	    			status = escaped.toString();
	    		}
	    		xWalkView.load( "javascript:emailEventCallBack('" + status + "')", null );
	    	}
	    	else if ( intent.getAction().equals( Showroom.INTENT_CHECK_UPDATE ) )
	    	{
	    		startUpdateService( true );
	    	}
        }
    }
    
    // Custom XWalkResourceClient for this Activity
    private class ShowRoomXWalkResourceClient extends XWalkResourceClient {
    	
		ShowRoomXWalkResourceClient( XWalkView view ) {
			super( view );
		}
		
		/**
		 * Posted to the main-thread handler so the dialog is shown on the UI thread.
		 */
		@Override
		public void onReceivedLoadError( XWalkView view, int errorCode, String description, String failingUrl )
		{
			// On load error, reset the last modified time and require an update
			updateHandler.post( new Runnable()
			{
			
				@Override
				public void run()
				{
					Showroom.updateLastModified( 0 );
					showUpdateDialog( UpdateDialog.UPDATE_REQUIRED );
				}
			} );
		}
		
		@Override
		public void onLoadFinished( XWalkViewInternal view, String url )
		{
			// pageLoaded decides between a fresh load and a reload after an update.
			if ( url.contains( "tablet.html" ) ) {
				pageLoaded = true;
			}
		}
    }
}
