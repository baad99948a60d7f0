/*
 * Picks an AbsUpload implementation for an upload, either from a numeric type code or by
 * reflection from a class name; both return null when no instance is made.
 */
package com.renlelia.qixin.servercachetransfer;

public class HttpTransportFactory {

	public static AbsUpload getPutUploadInstance(int type) {
		AbsUpload uploadInstance = null;
		// Codes 11 and 55 share HttpPutUploadTmp; any code not listed leaves the result null.
		switch (type) {
		case 33:
			uploadInstance = new HttpPutUploadShared();
			break;
		case 22:
			uploadInstance = new HttpPutUploadOffline();
			break;
		case 11:
		case 55:
			uploadInstance = new HttpPutUploadTmp();
			break;
		case 44:
			uploadInstance = new HttpPutUploadImage();
			break;
		}
		return uploadInstance;
	}

	public static AbsUpload getPutUploadInstance2(String enclass) {
		AbsUpload ls = null;
		try {
			// Needs a public no-argument constructor; instantiation, access and missing-class
			// failures are printed and yield null, while a class that is not an AbsUpload throws
			// ClassCastException.
			ls = (AbsUpload) (Class.forName(enclass).newInstance());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ls;
	}

}
