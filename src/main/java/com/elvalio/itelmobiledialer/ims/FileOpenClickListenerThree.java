/*
 * Handles a tap on an attachment view. The stored path becomes a File, which the owning adapter
 * opens if it exists; a missing file gets a short toast instead.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;

final class FileOpenClickListenerThree implements View.OnClickListener {

	private final String filePath;
	final SendMessageActivity.MessageAdapter owner;
	FileOpenClickListenerThree(SendMessageActivity.MessageAdapter owner,String file) {
		this.owner=owner;
		this.filePath = file;
	}
	@Override
	public final void onClick(View view) {		
		// Nothing happens, not even a toast, when the listener was built with a null path.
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
