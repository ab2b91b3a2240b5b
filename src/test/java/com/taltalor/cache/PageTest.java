/*
 * Robolectric tests of what the page and the user reach through ShowroomActivity once a finished
 * update is cached. They cover the start page served by the embedded server, loading again while
 * the server service already runs, an update demanded after a failed load, the video player,
 * browser links, the update button and pressing back to exit. setUp builds the state of a later
 * start before the activity is created, and each test then acts through the activity, the page's
 * JavaScriptInterface or real HTTP on port 8080.
 */
package com.taltalor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.taltalor.cache.services.EmbeddedHttpService;
import com.taltalor.cache.services.UpdateService;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

@RunWith( RobolectricTestRunner.class )
public class PageTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ShowroomActivity activity;
	private XWalkView page;
	private JavaScriptInterface android;

	// A later start: terms agreed, a finished update in the cache and its backup
	@Before
	public void setUp() throws Exception {
		// Reset comes first because it deletes the storage the following steps fill.
		Host.reset();
		Showroom.setTOSagreed();
		Host.write( new File( Showroom.permanentPath, "tablet.html" ), "<html>Cached</html>" );
		// 1 is the smallest value that makes Showroom.cacheOk true together with the start page
		// written above.
		Showroom.updateLastModified( 1 );
		// Runs after the start page and time are stored, so the backup holds the cache and
		// getBackupDone is true when the activity starts.
		Showroom.backup();
		activity = Robolectric.buildActivity( ShowroomActivity.class ).setup().get();
		Host.runUntilIdle();
		page = ( XWalkView ) activity.findViewById( R.id.xWalkView );
		android = ( JavaScriptInterface ) page.getJavascriptInterface( "Android" );
	}

	@Test
	public void startPageIsServedFromCacheAndLoaded() throws Exception {
		assertEquals( Showroom.LOCAL_HOST, page.getUrl() );
		assertEquals( "", Host.dialogs() );
		// A real HTTP request to the embedded server; the \A delimiter reads the whole response as
		// one token.
		try ( Scanner served = new Scanner( new URL( Showroom.LOCAL_HOST ).openStream(), "UTF-8" ) ) {
			assertEquals( "<html>Cached</html>", served.useDelimiter( "\\A" ).next() );
		}
	}

	@Test
	public void pageIsLoadedWhenCreatedAgainWhileServerServiceRuns() throws Exception {
		// Fakes a running EmbeddedHttpService, so Showroom.serviceIsRunning reports it; a second
		// activity must still load the page.
		ActivityManager.RunningServiceInfo server = new ActivityManager.RunningServiceInfo();
		server.service = new ComponentName( app, EmbeddedHttpService.class );
		shadowOf( ( ActivityManager ) app.getSystemService( Context.ACTIVITY_SERVICE ) ).setServices( Collections.singletonList( server ) );
		activity = Robolectric.buildActivity( ShowroomActivity.class ).setup().get();
		Host.runUntilIdle();
		assertEquals( Showroom.LOCAL_HOST, ( ( XWalkView ) activity.findViewById( R.id.xWalkView ) ).getUrl() );
	}

	@Test
	public void pageThatFailsToLoadRequiresUpdate() throws Exception {
		// A failed load is expected to reset the last-modified time to 0, which makes cacheOk
		// false, and to show the update-required dialog.
		page.load( "http://localhost:8080/missing.html", null );
		Host.runUntilIdle();
		assertEquals( 0, Showroom.getLastModified() );
		assertTrue( Host.dialogs().contains( app.getString( R.string.update_required ) ) );
	}

	private Activity playVideo( String cacheFilePath ) {
		android.openVideoPlayer( cacheFilePath );
		// Robolectric records the started activity instead of launching it, so the player is built
		// from the recorded intent.
		Intent intent = shadowOf( app ).getNextStartedActivity();
		return Robolectric.buildActivity( VideoPlayerActivity.class, intent ).setup().get();
	}

	@Test
	public void videoFromPagePlaysCachedFileAndClosesAtItsEnd() throws Exception {
		File video = new File( Showroom.permanentPath, "videos/intro.mp4" );
		Host.write( video, "video" );
		Activity player = playVideo( "videos/intro.mp4" );
		VideoView videoView = ( VideoView ) player.findViewById( R.id.videoView );
		// The page's relative path is resolved against permanentPath.
		assertEquals( video.getAbsolutePath(), shadowOf( videoView ).getVideoURIString() );
		assertFalse( player.isFinishing() );
		// Calls the completion listener as the end of playback would.
		shadowOf( videoView ).getOnCompletionListener().onCompletion( null );
		assertTrue( player.isFinishing() );

		// A path with no cached file shows a toast, and the player finishes at once.
		player = playVideo( "videos/none.mp4" );
		assertEquals( app.getString( R.string.video_does_not_exist ), ShadowToast.getTextOfLatestToast() );
		assertTrue( player.isFinishing() );
	}

	@Test
	public void linkFromPageOpensInBrowserWithScheme() {
		android.openInBrowser( "www.example.com" );
		assertEquals( "http://www.example.com", shadowOf( app ).getNextStartedActivity().getDataString() );
		android.openInBrowser( "https://example.com/a" );
		assertEquals( "https://example.com/a", shadowOf( app ).getNextStartedActivity().getDataString() );
	}

	@Test
	public void updateButtonOnPageStartsFullUpdateWithProgress() throws Exception {
		// The page's calls arrive on the web runtime's thread
		Thread call = new Thread( android::startUpdateService );
		call.start();
		// join waits for the call to return before the main looper runs, so whatever it handed to
		// the main thread is queued by then.
		call.join();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing() );
		// The service is only recorded, not run, since runUntilIdle is not called; a false
		// checkUpdateOnly extra means a full update.
		Intent update = shadowOf( app ).getNextStartedService();
		assertEquals( UpdateService.class.getName(), update.getComponent().getClassName() );
		assertFalse( update.getBooleanExtra( "checkUpdateOnly", false ) );
	}

	@Test
	public void backTwiceClosesTheApp() {
		activity.onBackPressed();
		// The first press only shows the toast and leaves the activity open.
		assertEquals( app.getString( R.string.press_one_more_time_to_exit ), ShadowToast.getTextOfLatestToast() );
		assertFalse( activity.isFinishing() );
		activity.onBackPressed();
		assertTrue( activity.isFinishing() );
	}
}
