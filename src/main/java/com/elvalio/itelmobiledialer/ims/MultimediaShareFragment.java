/*
 * Shows a grid of four share buttons inside an activity that must implement
 * OnOptionClickedListener. onAttach captures that activity as the listener, and onCreateView fills
 * the grid through the inner adapter. Each button gets a ShareOptionClickListener built from the
 * adapter and its grid position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnOptionClickedListener} interface
 * to handle interaction events.
 *
 */
public final class MultimediaShareFragment extends Fragment {
	
    OnOptionClickedListener listener;
    
    public MultimediaShareFragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
    	View v=inflater.inflate(R.layout.fragment_multimedia_share, container, false);
    	GridView multimediaShareGroup=(GridView)v.findViewById(R.id.multimedia_share_grid_view);
    	multimediaShareGroup.setAdapter(new MultimediaShareAdapter(getActivity()));
        return v;
    }

   
    @Override
    public final void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
            // A host that does not implement the interface fails at attach time with a new
            // ClassCastException, instead of failing later at the first click.
            this.listener = (OnOptionClickedListener) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnOptionClickedListener");
            
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }


    final class MultimediaShareAdapter extends BaseAdapter
    {
    	/**
    	 * Exposes the enclosing fragment, whose listener field holds the host activity.
    	 */
    	final MultimediaShareFragment fragment = MultimediaShareFragment.this;
    	private Context context;

        public MultimediaShareAdapter(Context context) {
            this.context = context;
        }
    	/**
    	 * Grid positions index this array: position 0 shows the camera icon, 1 video, 2 picture
    	 * and 3 collection, and getItem returns the drawable id at that position.
    	 */
    	public Integer[] icons={	
    		R.drawable.device_access_camera,
    		R.drawable.device_access_video,
    		R.drawable.ic_content_picture,
    		R.drawable.collections_collection,
    	};

    
		@Override
		public final int getCount() {
			return icons.length;
		}

		@Override
		public final Object getItem(int position) {
			return icons[position];
		}

		@Override
		public final long getItemId(int position) {
			// Every item reports id 0, so ids cannot tell items apart; only positions do.
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) 
		{
			 // A new item view is inflated on every call; convertView is never reused.
			 LayoutInflater layoutInflater = LayoutInflater.from(context);
		       final View view = layoutInflater.inflate(R.layout.multimedia_sharing_grid_item, parent, false);
				
			ImageButton imageButton=(ImageButton) view.findViewById(R.id.sharing_icon);
			imageButton.setImageResource(icons[position]);
			// The position passed here is the grid position, which is also the index into icons.
			imageButton.setOnClickListener(new ShareOptionClickListener(this,position));
		       return view;
		}
		
    }
    public interface OnOptionClickedListener 
    {
        void onOptionClicked(int option);
    }
}
