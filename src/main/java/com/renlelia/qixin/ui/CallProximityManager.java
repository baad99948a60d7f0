/*
 * Registers itself as the proximity listener between startTracking and stopTracking, turns each
 * reading into near or far, and acts only when that state flips. Each flip goes through setNear,
 * which takes or releases the screen-off wake lock and calls the callback. mNear keeps the last
 * state, so repeated readings cause no repeated calls.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

/**
 * Watches the proximity sensor while a call or a voice message plays. Near the ear the screen is
 * turned off (where the device allows it) and the callback hears screenOff; away from the ear the
 * screen comes back and the callback hears screenOn.
 */
public class CallProximityManager implements SensorEventListener {

	/** Told when the phone comes near the ear (screenOff) and leaves it (screenOn). */
	public interface onSensorChangedCallBack {
		void screenOn();

		void screenOff();
	}

	private final SensorManager mSensorManager;
	private final Sensor mProximitySensor;
	private PowerManager.WakeLock mProximityWakeLock;
	private onSensorChangedCallBack mCallBack;
	private boolean mTracking;
	private boolean mNear;

	public CallProximityManager(Activity activity) {
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// The wake lock exists only when the device supports that level; without it the callback
		// still fires, but the screen is not switched off here.
		if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					CallProximityManager.class.getSimpleName());
			// Not reference-counted, so one release undoes any number of acquires.
			mProximityWakeLock.setReferenceCounted(false);
		}
	}

	public void setSensorChangedCallBack(onSensorChangedCallBack callBack) {
		mCallBack = callBack;
	}

	public void startTracking() {
		if (mTracking || mProximitySensor == null) {
			return;
		}
		// Holds registerListener's result, so a failed registration leaves tracking off and a
		// later call tries again.
		mTracking = mSensorManager.registerListener(this, mProximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopTracking() {
		if (!mTracking) {
			return;
		}
		mSensorManager.unregisterListener(this);
		mTracking = false;
		// Stopping while near restores the screen and tells the callback screenOn, so the screen
		// is not left off.
		if (mNear) {
			setNear(false);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values == null || event.values.length == 0) {
			return;
		}
		float distance = event.values[0];
		// The range is capped at 5, so far readings count as far even on sensors with a large
		// maximum. On a sensor with maximum 5 that reports 0 or 5, 0 is near and 5 is far, since 5
		// is not below 5. Negative readings count as far.
		float range = Math.min(event.sensor.getMaximumRange(), 5.0f);
		boolean near = distance >= 0 && distance < range;
		if (near != mNear) {
			setNear(near);
		}
	}

	private void setNear(boolean near) {
		mNear = near;
		if (near) {
			if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
				mProximityWakeLock.acquire();
			}
			if (mCallBack != null) {
				mCallBack.screenOff();
			}
		} else {
			if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
				mProximityWakeLock.release();
			}
			if (mCallBack != null) {
				mCallBack.screenOn();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
