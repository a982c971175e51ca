/*
 * Lets the user pick a presence state, edit a status note and change the profile picture. The
 * state and note are kept in the "MobileDialer" preferences under presence_status and
 * presence_note. postStatus commits both and sends a local "changestatus" broadcast. To change the
 * picture, pickProfileImage opens a chooser that offers the camera apps and a gallery picker under
 * request code 100; onActivityResult resolves the chosen file and passes it to AvatarLoader for
 * upload. A local "uploadComplete" broadcast then calls refresh; its receiver is registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.MediaFileUtils;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PresenceStatusFragment extends Fragment implements OnClickListener{
	private TextView currentStateText;
	private ViewGroup rootView = null;  
	private LinearLayout statusLayout;
	/**
	 * Holds one of "available", "busy", "away" or "closed", the same strings that are stored in
	 * preferences; selectStatus sets it.
	 */
	private String status = "";
    private CheckedTextView availableCheck;
    private CheckedTextView busyCheck;
    private CheckedTextView awayCheck;
    private CheckedTextView offlineCheck;
    /**
     * Remembers which view is checked, so that tapping it again does not toggle it off.
     */
    private CheckedTextView selectedCheck = null;
    private String username;
    private String password;
    private String note = "";
    private String imagePath;
    TextView statusText;
    private SharedPreferences prefs;
    private ImageView ownerImage;
    private BroadcastReceiver uploadReceiver;
	/**
	 * The temporary file that a camera app writes into; it is set by pickProfileImage and read or
	 * deleted in onActivityResult.
	 */
	Uri imageUri;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.ims_status_change_new_layout, null);
		prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		
		statusText = (TextView)rootView.findViewById(R.id.ims_status_textview);

		currentStateText = (TextView)rootView.findViewById(R.id.ims_status_current_state);
		status = prefs.getString("presence_status", "available");
		//set checklistener
		availableCheck = (CheckedTextView)rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView)rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView)rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView)rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);
		//set check according to last selection
		if(status.equals("available")){
			selectStatus(R.id.ims_status_available_chek);
		} else if(status.equals("busy")){
			selectStatus(R.id.ims_status_busy_chek);
		} else if(status.equals("away")){
			selectStatus(R.id.ims_status_away_chek);
		} else if(status.equals("closed")){
			selectStatus(R.id.ims_status_offline_chek);
		} 
		
		statusLayout = (LinearLayout)rootView.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		// The note is passed through EmoticonUtils so that emoticon shortcuts are shown as images.
		CharSequence emoText = EmoticonUtils.getEmoticonText(getActivity(), prefs.getString("presence_note", ""));
		statusText.setText(emoText);
		
		//Load profile picture
		ownerImage = (ImageView)rootView.findViewById(R.id.ownerImage);
		refresh();
		
		//Avatar upload stuff
		ImageView uploadImageView = (ImageView)rootView.findViewById(R.id.upload_image);
		// With no upload URL configured, the upload icon is hidden, so it cannot be tapped.
		if(SIPProvider.getConfig().profilePictureBaseUrl.isEmpty()){
			uploadImageView.setVisibility(View.GONE);
		}
		uploadImageView.setOnClickListener(new ProfileImageClickListener(this));
		
		//Registering receiver for avatar upload complete
		IntentFilter imageFilter = new IntentFilter("uploadComplete");
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, imageFilter);
		
		return rootView;
	}
	
	@Override
	public final void onDestroyView() {
		// Unregistering here pairs with the registration in onCreateView, so a view that is being
		// recreated never holds two receivers.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
		super.onDestroyView();
	}
	
	
	
	// Shows the own picture (also after an upload, and when the host's pager moves)
	void refresh() {
		File file = AvatarLoader.getProfileImageFile(getActivity(), null);
		String path = file.getAbsolutePath();		
		Bitmap bm = AvatarLoader.decodeBitmap(path, ownerImage.getHeight(), ownerImage.getWidth());
		if(bm != null){
			ownerImage.setImageBitmap(bm);
		}else{
			Uri uri = ContactLookup.getOwnerPhotoUri(getActivity());
			if(uri != null)
				ownerImage.setImageURI(uri);
			else
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
	}

	/**
	 * Reads the note from the visible text and commits note and status synchronously before the
	 * broadcast, so anything that reacts to it can read the new values.
	 */
	public final void postStatus() {
		note = statusText.getText().toString();
		
		prefs.edit()
			.putString("presence_note", note)
			.putString("presence_status", status)
			.commit();
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("changestatus", new String[]{});	
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		CharSequence emoText = EmoticonUtils.getEmoticonText(getActivity(), note);
		// setTextKeepState keeps the current cursor and selection while the emoticon rendering
		// replaces the plain text.
		statusText.setTextKeepState(emoText);
		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public final void onClick(View v) {
		
		// Tapping the note row opens the edit dialog; a tap on any of the four state boxes selects
		// that state and posts it at once.
		if(v.getId() == R.id.ims_status_layout){
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			
			
			alert.setTitle(R.string.set_status);
			
			final EditText input = new EditText(getActivity());
			
			input.setText(statusText.getText().toString());
			
			// FilterLength to limit length to 500 characters
			int maxLength = 500;
			InputFilter[] FilterArray = new InputFilter[1];
		    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		    input.setFilters(FilterArray);
			
		    // Put caret to the end of the last word
			int position = input.getText().toString().length();
			input.setSelection(position);
			
			alert.setView(input);
	
			// StatusOkListener receives the EditText so it can read the edited note when OK is
			// pressed.
			alert.setPositiveButton(R.string.ok_button, new StatusOkListener(this, input));
	
			alert.setNegativeButton(R.string.cancel, new StatusCancelListener(this));
			
			alert.create().show();
		} else{
			selectStatus(v.getId());
			postStatus();
		}
		 
	}
	
	/**
	 * Maps a box id to its status string and presence icon; an unknown id returns before any state
	 * changes.
	 */
	private void selectStatus(int id){
		CheckedTextView[] allTextView = new CheckedTextView[]{availableCheck, busyCheck, awayCheck, offlineCheck};
		CheckedTextView check = null;
		int icon = 0;
		switch(id){
			case R.id.ims_status_available_chek:
				check = availableCheck;
				status = "available";
				icon = android.R.drawable.presence_online;
				break;
			case R.id.ims_status_away_chek:
				check = awayCheck;
				status = "away";
				icon = android.R.drawable.presence_away;
				break;
			case R.id.ims_status_busy_chek:
				check = busyCheck;
				status = "busy";
				icon = android.R.drawable.presence_busy;
				break;
			case R.id.ims_status_offline_chek:
				check = offlineCheck;
				status = "closed";
				icon = android.R.drawable.presence_offline;
				break;
			default:
				return;
		}
		
		// Unchecks every other box, skipping the chosen one both by identity and by id.
		for(int i = 0; i < 4; ++i){
			if(allTextView[i] == check)
				continue;
			if(check.getId() == allTextView[i].getId())
				continue;
			if(allTextView[i].isChecked())
				allTextView[i].toggle();
		}
		// Toggling only on a change keeps a repeated tap checked: the first tap on busy checks it,
		// and a second tap finds selectedCheck already busy and leaves it alone.
		if(selectedCheck != check){
			check.toggle();
			selectedCheck = check;
		}
		currentStateText.setText(check.getText().toString());
		// The presence icon is drawn to the right of the current-state label.
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
	}

	@Override
	public final void onPause() {
		super.onPause();
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that may still be open from editing the note.
        inputManager.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 matches the request sent by pickProfileImage.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				
				Log.d("Jdoe", "On activity result");
				
				Uri tempImageUri;
		    	boolean isCamera = true;
		    	
		    	// A null result is treated as the camera, since a camera writing to EXTRA_OUTPUT
		    	// may return no intent. A result with no action is treated as the gallery;
		    	// otherwise the action is compared with ACTION_IMAGE_CAPTURE.
		    	if(data == null) isCamera = true;
		    	else{
		    		final String action = data.getAction();
		    		if (action == null) isCamera = false;
		    		else isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
		    	}
		    	if (isCamera) {
		        	tempImageUri = imageUri;
		        	
		        } else {
		            // The gallery returns a content URI, so the empty temp file made for the
		            // camera is deleted.
		            tempImageUri = data == null ? null : data.getData();
		            // The selected data is NOT a path, thereof delete the temporary file
		    		String filePath = FileChooserUtils.getPath(getActivity(), imageUri);
		    		deleteFile(filePath);
		        }
		    	
		    	Log.d("Jdoe", "Image uri "+ tempImageUri);
		    	
	            if (tempImageUri != null) {
	            	
	            	 imagePath = FileChooserUtils.getPath(getActivity(), tempImageUri);
	            	 
	            	 File file = imagePath == null ? null : new File(imagePath);
	            	 
	            	 // If the path cannot be resolved or the file is missing, the user gets a
	            	 // toast and nothing is uploaded.
	            	 if(file == null || !file.exists()) {
	            		 Toast.makeText(getActivity(), R.string.selected_file_path_could_not_be_resolved, Toast.LENGTH_SHORT).show();
	            		 return;
	            	 }
	            	 //invoke avatar loader to upload the selected image
	            	 new AvatarLoader(getActivity()).uploadImage(SIPProvider.getConfig().profilePictureBaseUrl.toString(), ownerImage, username, password, imagePath);
	            	
	        	} else
	                Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
		    } else if (resultCode == Activity.RESULT_CANCELED) {
		    	 Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
		    	 // On cancel, the temp file created for the camera is removed as well.
		    	 final String filePath = FileChooserUtils.getPath(getActivity(), imageUri);
		         deleteFile(filePath);
		     }
		}
	}
	
	private static boolean deleteFile(final String path) {
		// A null path counts as nothing deleted and returns false.
		if (path == null) return false;
        final File file = new File(path);
        return file.delete();
    }

	// Offers the camera apps and a gallery picker for a new profile picture
	static void pickProfileImage(PresenceStatusFragment fragment) {
		// If the image file cannot be created, the error is only logged and imageUri keeps its
		// previous value.
		try {
			fragment.imageUri = Uri.fromFile(MediaFileUtils.createImageFile());
		} catch (IOException e) {
			Log.e("Jdoe", "Expetion creating Image File " + e);
			e.printStackTrace();
		}
		List<Intent> cameraIntents = new ArrayList<>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each camera activity gets its own explicit intent carrying EXTRA_OUTPUT, so the
		// full-size image is written to imageUri.
		for (ResolveInfo info : fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			cameraIntents.add(intent);
		}
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// EXTRA_INITIAL_INTENTS puts the camera entries in the chooser next to the gallery picker.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		fragment.startActivityForResult(chooserIntent, 100);
	}
}
