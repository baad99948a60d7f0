/*
 * Checked exception carrying the message of a failed or empty HTTP request.
 */
package com.renlelia.qixin.exception;

/**
 * 当Http请求出现异常时（包括反馈出来的结果错误等等），抛出的异常
 */
public class JeHttpException extends Exception {

	public JeHttpException() {
		super();
	}

	public JeHttpException(String detailMessage) {
		super(detailMessage);
	}
}
