/*
 * Callbacks a load task uses to report cancellation, success, decode error or failure for a path.
 */
package com.renlelia.qixin.asyloadimage;

public interface ImageLoadingListener {

	void onLoadingCancelled(String path);

	void onLoadingComplete(String path);

	void onLoadingError(String path);

	void onLoadingFailed(String path);
}
