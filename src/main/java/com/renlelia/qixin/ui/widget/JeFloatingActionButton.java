/*
 * Floating action button that advances its progress from 0 to 100 over a requested duration and
 * then clears it. showProgress works out a per-step delay and starts increaseProgress. Each step
 * sets one value and reposts a shared runnable for the next, until the value passes the maximum;
 * the progress is then hidden after a short delay. The runnable holds the button weakly, so a
 * pending step does not keep it alive.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionButton;

import java.lang.ref.WeakReference;

public class JeFloatingActionButton extends FloatingActionButton implements DragFrameLayout.IProgressPresenter {
    
    /**
     * Created on the first showProgress and reused; its stored progress is the next value to show.
     */
    private IncreaseProgressTask mIncreaseProgressTask;

    public JeFloatingActionButton(Context context) {
        super(context);
    }

    public JeFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JeFloatingActionButton(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JeFloatingActionButton(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        
    }

    /**
     * Steps run from 0 to max inclusive. Once progressPassed exceeds max, no further step is
     * posted and hideProgress runs 200 ms later.
     */
    private void increaseProgress(int progressPassed, long uintTime) {
        if (progressPassed <= getMax()) {
            setProgress(progressPassed, false);
            mIncreaseProgressTask.setProgress(progressPassed + 1);
            postDelayed(mIncreaseProgressTask, uintTime);
        } else {
            // make the progress dissapear with delay
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    hideProgress();
                }
            }, 200);
        }
    }

    @Override
    public void showProgress(long timeMillis) {
        setMax(100);
        // Adds one second to the duration and splits it into 100 steps. For example, timeMillis
        // 4000 gives 50 ms, so the 101 steps from 0 to 100 take about 5050 ms; integer division
        // means 0 gives 10 ms.
        long uintTime = (timeMillis + 1000) / 100;
        if (mIncreaseProgressTask == null) {
            mIncreaseProgressTask = new IncreaseProgressTask(this, 0, uintTime);
        }
        
        // Cancels any queued step so that a restart does not run two chains at once.
        removeCallbacks(mIncreaseProgressTask);
        increaseProgress(0, uintTime);
    }

    @Override
    public void hideProgress() {
        // Drops the pending step and resets the progress without animation.
        removeCallbacks(mIncreaseProgressTask);
        setProgress(0, false);
    }
    
    private static class IncreaseProgressTask implements Runnable {

        private WeakReference<JeFloatingActionButton> mForView;
        private int mProgress;
        private long mUintTime;

        public IncreaseProgressTask(JeFloatingActionButton forView,
                int progress, long uintTime) {
            mForView = new WeakReference<JeFloatingActionButton>(forView);
            mProgress = progress;
            mUintTime = uintTime;
        }

        @Override
        public void run() {
            // If the button has been collected, the step does nothing and the chain ends.
            JeFloatingActionButton fab = mForView.get();
            if (fab != null) {
                fab.increaseProgress(mProgress, mUintTime);
            }
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }
    }
}
