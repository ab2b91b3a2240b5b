package com.taltalor.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

/**
 * Starts the app as Android does, with the stand-in servers from stubs/, and prints what a user
 * sees after the start and after each tap in -Dtaps (comma separated):
 * - a button's id from the layouts, or a button's text (the system dialogs' buttons have no ids)
 * - back
 * - Android.method(argument;argument): a call that the page makes, such as Android.openInBrowser(www.example.com)
 * - offline, online: the network goes away or comes back
 * - restart: the app is closed and started again
 *
 * mvn -q test -Dtest=Launcher -Dtaps=agreebutton
 */
@RunWith( RobolectricTestRunner.class )
public class Launcher {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private int toasts = 0;
	private String progress;

	@Test
	public void start() throws Exception {
		Host.startServers( new File( "stubs/content" ) );
		launch();
		show( "start" );
		for ( String tap : System.getProperty( "taps", "" ).split( "," ) ) {
			if ( !tap.isEmpty() ) {
				tap( tap.trim() );
				Host.runUntilIdle( this::showProgress );
				show( tap );
			}
		}
	}

	private void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
		Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
		activity = Robolectric.buildActivity( type, intent ).setup().get();
		Host.runUntilIdle( this::showProgress );
	}

	private void tap( String tap ) throws Exception {
		ConnectivityManager connectivity = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		if ( tap.equals( "back" ) ) {
			activity.onBackPressed();
		}
		else if ( tap.equals( "offline" ) ) {
			shadowOf( connectivity ).setActiveNetworkInfo( null );
		}
		else if ( tap.equals( "online" ) ) {
			NetworkInfo network = ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED );
			shadowOf( connectivity ).setActiveNetworkInfo( network );
			app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ).putExtra( ConnectivityManager.EXTRA_NETWORK_INFO, network ) );
		}
		else if ( tap.equals( "restart" ) ) {
			activity.finish();
			Host.restart();
			launch();
		}
		else if ( tap.startsWith( "Android." ) ) {
			String name = tap.substring( "Android.".length(), tap.indexOf( '(' ) );
			String[] arguments = tap.substring( tap.indexOf( '(' ) + 1, tap.lastIndexOf( ')' ) ).split( ";", -1 );
			if ( arguments.length == 1 && arguments[ 0 ].isEmpty() ) {
				arguments = new String[ 0 ];
			}
			Object page = ( ( XWalkView ) activity.findViewById( R.id.xWalkView ) ).getJavascriptInterface( "Android" );
			for ( Method method : page.getClass().getMethods() ) {
				if ( method.getName().equals( name ) && method.getParameterCount() == arguments.length ) {
					method.invoke( page, ( Object[] ) arguments );
				}
			}
		}
		else {
			Host.button( tap ).performClick();
		}
	}

	// The progress dialog's message and progress, as they change
	private void showProgress() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ( dialog instanceof ProgressDialog && dialog.isShowing() ) {
			ProgressDialog progressDialog = ( ProgressDialog ) dialog;
			String shown = "progress: " + shadowOf( progressDialog ).getMessage() + " " + progressDialog.getProgress() + "/" + progressDialog.getMax();
			if ( !shown.equals( progress ) ) {
				System.out.println( shown );
			}
			progress = shown;
		}
	}

	private void show( String step ) throws Exception {
		System.out.println( "== " + step );
		System.out.print( Host.dialogs() );
		showToast( "toast: " );
		Intent started;
		while ( ( started = shadowOf( app ).getNextStartedActivity() ) != null ) {
			if ( Intent.ACTION_VIEW.equals( started.getAction() ) ) {
				System.out.println( "browser opens: " + started.getData() );
			}
			else {
				play( started );
			}
		}
		XWalkView page = ( XWalkView ) activity.findViewById( R.id.xWalkView );
		System.out.println( "page: " + ( activity.isFinishing() ? "closed" : page.getUrl() != null ? page.getUrl() : "blank" )
				+ ( page.getLastScript() != null ? ", last script " + page.getLastScript() : "" ) );
	}

	// A toast shown since the last look
	private void showToast( String label ) {
		if ( ShadowToast.shownToastCount() > toasts ) {
			toasts = ShadowToast.shownToastCount();
			System.out.println( label + ShadowToast.getTextOfLatestToast() );
		}
	}

	// The video player: the device plays the video to its end, which has no decoder here
	private void play( Intent intent ) throws Exception {
		Activity player = Robolectric.buildActivity( VideoPlayerActivity.class, intent ).setup().get();
		showToast( "video player: " );
		if ( !player.isFinishing() ) {
			VideoView video = ( VideoView ) player.findViewById( R.id.videoView );
			System.out.println( "video player: playing " + shadowOf( video ).getVideoURIString() + " full screen" );
			shadowOf( video ).getOnCompletionListener().onCompletion( null );
		}
		System.out.println( "video player: " + ( player.isFinishing() ? "closed" : "open" ) );
	}
}
