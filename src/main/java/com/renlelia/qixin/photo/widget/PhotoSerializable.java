/*
 * Wraps a PhotoInfo list in one Serializable object, so it can travel as a single extra or
 * argument. setList copies the given list, turning null into an empty one; getList returns the
 * held list itself.
 */
package com.renlelia.qixin.photo.widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a list of PhotoInfo through a Bundle or an Intent.
 */
public class PhotoSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<PhotoInfo> list = new ArrayList<PhotoInfo>();

	public PhotoSerializable() {
	}

	public List<PhotoInfo> getList() {
		return list;
	}

	public void setList(List<PhotoInfo> list) {
		this.list = list == null ? new ArrayList<PhotoInfo>() : new ArrayList<PhotoInfo>(list);
	}
}
