/*
 * Plays short keypad tones and optional vibration for dial-pad presses. resume builds the
 * ToneGenerator, its stop Timer and the Vibrator according to two private switches and records the
 * ringer mode. giveFeedback and hapticFeedback then choose sound and vibration from that recorded
 * mode, and pause stops and frees the generator and timer. Each tone starts on its own thread;
 * tone playback, the scheduled stop and pause all synchronize on mToneGeneratorLock.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * DialingFeedback manages feedback when user performs dialing UI operations.
 */
public class DialingFeedback {

    private static final String TAG = DialingFeedback.class.getSimpleName();
    
    // Tone volume relative to other sounds in the stream
    private static final int TONE_RELATIVE_VOLUME = 80;

    // Tone length in milliseconds when playing on phone keypad
    private static final int TONE_LENGTH_MS = 80;

    // Haptic feedback (long vibration) length in milliseconds
    private static final int HAPTIC_LENGTH_MS = 50;

    private ToneGenerator mToneGenerator = null;
    /**
     * Guards mToneGenerator and mToneTimer, which the tone threads, the timer thread and pause all
     * touch.
     */
    private Object mToneGeneratorLock = new Object();
    private Vibrator mVibrator = null;
    private Timer mToneTimer = null;

    private Activity mContext;
    private boolean inCall;
    
    // mToneStream represents the audio stream type used by the ToneGenerator.
    private int mToneStream;

    // 记录RingerMode
    public int mRingerMode;

    // 开启关闭播放声音
    private boolean dialPressTone = true;

    // 开启关闭震动
    private boolean dialPressVibrate = false;

    public DialingFeedback(Activity context, boolean inCall) {
        mContext = context;
        this.inCall = inCall;
        // Outside a call, tones use the music stream; during a call they use the voice-call
        // stream.
        mToneStream = ( ! this.inCall) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Prepares the tone generator, timer and vibrator and records the ringer mode
     */
    public void resume() {
        if (dialPressTone) {
            synchronized (mToneGeneratorLock) {
                if (mToneTimer == null) {
                    mToneTimer = new Timer("Dialtone-timer");
                }
                if (mToneGenerator == null) {
                    try {
                        // If the constructor throws a RuntimeException, mToneGenerator stays null
                        // and later tone requests return without sound, though the timer has
                        // already been created.
                        mToneGenerator = new ToneGenerator(mToneStream, TONE_RELATIVE_VOLUME);
                        if ( ! this.inCall) {
                            // Volume keys then adjust the music stream while this activity is in
                            // front.
                            mContext.setVolumeControlStream(mToneStream);
                        }
                    } catch (RuntimeException e) {
                        mToneGenerator = null;
                    }
                }
            }
        } else {
            mToneTimer = null;
            mToneGenerator = null;
        }

        if (dialPressVibrate) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } else {
            mVibrator = null;
        }

        // 记录最初的Ringer模式
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is read only here, so giveFeedback uses the mode from the last resume;
        // before any resume mRingerMode is 0, which is RINGER_MODE_SILENT, so no feedback is
        // given.
        mRingerMode = am.getRingerMode();
    }

    /**
     * Stops the tone and releases the tone generator and timer
     */
    public void pause() {
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                // Nulling both fields lets the next resume recreate them, and cancelling the timer
                // drops any pending StopTimerTask.
                mToneGenerator.stopTone();
                mToneGenerator.release();
                mToneGenerator = null;
            }
            if (mToneTimer != null) {
                mToneTimer.cancel();
                mToneTimer.purge();
                mToneTimer = null;
            }
        }
    }

    /**
     * 播放声音
     * 
     * @param tone
     */
    public void giveFeedback(int tone) {
        // Silent mode gives nothing, vibrate mode gives only vibration, and normal mode gives
        // vibration and tone, each subject to its switch; mVibrator is set only by a resume with
        // dialPressVibrate on.
        switch (mRingerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.d(TAG, "RINGER_MODE_SILENT");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (dialPressVibrate) {
                    mVibrator.vibrate(HAPTIC_LENGTH_MS);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (dialPressVibrate) {
                    mVibrator.vibrate(HAPTIC_LENGTH_MS);
                }
                if (dialPressTone) {
                    // A new thread per press keeps startTone off the caller's thread; the shared
                    // lock makes presses take effect one at a time.
                    ThreadedTonePlay threadedTone = new ThreadedTonePlay(tone);
                    threadedTone.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 触摸震动
     */
    public void hapticFeedback() {
        if (dialPressVibrate) {
            // Vibrates in every ringer mode except silent.
            if (mRingerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            } else {
                mVibrator.vibrate(HAPTIC_LENGTH_MS);
            }
        }
    }

    /**
     * 在TONE_LENGTH_MS毫秒之后，停止播放声音.
     */
    class StopTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (mToneGeneratorLock) {
                // Runs on the timer thread; if pause has already freed the generator, it does
                // nothing.
                if (mToneGenerator == null) {
                    return;
                }
                mToneGenerator.stopTone();
            }
        }
    }

    /**
     * 开线程播放声音
     */
    class ThreadedTonePlay extends Thread {
        private final int tone;

        ThreadedTonePlay(int t) {
            tone = t;
        }

        @Override
        public void run() {
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    return;
                }
                // Stopping first cuts off the previous key's tone, so rapid presses each sound,
                // and each tone is stopped TONE_LENGTH_MS (80 ms) later. resume creates the timer
                // before the generator and pause clears both, so a non-null generator here comes
                // with a timer.
                mToneGenerator.stopTone();
                mToneGenerator.startTone(tone);
                mToneTimer.schedule(new StopTimerTask(), TONE_LENGTH_MS);
            }
        }
    }
}
