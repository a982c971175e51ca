/*
 * Opens a message attachment when tapped. It turns the path into a File and asks the adapter to
 * open it if present; an absent file shows a short toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;

final class FileOpenClickListenerTwo implements View.OnClickListener {

	private final String filePath;
	final SendMessageActivity.MessageAdapter owner;
	FileOpenClickListenerTwo(SendMessageActivity.MessageAdapter owner,String file) {
		this.owner=owner;
		this.filePath = file;
	}
	@Override
	public final void onClick(View view) {
		
		// A null path leaves the tap without any effect or message.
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
