/*
 * Holds the app-wide state in static fields: three folders under the app's external files
 * directory, flags and the last-modified time in shared preferences, and unsent mail in a file in
 * internal storage. onCreate must run before any static helper, because the folder fields are set
 * there and settings, system services and the files directory are reached through the stored
 * instance. An update lands in temporaryPath, copyLatestChanges moves it into permanentPath, and
 * backup copies permanentPath into backupPath. cacheOk tells whether permanentPath holds a
 * finished update. MailSender's queue is filled from the saved file at creation and written back
 * by saveEmails.
 */
package com.taltalor.cache;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltalor.cache.services.MailSender;
import com.taltalor.cache.services.UpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Showroom extends Application {

	public static final String INTENT_EMAIL_EVENT = "com.taltalor.cache.EMAIL_EVENT";
	public static final String INTENT_LOCAL_SERVER_UP = "com.taltalor.cache.LOCAL_SERVER_UP";
	public static final String INTENT_CHECK_UPDATE = "com.taltalor.cache.CHECK_UPDATE";
	// The start page on the embedded server
	public static final String LOCAL_HOST = "http://localhost:8080/tablet.html";

	// The cache that the embedded server serves, where UpdateService downloads to, and the backup
	public static File permanentPath;
	public static File temporaryPath;
	public static File backupPath;

	/**
	 * Keys in the shared preferences, except UNSENT_EMAILS, which is a file name in the internal
	 * files directory.
	 */
	private static final String TOS_AGREED = "tos-agreed";
	private static final String BACKUP_DONE = "backup-done";
	private static final String UNSENT_EMAILS = "unsent-emails";

	/**
	 * Set in onCreate; called before that, settings(), isNetworkAvailable, serviceIsRunning and
	 * emailsFile throw NullPointerException.
	 */
	private static Showroom instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		
		// The three folders sit side by side under this one directory.
		File storage = getExternalFilesDir( null );
		permanentPath = new File( storage, "cache" );
		temporaryPath = new File( storage, "temporary" );
		backupPath = new File( storage, "backup" );
		initDirectories();
		
		// Mail left unsent by the last run waits for the network again
		MailSender.emailList.addAll( loadEmails() );
	}

	/**
	 * mkdirs also makes missing parents; its result is ignored, so folders that already exist are
	 * kept as they are.
	 */
	public static void initDirectories()
	{
		permanentPath.mkdirs();
		temporaryPath.mkdirs();
		backupPath.mkdirs();
	}

	/**
	 * Every flag and the last-modified time live in the one preferences file named by
	 * UpdateService.SETTINGS, under UpdateService's LAST_UPDATED key for the time.
	 */
	private static SharedPreferences settings()
	{
		return instance.getSharedPreferences( UpdateService.SETTINGS, Context.MODE_PRIVATE );
	}

	public static boolean getTOSagreed()
	{
		return settings().getBoolean( TOS_AGREED, false );
	}

	public static void setTOSagreed()
	{
		// commit writes synchronously, so the flag is stored when the call returns.
		settings().edit().putBoolean( TOS_AGREED, true ).commit();
	}

	public static boolean getBackupDone()
	{
		return settings().getBoolean( BACKUP_DONE, false );
	}

	public static long getLastModified()
	{
		// 0 means no update has finished; cacheOk needs a value above 0.
		return settings().getLong( UpdateService.LAST_UPDATED, 0 );
	}

	public static void updateLastModified( long lastModified )
	{
		settings().edit().putLong( UpdateService.LAST_UPDATED, lastModified ).commit();
	}

	// A finished update leaves a last-modified time and the start page in the cache
	public static boolean cacheOk()
	{
		// Both must hold: with last-modified 5 and tablet.html present it is true; with 0, or with
		// tablet.html deleted, it is false.
		return getLastModified() > 0 && new File( permanentPath, "tablet.html" ).isFile();
	}

	public static boolean isNetworkAvailable()
	{
		ConnectivityManager manager = ( ConnectivityManager ) instance.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, as does a network that is not
		// connected.
		return network != null && network.isConnected();
	}

	public static boolean serviceIsRunning( String className )
	{
		ActivityManager manager = ( ActivityManager ) instance.getSystemService( Context.ACTIVITY_SERVICE );
		// Integer.MAX_VALUE asks for every running service; the match is on the full class name,
		// and the first match returns true.
		for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) )
		{
			if ( service.service.getClassName().equals( className ) )
			{
				return true;
			}
		}
		return false;
	}

	// Moves the downloaded files into the cache. On first usage they replace the cache whole.
	public static boolean copyLatestChanges( boolean firstUsage )
	{
		try {
			// The first usage empties the cache first, so files the download lacks are gone; later
			// usages keep them and overwrite only files with the same names.
			if ( firstUsage )
			{
				clear( permanentPath );
			}
			copy( temporaryPath, permanentPath );
			// Downloads are cleared only after the copy succeeded. An IOException stops at its
			// step and returns false, and steps already done stay done.
			clear( temporaryPath );
			return true;
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
			return false;
		}
	}

	// Replaces the backup with a copy of the cache
	public static boolean backup()
	{
		try {
			// The flag is set only after the copy completes.
			clear( backupPath );
			copy( permanentPath, backupPath );
			settings().edit().putBoolean( BACKUP_DONE, true ).commit();
			return true;
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
			return false;
		}
	}

	// Copies each file under from to the same place under to
	private static void copy( File from, File to ) throws IOException
	{
		// list throws when from is missing or unreadable, so the whole copy fails and
		// copyLatestChanges returns false.
		for ( File file : list( from ) )
		{
			File target = new File( to, file.getName() );
			if ( file.isDirectory() )
			{
				// The target folder must exist before its files are opened for writing.
				target.mkdirs();
				copy( file, target );
				continue;
			}
			// FileOutputStream truncates an existing target, so a file of the same name is
			// replaced.
			try ( InputStream in = new FileInputStream( file ); OutputStream out = new FileOutputStream( target ) )
			{
				byte[] buffer = new byte[ 8192 ];
				// read returns -1 at the end; a 20000-byte file is written as 8192, 8192 and 3616
				// bytes.
				for ( int read; ( read = in.read( buffer ) ) > 0; )
				{
					out.write( buffer, 0, read );
				}
			}
		}
	}

	// Deletes what a folder holds and keeps the folder
	private static void clear( File folder ) throws IOException
	{
		for ( File file : list( folder ) )
		{
			if ( file.isDirectory() )
			{
				// A folder is emptied first because File.delete fails on a folder that still holds
				// files.
				clear( file );
			}
			if ( !file.delete() )
			{
				throw new IOException( "Could not delete " + file );
			}
		}
	}

	private static File[] list( File folder ) throws IOException
	{
		// listFiles gives null for a missing folder, a plain file or a read error; the IOException
		// makes callers return false.
		File[] files = folder.listFiles();
		if ( files == null )
		{
			throw new IOException( "Could not read " + folder );
		}
		return files;
	}

	private static File emailsFile()
	{
		return new File( instance.getFilesDir(), UNSENT_EMAILS );
	}

	// Keeps MailSender's unsent mail across restarts
	public static void saveEmails( List<MailMessage> emails )
	{
		// The whole file is rewritten each time. On a write error only the stack trace is printed,
		// and the queue in memory is unchanged.
		try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( emailsFile() ) ) )
		{
			// A plain ArrayList snapshot is written whatever list type is passed, and loadEmails
			// casts it back to a List.
			out.writeObject( new ArrayList<MailMessage>( emails ) );
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
	}

	@SuppressWarnings( "unchecked" )
	private static List<MailMessage> loadEmails()
	{
		// Without the file, or when reading fails, an empty list comes back, so onCreate adds
		// nothing to the queue.
		if ( emailsFile().exists() )
		{
			try ( ObjectInputStream in = new ObjectInputStream( new FileInputStream( emailsFile() ) ) )
			{
				// The cast checks only that the object is a List; its elements are not checked.
				return ( List<MailMessage> ) in.readObject();
			}
			catch ( IOException | ClassNotFoundException ex )
			{
				ex.printStackTrace();
			}
		}
		return new ArrayList<MailMessage>();
	}
}
