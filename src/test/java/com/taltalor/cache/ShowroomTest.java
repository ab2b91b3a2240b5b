/*
 * Tests Showroom's cache helpers against the folders in target/test-storage: the two conditions of
 * cacheOk, copyLatestChanges on first and later usage, and backup. setUp leaves an old cache
 * holding tablet.html and old/old.html, and downloads holding a new tablet.html and css/new.css,
 * so each test can tell old files from new ones by their contents.
 */
package com.taltalor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class ShowroomTest {

	@Before
	public void setUp() throws Exception {
		// Reset deletes the storage, so it comes before the files are written.
		Host.reset();
		Host.write( new File( Showroom.permanentPath, "tablet.html" ), "old" );
		Host.write( new File( Showroom.permanentPath, "old/old.html" ), "old" );
		Host.write( new File( Showroom.temporaryPath, "tablet.html" ), "new" );
		Host.write( new File( Showroom.temporaryPath, "css/new.css" ), "new" );
	}

	@Test
	public void cacheIsOkWithLastModifiedAndStartPage() throws Exception {
		// The start page is there, but the last-modified time is still 0, so cacheOk is false.
		assertFalse( Showroom.cacheOk() );
		Showroom.updateLastModified( 5 );
		assertTrue( Showroom.cacheOk() );
		new File( Showroom.permanentPath, "tablet.html" ).delete();
		assertFalse( Showroom.cacheOk() );
	}

	@Test
	public void firstUsageReplacesCacheWhole() throws Exception {
		assertTrue( Showroom.copyLatestChanges( true ) );
		assertEquals( "new", Host.read( new File( Showroom.permanentPath, "tablet.html" ) ) );
		assertEquals( "new", Host.read( new File( Showroom.permanentPath, "css/new.css" ) ) );
		// The first usage clears the cache, so the old folder the download lacks is gone.
		assertFalse( new File( Showroom.permanentPath, "old" ).exists() );
		assertEquals( 0, Showroom.temporaryPath.list().length );
	}

	@Test
	public void laterChangesAreLaidOverCache() throws Exception {
		assertTrue( Showroom.copyLatestChanges( false ) );
		assertEquals( "new", Host.read( new File( Showroom.permanentPath, "tablet.html" ) ) );
		assertEquals( "new", Host.read( new File( Showroom.permanentPath, "css/new.css" ) ) );
		// A later usage keeps cached files the download lacks.
		assertEquals( "old", Host.read( new File( Showroom.permanentPath, "old/old.html" ) ) );
		assertEquals( 0, Showroom.temporaryPath.list().length );

		// Without the temporary folder, list throws and copyLatestChanges returns false.
		Host.delete( Showroom.temporaryPath );
		assertFalse( Showroom.copyLatestChanges( false ) );
	}

	@Test
	public void backupReplacesOlderBackup() throws Exception {
		// A file only in the old backup must disappear, because backup clears the folder before
		// copying.
		Host.write( new File( Showroom.backupPath, "stale.html" ), "stale" );
		assertTrue( Showroom.backup() );
		assertTrue( Showroom.getBackupDone() );
		assertEquals( "old", Host.read( new File( Showroom.backupPath, "old/old.html" ) ) );
		assertEquals( "old", Host.read( new File( Showroom.backupPath, "tablet.html" ) ) );
		assertFalse( new File( Showroom.backupPath, "stale.html" ).exists() );
	}
}
