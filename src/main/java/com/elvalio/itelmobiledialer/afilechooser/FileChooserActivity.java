/*
 * Lets the user walk external storage and pick one file. show rebuilds two lists in step for a
 * directory: files, which onListItemClick reads, and the names given to the adapter. A tapped
 * position indexes both, so a directory is shown next and a file ends the activity with its Uri.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a directory, starting at external storage: a directory opens, a file is returned with
 * RESULT_OK and its file: Uri. Back leaves with RESULT_CANCELED.
 */
public class FileChooserActivity extends ListActivity {
	/**
	 * Holds the same entries, in the same order, as the labels on screen, so a list position
	 * indexes straight into it. Entry 0 is the parent directory everywhere except at root.
	 */
	private final List<File> files = new ArrayList<File>();
	private File root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	private void show(File directory) {
		setTitle(directory.getPath());
		files.clear();
		List<String> names = new ArrayList<String>();
		// The root gets no ".." row, so browsing never climbs above external storage.
		if (!directory.equals(root)) {
			files.add(directory.getParentFile());
			names.add("..");
		}
		// listFiles returns null for a directory it cannot read, and the list then shows only
		// "..".
		File[] list = directory.listFiles();
		if (list != null) {
			// File sorts by path name, so entries are in name order.
			Arrays.sort(list);
			for (File file : list) {
				files.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
