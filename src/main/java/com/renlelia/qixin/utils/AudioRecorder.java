/*
 * Records microphone audio into a new AMR-NB file under the voice send directory on external
 * storage, and tracks the recording's length and a smoothed loudness level. start builds a fresh
 * MediaRecorder and file and stamps the start time. stop stamps the end time and releases the
 * recorder, and isShortTime compares the two stamps. Errors in start and stop are logged rather
 * than thrown.
 */
package com.renlelia.qixin.utils;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.renlelia.qixin.record.IRecordButton;
import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements IRecordButton {
    
    /**
     * 指数移动平均滤波
     */
    private static final double EMA_FILTER = 0.6;
    private static final String TAG = AudioRecorder.class.getSimpleName();
    private long mRecordStartTime;
	private long mRecordEndTime;
    public long mVoiceLength;

    private MediaRecorder mMediaRecorder = null;
    /**
     * Last smoothed amplitude, reset to 0 by each start so levels from a previous recording don't
     * carry over.
     */
    private double mEMA = 0.0;
    
    public File mAudioFile;

    
    public String mVoiceFilePath; //语音文件地址
    
    
    
    public void start() {
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mEMA = 0.0;

            File fileDir = new File(Environment.getExternalStorageDirectory(), PathUtils.VOICE_SEND_PATH);
            if(!fileDir.exists()){
    			fileDir.mkdirs();
    		}
            // createTempFile puts a generated unique part between the prefix and suffix, so each
            // recording gets its own file.
            mAudioFile = File.createTempFile("voice-", ".amr", fileDir);
            mVoiceFilePath = mAudioFile.getAbsolutePath();
            mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            JeLog.d(TAG, "startRecord "+Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            JeLog.d(TAG, "startRecord "+Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            JeLog.d(TAG, "startRecord "+Log.getStackTraceString(e));
        }
        
    	// Stamped even when setup failed, so isShortTime still has a start time to use.
    	mRecordStartTime = System.currentTimeMillis();
    }

    public void stop() {
    	// Taken before stopping so the length measures the recording itself, not the release.
    	mRecordEndTime = System.currentTimeMillis();
        try {
        	mMediaRecorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            JeLog.d(TAG, "stopRecord "+Log.getStackTraceString(e));
        } catch (RuntimeException e) {
            e.printStackTrace();
            JeLog.d(TAG, "stopRecord "+Log.getStackTraceString(e));
        } finally {
        	// Nulling the recorder makes getAmplitude return 0 afterwards and leaves start to
        	// build a new one.
        	if (mMediaRecorder != null) {
        		mMediaRecorder.release();
        		mMediaRecorder = null;
        	}
        }

    }

    public void pause() {
        if (mMediaRecorder != null) {
            // Stops the recorder without releasing it or stamping an end time.
            mMediaRecorder.stop();
        }
    }

    // 声音变化倍数
    public double getAmplitude() {
        // Divides by 2700.0 as a double, so a max amplitude of 5400 gives 2.0.
        return (mMediaRecorder != null) ? (mMediaRecorder.getMaxAmplitude() / 2700.0) : 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // With weight 0.6, a steady amplitude of 1.0 from a start of 0 gives 0.6, then 0.84, then
        // 0.936.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    public boolean isShortTime(){
    	// Valid only after stop has set the end time. For example, 800 ms yields true, and the
    	// length is also kept in mVoiceLength.
    	mVoiceLength = mRecordEndTime - mRecordStartTime;
    	return mVoiceLength<1000;
    }
    
    /**
     * 获取语音文件地址
     */
    public String getVoiceFilePath() {
		return mVoiceFilePath;
	}

    /** Makes sure the directory that start() records into exists. */
    public void ready() {
        File fileDir = new File(Environment.getExternalStorageDirectory(), PathUtils.VOICE_SEND_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    public String getFilePath() {
        return mVoiceFilePath;
    }

    /** Deletes the file of the last recording, for one that was cancelled or too short. */
    public void deleteOldFile() {
        if (mAudioFile != null && mAudioFile.exists()) {
            mAudioFile.delete();
        }
    }

}
