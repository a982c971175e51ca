/*
 * Records microphone audio into a timestamped file under a Recordings folder on external storage
 * and hands the path to the host activity, which must implement OnRecordingFinishedListener.
 * onCreateView attaches a touch listener to the record button. startRecording and stopRecording
 * share the recorder, outputFile and recordTime fields, and a non-null recorder marks a recording
 * in progress. onPause aborts such a recording without notifying the host.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SoundRecorderFragment.OnRecordingFinishedListener} interface
 * to handle interaction events.
 *
 */
public final class SoundRecorderFragment extends Fragment {
	
    OnRecordingFinishedListener listener;
    
    ImageView recordButton;
    
    /**
     * Non-null only between a successful start and the next stop or pause.
     */
    MediaRecorder recorder=null;
	
	File outputFile=null;
    
    /**
     * Holds the start time in milliseconds while recording, then the duration once stopRecording
     * subtracts it.
     */
    long recordTime=0;

    public SoundRecorderFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v=inflater.inflate(R.layout.fragment_sound_recorder, container, false);
    	this.recordButton=(ImageView) v.findViewById(R.id.recordSound);
    	this.recordButton.setOnTouchListener(new RecordButtonTouchListener(this));
        return v;
    }

    @Override
    public final void onPause()
    {
    	super.onPause();
    	Log.d("Jdoe","Audio recorder dialog on Pause");
    	// Pausing cancels rather than finishes. The recorder is stopped and released, the file
    	// stays on disk unless stop throws, and the host is not told.
    	if(this.recorder != null){
    		Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
			try {
				this.recorder.stop();
			} catch (RuntimeException stopException) {
				//handle cleanup here
				if(outputFile != null && outputFile.exists()){
	               outputFile.delete();
	            }
				stopException.printStackTrace();
			}
			
			// Released and nulled on both paths, so a later stop or pause finds no recorder.
			this.recorder.release();
			this.recorder = null;
			
			
    	}
    	
    	
    }
    
    @Override
    public final void onResume() {
    	super.onResume();
    }
 
    @Override
    public final void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try {
            this.listener = (OnRecordingFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Once this is cleared, stopRecording keeps a long enough recording on disk without
        // delivering it.
        this.listener = null;
    }

    void startRecording() {
        Log.d("Jdoe","start recording");
        this.recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
        // The setup follows MediaRecorder's required order: source, then format, then output file
        // and encoder, then prepare, then start.
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The name is the current local time to the second, behind a fixed prefix.
        String fileName = "RECORDING_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp3";
        File directory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        if (!directory.exists()) {
            directory.mkdir();
        }
        this.outputFile = new File(directory, fileName);
        this.recorder.setOutputFile(this.outputFile.getAbsolutePath());
        // Devices above Gingerbread encode AAC; Gingerbread and older use AMR narrowband.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        try {
            this.recorder.prepare();
        } catch (IOException e) {
            Log.e("Jdoe", "prepare() failed");
            // an unprepared recorder cannot start: it is released, and nothing is recorded
            this.recorder.release();
            this.recorder = null;
            this.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            return;
        }
        this.recorder.start();
        // The clock starts only after start succeeds, so a failed prepare leaves recordTime
        // untouched.
        this.recordTime = System.currentTimeMillis();
    }

    void stopRecording() {
        Log.d("Jdoe","stop recording");
        try {
            // The duration is taken before stopping. For example, a start at 10,000 ms and a stop
            // at 10,600 ms give 600, under the one-second threshold, so the file is deleted.
            this.recordTime = System.currentTimeMillis() - this.recordTime;
            this.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            // With no running recorder this call throws; the catch then finds recorder null and
            // does nothing more.
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
            // recordings shorter than a second are discarded
            if (this.recordTime < 1000) {
                if (this.outputFile != null && this.outputFile.exists()) {
                    this.outputFile.delete();
                }
            } else if (this.listener != null) {
                this.listener.onRecordingFinished(this.outputFile.getAbsolutePath());
            }
            // Reset only on success; the catch path leaves the computed duration in place.
            this.recordTime = 0;
        } catch (Exception e) {
            // stopping failed; the recorder is released and its broken file deleted, nothing is
            // delivered to the listener
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
                this.outputFile.delete();
            }
        }
    }

    public interface OnRecordingFinishedListener {
        void onRecordingFinished(String filePath);
    }
}
