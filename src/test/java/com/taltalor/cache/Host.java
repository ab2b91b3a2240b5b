package com.taltalor.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servers.MailServer;
import servers.UpdateServer;

/**
 * Does Android's part under Robolectric: runs each service that the app starts (IntentServices, on
 * their own threads) and lets broadcasts and main-looper messages through until the app is idle.
 * Also starts the stand-in content and mail servers where the build's settings point.
 */
final class Host {

	// A manifest to answer instead of the one made from the folder
	static volatile String manifest;

	private static final List<Service> running = new ArrayList<Service>();
	private static boolean serversStarted = false;

	private Host() {
	}

	static synchronized void startServers( File content ) throws Exception {
		if ( !serversStarted ) {
			new UpdateServer( port( "showroom.update.url" ), content ) {
				@Override
				public Response serve( IHTTPSession session ) {
					if ( manifest != null && session.getUri().equals( MANIFEST ) ) {
						return newFixedLengthResponse( manifest );
					}
					return super.serve( session );
				}
			}.start();
			new MailServer( port( "showroom.mail.url" ), System.out ).start();
			serversStarted = true;
		}
	}

	private static int port( String property ) {
		return URI.create( System.getProperty( property ) ).getPort();
	}

	static void runUntilIdle() throws Exception {
		runUntilIdle( () -> { } );
	}

	// Runs until no service is at work and the main looper has been quiet for half a second; step
	// runs after each turn of the main looper
	static void runUntilIdle( Runnable step ) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		long quietSince = System.currentTimeMillis();
		while ( System.currentTimeMillis() < deadline ) {
			shadowOf( Looper.getMainLooper() ).idle();
			step.run();
			Intent intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
			if ( intent != null ) {
				Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
				running.add( Robolectric.buildService( type, intent ).create().startCommand( 0, 1 ).get() );
			}
			running.removeIf( service -> shadowOf( service ).isStoppedBySelf() );
			if ( intent != null || !running.isEmpty() || !shadowOf( Looper.getMainLooper() ).isIdle() ) {
				quietSince = System.currentTimeMillis();
			}
			else if ( System.currentTimeMillis() - quietSince > 500 ) {
				return;
			}
			Thread.sleep( 10 );
		}
		throw new AssertionError( "The app did not become idle" );
	}
}
