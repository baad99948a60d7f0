/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioManager, the audio device helper of the voice
 * engine bundled with the SIP stack (not served here). It answers whether the call audio device is
 * running; the stand-in stack (stubs/jni/ntxsip.c) sets the flag while a confirmed call that is
 * not on hold exists.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    /** Written by the native SIP stack. */
    private static volatile boolean sAudioActive = false;

    public static boolean isAudioActive() {
        return sAudioActive;
    }
}
