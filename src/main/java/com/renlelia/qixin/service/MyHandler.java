/*
 * Lazily creates one shared background HandlerThread and a Handler bound to its looper;
 * getMyHandlerInstance is synchronized, so concurrent first calls start only one thread.
 */
package com.renlelia.qixin.service;

import android.os.Handler;
import android.os.HandlerThread;

public class MyHandler {
	private static HandlerThread mHandlerThread;
	private static Handler mHandler;	
	
	private MyHandler() {
		mHandlerThread = new HandlerThread("MyHandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}
	
	public synchronized static Handler getMyHandlerInstance(){
		if(mHandler == null){
			// The instance itself is discarded; the constructor's only effect is filling the
			// static thread and handler fields.
			new MyHandler();
		}
		return mHandler;
	}
}
