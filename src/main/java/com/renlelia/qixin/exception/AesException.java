/*
 * Checked exception for AES encryption or decryption failures, with a shared message string for
 * each case.
 */
package com.renlelia.qixin.exception;

/**
 *  AES加密或者解密中的异常类
 */
public class AesException extends Exception {

	public static String EncryptAESError = "encrypt AES error";
	public static String DecryptAESError = "decrypt AES error";

	public AesException() {
		super();
	}

	public AesException(String message) {
		super(message);
	}
}
