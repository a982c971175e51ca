/*
 * Opens an attachment on tap. The path becomes a File, and the adapter opens it when it exists;
 * otherwise a short toast reports that the file does not exist.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;

final class FileOpenClickListenerFour implements View.OnClickListener {

	private final String filePath;
	final SendMessageActivity.MessageAdapter owner;
	FileOpenClickListenerFour(SendMessageActivity.MessageAdapter owner,String file) {
		this.owner=owner;
		this.filePath = file;
	}
	@Override
	public final void onClick(View view) {		
		// A null path makes the tap a no-op, with no toast shown.
		if(this.filePath!=null){
			File fileToOpen = new File(this.filePath);
			if (fileToOpen.exists())
			{			
				owner.openFile(fileToOpen);
			}else{
				Toast.makeText(owner.activity.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
