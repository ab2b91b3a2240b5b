/*
 * Robolectric tests that drive ShowroomActivity through the terms dialog, full and partial
 * updates, update checks and the failure dialogs, then check files, flags and dialog text. Files
 * written under Host.CONTENT are the content an update fetches, and they end up under
 * Showroom.permanentPath. When Host.manifest is set, it gives the manifest lines in the "seconds
 * path size" form. Each test starts from the state that setUp leaves after Host.reset, and asserts
 * on the dialog text from Host.dialogs, where buttons show in brackets.
 */
package com.taltalor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.taltalor.cache.services.UpdateService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

@RunWith( RobolectricTestRunner.class )
public class UpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Under 100 bytes, as most of the content is
		Host.write( new File( Host.CONTENT, "tablet.html" ), "<html>Showroom</html>" );
		Host.write( new File( Host.CONTENT, "css/showroom.css" ), "body { color: black; }" );
	}

	/**
	 * Builds, creates, starts and resumes a new activity, then lets queued work run so that any
	 * dialog it raises can be checked.
	 */
	private ShowroomActivity start() throws Exception {
		ShowroomActivity activity = Robolectric.buildActivity( ShowroomActivity.class ).setup().get();
		Host.runUntilIdle();
		return activity;
	}

	// A fresh install agreeing to the terms, which runs the first full update
	private ShowroomActivity agreed() throws Exception {
		ShowroomActivity activity = start();
		Host.button( "agreebutton" ).performClick();
		Host.runUntilIdle();
		return activity;
	}

	/**
	 * Moves the file's modification time one minute ahead. The seconds timestamp in the manifest
	 * is then later than that of the copy already cached. For example, now + 60000 ms divided by
	 * 1000 is 60 seconds later.
	 */
	private void publishNewer( String path, String text ) throws Exception {
		File file = new File( Host.CONTENT, path );
		Host.write( file, text );
		file.setLastModified( System.currentTimeMillis() + 60000 );
	}

	@Test
	public void termsLinksOpenInBrowserAndAgreeStartsFullUpdate() throws Exception {
		ShowroomActivity activity = start();
		assertTrue( Host.dialogs().contains( "[Terms of service] [Privacy policy] [Agree]" ) );

		Host.button( "tosbutton" ).performClick();
		// getNextStartedActivity takes started intents in order, so the terms link must be checked
		// before the privacy link.
		assertEquals( activity.getString( R.string.tos_link ), shadowOf( app ).getNextStartedActivity().getDataString() );
		Host.button( "paspbutton" ).performClick();
		assertEquals( activity.getString( R.string.privacy_policy_link ), shadowOf( app ).getNextStartedActivity().getDataString() );

		Host.button( "agreebutton" ).performClick();
		assertTrue( Showroom.getTOSagreed() );
		Intent update = shadowOf( app ).getNextStartedService();
		assertEquals( UpdateService.class.getName(), update.getComponent().getClassName() );
		// With the extra false, the service runs a full update rather than only checking.
		assertFalse( update.getBooleanExtra( "checkUpdateOnly", false ) );
	}

	@Test
	public void fullUpdateFillsCacheAndBackupAndLoadsPage() throws Exception {
		ShowroomActivity activity = agreed();

		assertEquals( "<html>Showroom</html>", Host.read( new File( Showroom.permanentPath, "tablet.html" ) ) );
		assertEquals( "body { color: black; }", Host.read( new File( Showroom.permanentPath, "css/showroom.css" ) ) );
		// After the update the temporary folder is left empty, so every fetched file has been
		// moved out of it.
		assertEquals( 0, Showroom.temporaryPath.list().length );
		assertTrue( Showroom.getBackupDone() );
		assertTrue( new File( Showroom.backupPath, "css/showroom.css" ).isFile() );
		assertTrue( Showroom.cacheOk() );
		assertEquals( Showroom.LOCAL_HOST, ( ( XWalkView ) activity.findViewById( R.id.xWalkView ) ).getUrl() );
		assertEquals( "", Host.dialogs() );

		// A second full update with nothing newer on the server only reports that the showroom is
		// up to date.
		activity.startUpdateService( false );
		Host.runUntilIdle();
		assertEquals( "dialog:\n  The showroom is up to date. [OK]\n", Host.dialogs() );
	}

	@Test
	public void startWithOkCacheOffersNewerFilesOnly() throws Exception {
		agreed();
		// A restart with a good cache and no newer files raises no dialog.
		start();
		assertEquals( "", Host.dialogs() );

		// The local stylesheet is changed but is not older than the server copy, so the later
		// update must leave it as "kept".
		Host.write( new File( Showroom.permanentPath, "css/showroom.css" ), "kept" );
		publishNewer( "tablet.html", "<html>New</html>" );
		start();
		assertTrue( Host.dialogs().endsWith( "[Update] [Later]\n" ) );
		Host.button( "Later" ).performClick();
		assertEquals( "", Host.dialogs() );

		// Choosing Later is not remembered, so the next start offers the update again.
		start();
		Host.button( "Update" ).performClick();
		Host.runUntilIdle();
		assertEquals( "<html>New</html>", Host.read( new File( Showroom.permanentPath, "tablet.html" ) ) );
		assertEquals( "kept", Host.read( new File( Showroom.permanentPath, "css/showroom.css" ) ) );
		assertEquals( "", Host.dialogs() );
	}

	@Test
	public void startWithoutUsableCacheRequiresUpdate() throws Exception {
		// The terms are agreed but nothing has been fetched, so the dialog offers Update with no
		// Later.
		Showroom.setTOSagreed();
		start();
		assertEquals( "dialog:\n  " + app.getString( R.string.update_required ) + " \n\n"
				+ app.getString( R.string.wifi_connection_recommended ) + " [Update]\n", Host.dialogs() );
	}

	@Test
	public void comingBackAfterMoreThan30MinutesOrCheckRequestChecksForUpdate() throws Exception {
		agreed();
		ActivityController<ShowroomActivity> controller = Robolectric.buildActivity( ShowroomActivity.class ).setup();
		Host.runUntilIdle();
		Field paused = ShowroomActivity.class.getDeclaredField( "lastActivityPaused" );
		paused.setAccessible( true );

		// The pause time is stored as a Calendar; moving it back exactly 30 minutes starts no
		// service, so only a gap longer than 30 minutes triggers a check.
		controller.pause();
		( ( Calendar ) paused.get( controller.get() ) ).add( Calendar.MINUTE, -30 );
		controller.resume();
		assertNull( shadowOf( app ).getNextStartedService() );

		controller.pause();
		( ( Calendar ) paused.get( controller.get() ) ).add( Calendar.MINUTE, -31 );
		controller.resume();
		assertTrue( shadowOf( app ).getNextStartedService().getBooleanExtra( "checkUpdateOnly", false ) );

		// The broadcast is delivered only when the main looper runs, so it is idled before the
		// started service is read.
		app.sendBroadcast( new Intent( Showroom.INTENT_CHECK_UPDATE ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( shadowOf( app ).getNextStartedService().getBooleanExtra( "checkUpdateOnly", false ) );
	}

	@Test
	public void updateErrorsOfferTryAgain() throws Exception {
		ConnectivityManager connectivity = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The original network is kept so that it can be restored after the offline failure.
		shadowOf( connectivity ).setActiveNetworkInfo( null );
		agreed();
		assertEquals( "dialog:\n  Failed to update\n  " + app.getString( R.string.please_check_your_internet ) + " [Try again]\n", Host.dialogs() );
		Host.button( "Try again" ).performClick();

		shadowOf( connectivity ).setActiveNetworkInfo( network );
		// With the network back but the content folder emptied, the retry fails to load the update
		// information instead.
		Host.delete( Host.CONTENT );
		Host.CONTENT.mkdirs();
		Host.runUntilIdle();
		assertEquals( "dialog:\n  Failed to update\n  " + app.getString( R.string.could_not_load_update_information ) + " [Try again]\n", Host.dialogs() );
	}

	@Test
	public void fileFailingTwiceOffersCancelOnlyWithOkCache() throws Exception {
		// The manifest lists a file that the content folder does not have, so the first update
		// fails on it.
		Host.manifest = "1 missing.html 10\n";
		ShowroomActivity activity = agreed();
		String failed = "dialog:\n  Failed to update\n  " + app.getString( R.string.try_again_failed_file ) + " missing.html";
		assertEquals( failed + " [Try again]\n", Host.dialogs() );
		Host.button( "Try again" ).performClick();

		// Clearing the manifest lets the retry finish from the real folder and leaves a good
		// cache. The far-future timestamp then makes missing.html newer than that cache. A failure
		// on it now offers Cancel as well as Try again.
		Host.manifest = null;
		Host.runUntilIdle();
		Host.manifest = "9999999999 missing.html 10\n";
		activity.startUpdateService( false );
		Host.runUntilIdle();
		assertEquals( failed + " [Cancel] [Try again]\n", Host.dialogs() );
	}

	@Test
	public void fileOlderThanOneDownloadedBeforeItFailedIsFetchedByTryAgain() throws Exception {
		// tablet.html, stamped 20, is fetched, and missing.html, stamped 10, fails. Try again must
		// still fetch the older file once it exists.
		Host.manifest = "20 tablet.html 10\n10 missing.html 10\n";
		agreed();
		Host.write( new File( Host.CONTENT, "missing.html" ), "found" );
		Host.button( "Try again" ).performClick();
		Host.runUntilIdle();
		assertEquals( "missing.html", Host.read( new File( Showroom.permanentPath, "missing.html" ) ) );
	}

	@Test
	public void pathOutsideTemporaryFolderIsRefused() throws Exception {
		// The manifest path climbs out of the content folder with "..". The update must refuse it
		// and write nothing beside the temporary folder.
		Host.write( new File( Host.CONTENT.getParentFile(), "outside.txt" ), "outside" );
		Host.manifest = "1 ../outside.txt 7\n";
		agreed();
		assertTrue( Host.dialogs().endsWith( " ../outside.txt [Try again]\n" ) );
		assertFalse( new File( Showroom.temporaryPath.getParentFile(), "outside.txt" ).exists() );
	}
}
