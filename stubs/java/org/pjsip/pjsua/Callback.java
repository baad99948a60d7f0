/*
 * Stand-in for org.pjsip.pjsua.Callback, the Java callback object of the pjsua Android binding
 * (the real one comes with pjproject, which cannot be had here). NativeSipPhone forwards its timer
 * and audio-device hooks to it once one is set with setCallbackObject. These defaults handle
 * nothing, which the native stack reads as "use your own timers and audio".
 */
package org.pjsip.pjsua;

public class Callback {

    /** Schedules timer entry timerId after milliSec; returns -1 when not handled. */
    public int timer_schedule_wrapper(int timerId, int milliSec, int arg) {
        return -1;
    }

    /** Cancels timer entry timerId; returns -1 when not handled. */
    public int timer_cancel_wrapper(int timerId, int milliSec) {
        return -1;
    }

    /** Returns the clock rate to use instead of clockRate, or -1 to keep it. */
    public int on_validate_audio_clock_rate(int clockRate) {
        return -1;
    }

    public void on_setup_audio(boolean isCapture) {
    }

    public void on_teardown_audio() {
    }

    public void on_set_micro_source() {
    }
}
