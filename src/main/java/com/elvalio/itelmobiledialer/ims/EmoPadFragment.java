/*
 * Shows the emoticon picker as a grid whose column count is fitted to the screen width.
 * onCreateView measures the display, sets the column count and binds an EmoAdapter over
 * EmoticonUtils.emoticonList. The adapter recycles cell views through EmoViewHolder and gives each
 * cell an EmoticonClickListener built from the adapter and that cell's emoticon. The host activity
 * must implement OnEmoClickListener; onAttach stores it in listener and rejects any activity that
 * does not implement it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

public final class EmoPadFragment extends Fragment{
    /**
     * Set in onAttach from the host activity, so it is null until the fragment is attached.
     */
    OnEmoClickListener listener;
	private GridView emoGrid;
	public interface OnEmoClickListener {
		public void onEmoticonClick(int index);
	}
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emo_pad, container, false);
        emoGrid = (GridView) rootView.findViewById(R.id.emo_pad_grid);
    	Display display = getActivity().getWindowManager().getDefaultDisplay();
    	int width;
    	// From API 13 the size comes from Display.getSize; older platforms only offer the
    	// deprecated getWidth.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
    		Point size = new Point();
    		display.getSize(size);
    		width = size.x;    		
    	} else{
    		width = display.getWidth();
    	}    	
    	// one column per 50dp of screen width
    	float cellWidth = 50 * getResources().getDisplayMetrics().density;
    	// The cast truncates: a 1080 px wide screen at density 3.0 gives a 150 px cell and 1080 /
    	// 150 = 7.2, so 7 columns.
    	int numColumns = (int)(width/cellWidth);
    	emoGrid.setNumColumns(numColumns);
        emoGrid.setAdapter(new EmoAdapter(EmoticonUtils.emoticonList));
        return rootView;
    }
	
	private static final class EmoViewHolder {
		TextView shortcutText;
		ImageView iconView;
	}
	
	public final class EmoAdapter extends BaseAdapter {
		final EmoPadFragment fragment = EmoPadFragment.this;
		
		private ArrayList<Emoticon> emoticons;
		
		public EmoAdapter(ArrayList<Emoticon> emos) {
			emoticons = emos;
		}
		
		@Override
		public final int getCount() {
			return emoticons.size();
		}
		
		private Emoticon getEmoticon(int postition) {
			return emoticons.get(postition);
		}

		@Override
		public final Object getItem(int postition) {
			return getEmoticon(postition);
		}

		@Override
		public final long getItemId(int postition) {
			// The position doubles as the id, which fits because the list is fixed while it is
			// bound.
			return postition;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			EmoViewHolder holder;
	        // A new cell is inflated once and its child views are cached in the tag, so a recycled
	        // cell skips the findViewById lookups.
	        if(convertView == null){
	        	convertView = getActivity().getLayoutInflater().inflate(R.layout.emoticons_layout, null);
	        	holder = new EmoViewHolder();
	        	holder.shortcutText = (TextView) convertView.findViewById(R.id.emo_shortcut);
	        	holder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);
	        	convertView.setTag(holder);
	        } else{
	        	holder = (EmoViewHolder) convertView.getTag();
	        }
	        Emoticon emoticon = getEmoticon(position);
	        holder.iconView.setImageResource(emoticon.iconResId);
	        holder.shortcutText.setText(emoticon.shortcut);
	        // The listener is replaced on every bind because a recycled cell may now show a
	        // different emoticon.
	        convertView.setOnClickListener(new EmoticonClickListener(this, emoticon));
	        return convertView;
		}		
	}
	
	@Override
	public final void onStart() {
		super.onStart();
	}
	
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// A host that does not implement the interface fails here with a message naming the
	    	// activity, not later on the first click.
	    	listener = (OnEmoClickListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnEmoClickListener");
	    }
	}
}
