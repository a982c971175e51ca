/*
 * Opens a message attachment when its view is tapped. The stored path becomes a File; if the file
 * exists, the adapter opens it, and if not, a short toast says the file is missing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;

final class FileOpenClickListener implements View.OnClickListener {

	private final String filePath;
	final SendMessageActivity.MessageAdapter owner;
	FileOpenClickListener(SendMessageActivity.MessageAdapter owner,String file) {
		this.owner=owner;
		this.filePath = file;
	}
	@Override
	public final void onClick(View view) {
		
		// With a null path a tap does nothing at all, not even the toast.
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
