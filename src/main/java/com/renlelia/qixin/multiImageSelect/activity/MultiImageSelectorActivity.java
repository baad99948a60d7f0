/*
 * Lists pictures of nonzero size from the external image store, newest first, through a support
 * CursorLoader, and shows them in a grid whose cells read the live cursor. Taps go through
 * onImageClicked, which keeps the chosen paths in tap order in mSelected. The grid and the commit
 * button redraw from that list. finishWithResult copies the list and the original-size checkbox
 * into the result intent. In multi mode this happens from the commit button, in single mode
 * straight from the tap.
 */
package com.renlelia.qixin.multiImageSelect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks pictures from the device's image store, newest first. In multi mode up to the given count
 * can be ticked; single mode returns the first tap. The result carries the file paths
 * ("select_result") and whether they are to be sent at original size ("is_original").
 */
public class MultiImageSelectorActivity extends JeActivity {

    /**
     * Callers pass count and mode in through startSelect; the paths and the original flag come
     * back in the result intent.
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_ORIGINAL = "is_original";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /**
     * The id only has to be unique among this activity's support loaders.
     */
    private static final int IMAGE_LOADER_ID = 43656;
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED
    };

    /**
     * Chosen paths in tap order; a path's index plus one is the number drawn on its cell.
     */
    private final ArrayList<String> mSelected = new ArrayList<String>();
    private int mMaxCount;
    private int mMode;
    private ImageAdapter mAdapter;
    private Button mCommitButton;
    private CheckBox mOriginalCheck;

    public static void startSelect(Activity activity, int requestCode, int maxCount, int mode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SELECT_COUNT, maxCount);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        // Without extras the picker is in multi mode with a limit of 9.
        mMaxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
        mMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        initActionBar();
        initViews();
        setListeners();
        // initViews has already created mAdapter, which the callbacks need as soon as a cursor is
        // delivered.
        getSupportLoaderManager().initLoader(IMAGE_LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.picture);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        GridView grid = getViewById(R.id.multi_image_grid);
        mAdapter = new ImageAdapter(this);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter's getItem returns its shared cursor moved to the tapped row, so
                // the path is read from it at once.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null && !cursor.isClosed()) {
                    onImageClicked(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                }
            }
        });
        mCommitButton = getViewById(R.id.multi_image_commit);
        mOriginalCheck = getViewById(R.id.multi_image_original);
        // In single mode the first valid tap finishes the activity, so the commit button is
        // hidden.
        if (mMode == MODE_SINGLE) {
            mCommitButton.setVisibility(View.GONE);
        }
        updateCommitButton();
    }

    @Override
    protected void setListeners() {
        mCommitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click with nothing chosen does nothing, even if the button were enabled.
        if (v.getId() == R.id.multi_image_commit && !mSelected.isEmpty()) {
            finishWithResult();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void onImageClicked(String path) {
        // Rows whose file no longer exists on disk cannot be chosen.
        if (path == null || !new File(path).exists()) {
            return;
        }
        if (mMode == MODE_SINGLE) {
            mSelected.clear();
            mSelected.add(path);
            finishWithResult();
            return;
        }
        // Tapping a chosen picture always unchooses it; a new one at the limit only shows a toast.
        // For example, with a limit of 9 and 9 chosen, a tenth picture is refused until one is
        // removed.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= mMaxCount) {
            Toast.makeText(this, getString(R.string.multi_image_max_count, mMaxCount), Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelected.add(path);
        }
        updateCommitButton();
        // All cells rebind, so pictures chosen after a removed one move down one number.
        mAdapter.notifyDataSetChanged();
    }

    private void updateCommitButton() {
        mCommitButton.setEnabled(!mSelected.isEmpty());
        // Shows chosen over allowed, for example 3 and 9, through the multi_image_send string.
        mCommitButton.setText(getString(R.string.multi_image_send, mSelected.size(), mMaxCount));
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<String>(mSelected));
        // The flag is false when mOriginalCheck is null.
        data.putExtra(EXTRA_ORIGINAL, mOriginalCheck != null && mOriginalCheck.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only rows with SIZE above zero, sorted by DATE_ADDED descending; _ID is in the
            // projection because CursorAdapter needs an _id column.
            return new CursorLoader(MultiImageSelectorActivity.this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    MediaStore.Images.Media.SIZE + ">0", null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor leaves the old cursor open, as the loader owns and closes it.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor before the loader closes it keeps the grid from reading a closed
            // cursor.
            mAdapter.swapCursor(null);
        }
    };

    private class ImageAdapter extends CursorAdapter {

        ImageAdapter(Context context) {
            // The adapter starts empty and with no flags, so it neither requeries nor observes on
            // its own; every cursor comes from the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.multi_image_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            ImageView thumb = (ImageView) view.findViewById(R.id.multi_image_thumb);
            // Glide bound to the activity ties thumbnail requests to its lifecycle; centerCrop
            // fills the square cell.
            Glide.with(MultiImageSelectorActivity.this).load(new File(path)).centerCrop().into(thumb);
            View check = view.findViewById(R.id.multi_image_check);
            // The tick appears only in multi mode; its selected state marks a chosen path.
            check.setVisibility(mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
            check.setSelected(mSelected.contains(path));
            TextView order = (TextView) view.findViewById(R.id.multi_image_order);
            int index = mSelected.indexOf(path);
            // For example, the third path in mSelected shows "3"; unchosen cells show an empty
            // label.
            order.setText(index >= 0 ? String.valueOf(index + 1) : "");
        }
    }
}
