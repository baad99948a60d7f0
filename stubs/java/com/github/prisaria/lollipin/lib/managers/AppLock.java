/*
 * Stand-in for the Lollipin library (PIN lock screen), which is not served: the app's PIN
 * configuration, kept as a salted SHA-256 hash in the SharedPreferences file "lollipin".
 */
package com.github.prisaria.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Keeps the PIN in private preferences as Base64 SHA-256 of salt plus PIN, with a fresh random
 * 16-byte salt on each set.
 */
public class AppLock {

    public static final String EXTRA_TYPE = "type";

    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int CHANGE_PIN = 2;
    public static final int CONFIRM_PIN = 3;
    public static final int UNLOCK_PIN = 4;

    private static final String KEY_HASH = "passcode_hash";
    private static final String KEY_SALT = "passcode_salt";
    private static final String KEY_SHOW_CANCEL = "show_cancel";

    private final SharedPreferences mPreferences;
    private volatile boolean mPinChallengeCancelled;

    AppLock(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("lollipin", Context.MODE_PRIVATE);
    }

    public boolean shouldShowCancel() {
        return mPreferences.getBoolean(KEY_SHOW_CANCEL, false);
    }

    public void setPinChallengeCancelled(boolean cancelled) {
        mPinChallengeCancelled = cancelled;
    }

    /**
     * Stores a new PIN; null removes it.
     */
    public void setPasscode(String passcode) {
        if (passcode == null) {
            mPreferences.edit().remove(KEY_HASH).remove(KEY_SALT).commit();
            return;
        }
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        mPreferences.edit().putString(KEY_SALT, salt).putString(KEY_HASH, hash(salt, passcode)).commit();
    }

    public boolean checkPasscode(String passcode) {
        String stored = mPreferences.getString(KEY_HASH, null);
        String salt = mPreferences.getString(KEY_SALT, "");
        // With no stored hash, or a null passcode, the check fails.
        return stored != null && passcode != null && stored.equals(hash(salt, passcode));
    }

    /**
     * Turns the lock off and forgets the PIN and every setting.
     */
    public void disableAndRemoveConfiguration() {
        mPreferences.edit().clear().commit();
        mPinChallengeCancelled = false;
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(md.digest((salt + passcode).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
