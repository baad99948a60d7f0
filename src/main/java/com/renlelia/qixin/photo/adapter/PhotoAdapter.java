/*
 * Shows a list of PhotoInfo in a grid, loading each file's thumbnail with Glide and setting the
 * tick from isChoose. The list is held by reference, so flipping a PhotoInfo and then calling
 * notifyDataSetChanged is enough to redraw it.
 */
package com.renlelia.qixin.photo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.R;
import com.renlelia.qixin.photo.widget.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the pictures of one folder; a chosen picture shows its tick.
 */
public class PhotoAdapter extends BaseAdapter {

	private final Context mContext;
	private List<PhotoInfo> mList = new ArrayList<PhotoInfo>();

	public PhotoAdapter(Context context, List<PhotoInfo> list) {
		mContext = context;
		setList(list);
	}

	public void setList(List<PhotoInfo> list) {
		// A null list becomes an empty one, so getCount always has a list to size.
		mList = list == null ? new ArrayList<PhotoInfo>() : list;
		notifyDataSetChanged();
	}

	public List<PhotoInfo> getList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public PhotoInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The store's image id serves as the row id.
		return mList.get(position).getImageId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled cell is rebound as it is; only a missing one is inflated.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.multi_image_item, parent, false);
		}
		PhotoInfo info = mList.get(position);
		ImageView thumb = (ImageView) view.findViewById(R.id.multi_image_thumb);
		Glide.with(mContext).load(new File(info.getAbsolutePath())).centerCrop().into(thumb);
		view.findViewById(R.id.multi_image_check).setSelected(info.isChoose());
		return view;
	}
}
