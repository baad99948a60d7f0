/*
 * Groups pictures of nonzero size from the external image store by bucket display name, reading
 * the store on an AsyncTask. onPostExecute copies the groups into mFolders and their names into
 * mFolderNames, whose order matches the list rows, then fills the list with name and count. A row
 * tap looks up the folder by position and passes its pictures to the host activity when it
 * implements the listener. The task starts each time the view is created and is cancelled when the
 * view is destroyed.
 */
package com.renlelia.qixin.photo.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.photo.widget.PhotoInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders of the device's image store, each with its picture count, newest pictures first. A
 * tap hands the folder's pictures to the host (OnPageLodingClickListener).
 */
public class PhotoFolderFragment extends Fragment {

	public interface OnPageLodingClickListener {
		void onPageLodingClickListener(List<PhotoInfo> list);
	}

	private static final String[] PROJECTION = {
			MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
	};

	private OnPageLodingClickListener mListener;
	/**
	 * Insertion order is first-seen order; with the newest pictures read first, the folder holding
	 * the newest picture is listed first.
	 */
	private final Map<String, List<PhotoInfo>> mFolders = new LinkedHashMap<String, List<PhotoInfo>>();
	/**
	 * Row position i maps to mFolderNames.get(i), which is then the key into mFolders.
	 */
	private final List<String> mFolderNames = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private LoadTask mLoadTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener gets no callbacks; taps are then ignored.
		if (activity instanceof OnPageLodingClickListener) {
			mListener = (OnPageLodingClickListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_photo_folder, container, false);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null && position < mFolderNames.size()) {
					mListener.onPageLodingClickListener(mFolders.get(mFolderNames.get(position)));
				}
			}
		});
		mLoadTask = new LoadTask();
		mLoadTask.execute();
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mLoadTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a destroyed view's adapter is
			// left alone.
			mLoadTask.cancel(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	private class LoadTask extends AsyncTask<Void, Void, Map<String, List<PhotoInfo>>> {
		/**
		 * Taken when the task is built in onCreateView, while the fragment is attached and
		 * getActivity is non-null.
		 */
		private final android.content.Context mAppContext = getActivity().getApplicationContext();

		@Override
		protected Map<String, List<PhotoInfo>> doInBackground(Void... params) {
			Map<String, List<PhotoInfo>> folders = new LinkedHashMap<String, List<PhotoInfo>>();
			Cursor cursor = mAppContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
					MediaStore.Images.Media.SIZE + ">0", null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			// A null cursor gives an empty map, which shows as an empty list.
			if (cursor == null) {
				return folders;
			}
			try {
				while (cursor.moveToNext()) {
					// Indexes follow PROJECTION: 0 is _ID, 1 DATA, 2 SIZE, 3 BUCKET_DISPLAY_NAME.
					String bucket = cursor.getString(3);
					// Pictures without a bucket name share one group under the empty name.
					if (bucket == null) {
						bucket = "";
					}
					List<PhotoInfo> list = folders.get(bucket);
					if (list == null) {
						list = new ArrayList<PhotoInfo>();
						folders.put(bucket, list);
					}
					// PhotoInfo receives the id as int, the path, and the byte size as text.
					list.add(new PhotoInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
			return folders;
		}

		@Override
		protected void onPostExecute(Map<String, List<PhotoInfo>> folders) {
			mFolders.clear();
			mFolders.putAll(folders);
			mFolderNames.clear();
			mFolderNames.addAll(folders.keySet());
			if (mAdapter == null) {
				return;
			}
			mAdapter.clear();
			for (String name : mFolderNames) {
				// For example, a folder with 12 pictures shows as its name followed by " (12)".
				mAdapter.add(name + " (" + folders.get(name).size() + ")");
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
