package com.taltalor.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltalor.cache.services.MailSender;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servers.MailServer;
import servers.UpdateServer;

/**
 * Does Android's part under Robolectric: runs each service that the app starts (IntentServices, on
 * their own threads) and lets broadcasts and main-looper messages through until the app is idle.
 * Also starts the stand-in content and mail servers where the build's settings point.
 */
final class Host {

	// What the content server serves to the tests
	static final File CONTENT = new File( "target/test-content" );

	// A manifest to answer instead of the one made from the folder; while it is set, any path that
	// names a file from the folder on, .. included, is answered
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
					if ( manifest == null ) {
						return super.serve( session );
					}
					else if ( session.getUri().equals( MANIFEST ) ) {
						return newFixedLengthResponse( manifest );
					}
					else if ( new File( content, session.getUri() ).isFile() ) {
						return newFixedLengthResponse( new File( session.getUri() ).getName() );
					}
					return newFixedLengthResponse( Response.Status.NOT_FOUND, "text/plain", "" );
				}
			}.start();
			new MailServer( port( "showroom.mail.url" ), System.out ).start();
			serversStarted = true;
		}
	}

	private static int port( String property ) {
		return URI.create( System.getProperty( property ) ).getPort();
	}

	/**
	 * A test's fresh start: empty content on the content server, an empty mail queue, and the app's
	 * folders in one place for the whole test run, as the embedded server that the first test starts
	 * keeps port 8080 and its folder.
	 */
	static void reset() throws Exception {
		manifest = null;
		delete( CONTENT );
		CONTENT.mkdirs();
		startServers( CONTENT );
		emptyMailQueue();
		File storage = new File( "target/test-storage" ).getAbsoluteFile();
		delete( storage );
		Showroom.permanentPath = new File( storage, "cache" );
		Showroom.temporaryPath = new File( storage, "temporary" );
		Showroom.backupPath = new File( storage, "backup" );
		Showroom.initDirectories();
	}

	private static void emptyMailQueue() {
		MailSender.emailList = Collections.synchronizedList( new LinkedList<MailMessage>() );
	}

	// A new process: the statics start over and the application is created again
	static void restart() {
		emptyMailQueue();
		RuntimeEnvironment.getApplication().onCreate();
	}

	static void delete( File file ) throws IOException {
		if ( file.exists() ) {
			try ( Stream<java.nio.file.Path> paths = Files.walk( file.toPath() ) ) {
				paths.sorted( Comparator.reverseOrder() ).forEach( path -> path.toFile().delete() );
			}
		}
	}

	static void write( File file, String text ) throws IOException {
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
	}

	static String read( File file ) throws IOException {
		return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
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

	// The visible button with this id from the layouts, or this text, in an open dialog
	static View button( String name ) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier( name, "id", "com.taltalor.cache" );
		for ( Dialog dialog : ShadowDialog.getShownDialogs() ) {
			View button = dialog.isShowing() ? find( dialog.getWindow().getDecorView(), id, name ) : null;
			if ( button != null ) {
				return button;
			}
		}
		throw new AssertionError( "No button " + name + " is shown" );
	}

	private static View find( View view, int id, String text ) {
		if ( view.getVisibility() != View.VISIBLE ) {
			return null;
		}
		if ( ( id != 0 && view.getId() == id ) || ( view instanceof Button && ( ( Button ) view ).getText().toString().equals( text ) ) ) {
			return view;
		}
		if ( view instanceof ViewGroup ) {
			for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ ) {
				View found = find( ( ( ViewGroup ) view ).getChildAt( i ), id, text );
				if ( found != null ) {
					return found;
				}
			}
		}
		return null;
	}

	// What the open dialogs show, each on its own line
	static String dialogs() {
		StringBuilder texts = new StringBuilder();
		for ( Dialog dialog : ShadowDialog.getShownDialogs() ) {
			if ( dialog.isShowing() ) {
				texts.append( "dialog:" );
				texts( dialog.getWindow().getDecorView(), texts );
				texts.append( "\n" );
			}
		}
		return texts.toString();
	}

	// The visible texts of a view tree, a button's in brackets, a progress bar's as done/max
	private static void texts( View view, StringBuilder texts ) {
		if ( view.getVisibility() != View.VISIBLE ) {
			return;
		}
		if ( view instanceof Button ) {
			texts.append( " [" ).append( ( ( Button ) view ).getText() ).append( "]" );
		}
		else if ( view instanceof TextView && ( ( TextView ) view ).getText().length() > 0 ) {
			texts.append( "\n  " ).append( ( ( TextView ) view ).getText() );
		}
		else if ( view instanceof ProgressBar && !( ( ProgressBar ) view ).isIndeterminate() ) {
			texts.append( "\n  progress " ).append( ( ( ProgressBar ) view ).getProgress() ).append( "/" ).append( ( ( ProgressBar ) view ).getMax() );
		}
		else if ( view instanceof ViewGroup ) {
			for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ ) {
				texts( ( ( ViewGroup ) view ).getChildAt( i ), texts );
			}
		}
	}
}
