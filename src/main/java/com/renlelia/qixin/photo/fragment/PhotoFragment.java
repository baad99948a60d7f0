/*
 * Shows one folder's PhotoInfo list, taken from the "list" argument, through PhotoAdapter, sharing
 * the same list object so a toggle is drawn at once. A tap flips isChoose on the item and passes
 * the whole list to the host activity when it implements the listener. A long press counts the
 * chosen items and starts PhotoPagerBrowserActivity from the activity with the position, that
 * count and the list. Its result therefore reaches the activity's onActivityResult under
 * REQUEST_BROWSE.
 */
package com.renlelia.qixin.photo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.photo.adapter.PhotoAdapter;
import com.renlelia.qixin.photo.ui.PhotoPagerBrowserActivity;
import com.renlelia.qixin.photo.widget.PhotoInfo;
import com.renlelia.qixin.photo.widget.PhotoSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one folder (argument "list", a PhotoSerializable). A tap chooses or unchooses a
 * picture and tells the host (OnPhotoSelectClickListener); a long press opens it large in
 * PhotoPagerBrowserActivity, whose result goes to the host activity.
 */
public class PhotoFragment extends Fragment {

	public interface OnPhotoSelectClickListener {
		void onPhotoSelectClickListener(List<PhotoInfo> list);
	}

	public static final int REQUEST_BROWSE = 0x51;

	private OnPhotoSelectClickListener mListener;
	private PhotoAdapter mAdapter;
	private List<PhotoInfo> mList = new ArrayList<PhotoInfo>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnPhotoSelectClickListener) {
			mListener = (OnPhotoSelectClickListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null && args.getSerializable("list") != null) {
			mList = ((PhotoSerializable) args.getSerializable("list")).getList();
		}
		GridView grid = (GridView) inflater.inflate(R.layout.fragment_photo_grid, container, false);
		// The adapter holds mList itself, so flipping an item and notifying redraws it without
		// copying.
		mAdapter = new PhotoAdapter(getActivity(), mList);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The host receives every picture of the folder, chosen or not, and must pick the
				// chosen ones by isChoose.
				PhotoInfo info = mList.get(position);
				info.setChoose(!info.isChoose());
				mAdapter.notifyDataSetChanged();
				if (mListener != null) {
					mListener.onPhotoSelectClickListener(mList);
				}
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, with 3 of 20 pictures chosen, hasSelect is 3.
				int chosen = 0;
				for (PhotoInfo info : mList) {
					if (info.isChoose()) {
						chosen++;
					}
				}
				PhotoSerializable photos = new PhotoSerializable();
				// setList puts a new list holding the same PhotoInfo objects into photos.
				photos.setList(mList);
				Intent intent = new Intent(getActivity(), PhotoPagerBrowserActivity.class);
				intent.putExtra("image_pos", position);
				intent.putExtra("hasSelect", chosen);
				intent.putExtra("photos", photos);
				// Started from the activity, so the activity's onActivityResult gets the
				// REQUEST_BROWSE result, not this fragment.
				getActivity().startActivityForResult(intent, REQUEST_BROWSE);
				// Returning true consumes the long press, so no tap follows it.
				return true;
			}
		});
		return grid;
	}

	public PhotoAdapter getAdapter() {
		return mAdapter;
	}

	public void setList(List<PhotoInfo> list) {
		// Before the view exists only mList changes, and onCreateView replaces it again when the
		// arguments carry a list.
		mList = list == null ? new ArrayList<PhotoInfo>() : list;
		if (mAdapter != null) {
			mAdapter.setList(mList);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
