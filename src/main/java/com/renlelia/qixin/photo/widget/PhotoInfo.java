/*
 * Serializable value for one picture. The id, path and size are fixed at construction. Both flags
 * start false and are set by the picker as the user chooses pictures and the original-size option.
 * Being Serializable lets these objects travel in PhotoSerializable.
 */
package com.renlelia.qixin.photo.widget;

import java.io.Serializable;

/**
 * One picture of the device's image store as the photo picker shows it: id, file, size in bytes
 * (as text), whether it is chosen and whether it is to be sent at original size.
 */
public class PhotoInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized forms readable across compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private int imageId;
	private String absolutePath;
	/**
	 * The byte count kept as the text the caller passes in.
	 */
	private String imageSize;
	private boolean choose;
	private boolean oringnal;

	public PhotoInfo(int imageId, String absolutePath, String imageSize) {
		this.imageId = imageId;
		this.absolutePath = absolutePath;
		this.imageSize = imageSize;
	}

	public int getImageId() {
		return imageId;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getImageSize() {
		return imageSize;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	public boolean isOringnal() {
		return oringnal;
	}

	public void setOringnal(boolean oringnal) {
		this.oringnal = oringnal;
	}
}
