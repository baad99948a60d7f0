/*
 * Logging facade in which level control and message output are native methods. Each Java-side
 * level method (v, d, i, w, e) first calls FileLogUtils.detectLogMaxLimit and then passes the tag
 * and message to the matching JNI_ method. stackTrace expands an exception into several ERROR
 * lines. The native library has to be loaded before any of these calls, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.renlelia.qixin.service;

import com.renlelia.qixin.utils.FileLogUtils;

public class JeLog {

	/**
	 * 设置SDCard路径到JNI层
	 */
	public static native void JNI_SdcardPath(String Path);

	/**
	 * 设置日志级别
	 */
	public static native void setLogLevel(int Levle);

	/**
	 * 获取日志级别
	 */
	public static native int getLogLevel();

	/**
	 * 设置日志输出类型
	 */
	public static native void setLogWriteType(int type);

	/**
	 * 输出 VERBOSE 信息
	 */
	public static void v(String tag, String message) {
		FileLogUtils.detectLogMaxLimit();
		JNI_v(tag, message);
	}

	/**
	 * 输出 DEBUG 信息
	 */
	public static void d(String tag, String message) {
		FileLogUtils.detectLogMaxLimit();
		JNI_d(tag, message);
	}

	/**
	 * 输出 INFO 信息
	 */
	public static void i(String tag, String message) {
		FileLogUtils.detectLogMaxLimit();
		JNI_i(tag, message);
	}

	/**
	 * 输出 WARN 信息
	 */
	public static void w(String tag, String message) {
		FileLogUtils.detectLogMaxLimit();
		JNI_w(tag, message);
	}

	/**
	 * 输出 ERROR 信息
	 */
	public static void e(String tag, String message) {
		FileLogUtils.detectLogMaxLimit();
		JNI_e(tag, message);
	}

	/**
	 * 输出异常信息
	 */
	public static void stackTrace(String tag, Exception e) {
		// The limit check runs once, and then all lines go out at ERROR level: a "ClassName :
		// message" header, then one "    at frame" line per stack element. For example, 3 frames
		// give 4 lines. Causes are not printed.
		FileLogUtils.detectLogMaxLimit();
		JNI_e(tag, e.getClass().getName() + " : " + e.getMessage());
		for (StackTraceElement stack : e.getStackTrace()) {
			JNI_e(tag, "    at " + stack.toString());
		}
	}

	/**
	 * VERBOSE
	 */
	public static native void JNI_v(String tag, String message);

	/**
	 * DEBUG
	 */
	public static native void JNI_d(String tag, String message);

	/**
	 * INFO
	 */
	public static native void JNI_i(String tag, String message);

	/**
	 * WARN
	 */
	public static native void JNI_w(String tag, String message);

	/**
	 * ERROR
	 */
	public static native void JNI_e(String tag, String message);

}
