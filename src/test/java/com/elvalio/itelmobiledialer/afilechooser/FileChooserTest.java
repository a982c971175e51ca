/*
 * Tests the FileChooserUtils path helpers and FileChooserActivity browsing under Robolectric.
 * Media answers content queries, so a content Uri's path can be read without a real media store.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	/**
	 * Answers any query with one row whose single column is a path built from the Uri's last
	 * segment, so .../media/7 gives /sdcard/DCIM/7.jpg.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The row holds one value, so the query's projection must have exactly one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pathsOfFileAndMediaUris() {
		// Registered under the authority "media", which is the authority of the content Uri used
		// below.
		Robolectric.setupContentProvider(Media.class, "media");
		assertEquals("/sdcard/DCIM/7.jpg", FileChooserUtils.getPath(RuntimeEnvironment.getApplication(), Uri.parse("content://media/external/images/media/7")));
		// The file Uri's escaped space comes back decoded, and no context is needed for a file
		// Uri.
		assertEquals("/tmp/a b.txt", FileChooserUtils.getPath(null, Uri.fromFile(new File("/tmp/a b.txt"))));
		assertNull(FileChooserUtils.getPath(null, null));
		assertTrue(FileChooserUtils.isLocal("/tmp/a.txt"));
		assertFalse(FileChooserUtils.isLocal("https://host/a.txt"));
	}

	@Test
	public void directoriesOpenAndAFileIsReturned() throws Exception {
		// Creates Download/note.txt under the external storage directory so that the chooser lists
		// it.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		File file = new File(dir, "note.txt");
		file.createNewFile();
		Activity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		ListView list = ((FileChooserActivity) activity).getListView();
		int position = 0;
		// Directories are listed with a trailing slash; if none matches, reading past the end of
		// the list fails the test with an exception.
		while (!"Download/".equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, 0);
		// Inside the directory, ".." comes first and the files follow.
		assertEquals("..", list.getItemAtPosition(0));
		assertEquals("note.txt", list.getItemAtPosition(1));
		// Clicking a file finishes the activity with RESULT_OK and that file's Uri.
		list.performItemClick(null, 1, 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());

		activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		// A fresh chooser left with back returns RESULT_CANCELED.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
