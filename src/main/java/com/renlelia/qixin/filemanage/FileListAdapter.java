/*
 * Binds a list of FileListItem entries to the rows of a ListView, reusing each row's views through
 * a ViewHolder kept in the row's tag. Each row shows a name, an optional size line and an icon,
 * and image entries get a thumbnail loaded by Glide. One position can be marked through
 * setmSelected, which recolors that row's text; the caller must call notifyDataSetChanged
 * afterwards to redraw.
 */
package com.renlelia.qixin.filemanage;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    String TAG = FileListAdapter.class.getSimpleName();
    /**
     * Thumbnail cache folder; a cached file is named after the item with every dot removed.
     */
    final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mediacenter/imgcache/";
    public List<FileListItem> mListItem = new ArrayList<FileListItem>();
    LayoutInflater mInflater;
    FileManageActivity mFileList;
    /**
     * Row to highlight; -1 means none, and any negative value turns highlighting off.
     */
    private int mSelected = -1;
    private Context mContext;

    public FileListAdapter(FileManageActivity context, List<FileListItem> data) {
	mContext = context;
	mInflater = LayoutInflater.from(context);
	mListItem = data;
	mFileList = context;
    }

    public static class ViewHolder {
	public TextView mFileName;
	public TextView mFileSize;
	public TextView mFilePath;
	public ImageView mFileImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder;
	if (convertView == null) {
	    holder = new ViewHolder();
	    // Inflated with no parent, so the list does not apply layout params to the row's root.
	    convertView = mInflater.inflate(R.layout.filemanage_list_item, null);
	    holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
	    holder.mFileSize = (TextView) convertView.findViewById(R.id.file_size);
	    holder.mFileImage = (ImageView) convertView.findViewById(R.id.file_img);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	// Both colors are set on every bind, because a recycled row would otherwise keep the color of
	// the row it showed last.
	if (mSelected >= 0 && position == mSelected) {
	    holder.mFileName.setTextColor(mFileList.getResources().getColor(R.color.setting_title_color));
	    holder.mFileSize.setTextColor(mFileList.getResources().getColor(R.color.setting_title_color));
	} else {
	    holder.mFileName.setTextColor(mFileList.getResources().getColor(R.color.file_list_name));
	    holder.mFileSize.setTextColor(mFileList.getResources().getColor(R.color.file_list_name));
	}
	setFileIcon(holder.mFileImage, mListItem.get(position));
	holder.mFileName.setText(mListItem.get(position).getName());
	// An empty size string hides the size line; the size must not be null, since equals is called
	// on it.
	if (!mListItem.get(position).getSize().equals("")) {
	    holder.mFileSize.setVisibility(View.VISIBLE);
	    holder.mFileSize.setText(mListItem.get(position).getSize());
	} else {
	    holder.mFileSize.setVisibility(View.GONE);
	}
	return convertView;
    }

    /**
     * A Drawable on the item is used first; otherwise a positive resource ID is shown, and for the
     * image resource Glide then replaces it with the picture, falling back to that same resource
     * on error.
     */
    private void setFileIcon(ImageView imageView, FileListItem fileItem) {
	if (fileItem.getIcon() != null) {
	    imageView.setImageDrawable(fileItem.getIcon());
	} else {
	    int iconID = fileItem.getIconID();
	    if (iconID > 0) {
		imageView.setImageResource(iconID);
	    }
	    switch (iconID) {
	    case R.drawable.image:
		// Load a cached thumbnail if present, otherwise the image file itself.
		String url = fileItem.getPath();
		// For example, an item named a.b.jpg is looked up as CACHE_PATH plus abjpg.
		String path = CACHE_PATH + fileItem.getName().replace(".", "");
		if (new File(path).exists()) {
		    url = path;
		}
		Glide.with(mContext).load(url).centerCrop().error(R.drawable.image).into(imageView);
		break;
	    }
	}
    }

    public void setmSelected(int pos) {
	mSelected = pos;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public int getCount() {
	return mListItem.size();
    }

    @Override
    public Object getItem(int position) {
	return mListItem.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }
}
