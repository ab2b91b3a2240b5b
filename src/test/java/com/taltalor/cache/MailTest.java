package com.taltalor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltalor.cache.services.MailSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xwalk.core.XWalkView;

@RunWith( RobolectricTestRunner.class )
public class MailTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private XWalkView page;
	private JavaScriptInterface android;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the activity is built, so the folders and the mail queue start empty
		// for each test.
		Host.reset();
		ShowroomActivity activity = Robolectric.buildActivity( ShowroomActivity.class ).setup().get();
		Host.runUntilIdle();
		page = ( XWalkView ) activity.findViewById( R.id.xWalkView );
		// The same object the page reaches as Android, so the calls below act as the page's calls.
		android = ( JavaScriptInterface ) page.getJavascriptInterface( "Android" );
	}

	@Test
	public void mailFromPageIsSentAndLeavesQueue() throws Exception {
		android.sendMail( "visitor@example.com", "Brochure", "Thank you\nfor visiting" );
		Host.runUntilIdle();
		// A sent mail leaves the queue, and the page gets no callback, so the last script stays
		// null.
		assertTrue( MailSender.emailList.isEmpty() );
		assertNull( page.getLastScript() );
	}

	@Test
	public void mailToBadAddressCallsPageBackAndStaysQueued() throws Exception {
		android.sendMail( "visitor at example", "Brochure", "Hi" );
		Host.runUntilIdle();
		// Undelivered mail is not dropped: the page is told of the error and the mail stays
		// queued.
		assertEquals( "javascript:emailEventCallBack('error')", page.getLastScript() );
		assertEquals( 1, MailSender.emailList.size() );
	}

	/**
	 * Does what the system does on a network change: sets the active network and broadcasts
	 * CONNECTIVITY_ACTION with it as an extra, then runs until any service this starts is done.
	 */
	private void connectivityChange( ConnectivityManager connectivity, NetworkInfo.State state ) throws Exception {
		NetworkInfo network = ShadowNetworkInfo.newInstance( null, ConnectivityManager.TYPE_WIFI, 0, true, state );
		shadowOf( connectivity ).setActiveNetworkInfo( network );
		app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ).putExtra( ConnectivityManager.EXTRA_NETWORK_INFO, network ) );
		Host.runUntilIdle();
	}

	@Test
	public void offlineMailIsKeptAcrossRestartAndSentWhenNetworkReturns() throws Exception {
		ConnectivityManager connectivity = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		// A null active network makes Showroom.isNetworkAvailable return false.
		shadowOf( connectivity ).setActiveNetworkInfo( null );
		android.sendMail( "visitor@example.com", "Brochure", "Hi" );
		Host.runUntilIdle();
		assertEquals( "javascript:emailEventCallBack('error_offline')", page.getLastScript() );

		// A new process reads the unsent mail back
		Host.restart();
		// restart empties the queue before onCreate runs again, so this one mail can only have
		// come from the saved file.
		assertEquals( 1, MailSender.emailList.size() );
		assertEquals( "visitor@example.com", MailSender.emailList.get( 0 ).getTo() );

		connectivityChange( connectivity, NetworkInfo.State.DISCONNECTED );
		// A broadcast reporting DISCONNECTED leaves the mail queued; only the CONNECTED one below
		// empties it.
		assertEquals( 1, MailSender.emailList.size() );
		connectivityChange( connectivity, NetworkInfo.State.CONNECTED );
		assertTrue( MailSender.emailList.isEmpty() );
	}
}
