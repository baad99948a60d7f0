/*
 * Lets the user browse external storage and pick a file, which is returned to the calling activity
 * under FILE_PATH. On start it checks that storage is mounted, then lists either the path the
 * caller passed in or the storage roots read from environment variables. Clicking a folder
 * descends into it and sums its size on a background thread so that an empty notice can be shown.
 * Clicking a file checks its size against limits from preferences and asks for confirmation before
 * returning it. Back goes up one level, restoring the scroll offset and the highlighted row from
 * two stacks; from a root it shows the roots list, and a second back finishes.
 */
package com.renlelia.qixin.filemanage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FileManageActivity extends JeActivity implements View.OnClickListener {
    public static final String SELECTED_FILE_PATH = "";
    public static final String TAG = FileManageActivity.class.getSimpleName();
    /**
     * Splits on slashes; it is used only to take the last folder of the external storage path.
     */
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    private ListView mFileList;
    FileListAdapter mListAdapter;
    private TextView mFilePath;
    private TextView mNoSDCardText;
    private File mCurrentFile;
    String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    /** add hl position */
    public int mHlPostion = -1;
    // Before Searching in sdcard, must detect the SDCard Environment
    boolean isSDCardExist;
    private LinearLayout mFileEmptyLayout;


    public static final String FILE_PATH = "File_Path";
    private boolean mPrepareToClose = false;
    /**
     * Roots the user cannot go above. This is either the caller's path alone or the storage roots
     * found at start, and back from one of them shows this set instead of the parent.
     */
    private Set<String> mAncestryPath = new HashSet<String>();
    /** the entries of currnet files */
    private List<FileListItem> mDirectoryEntries = new ArrayList<FileListItem>();
    /** key: full path item: offset */
    private ArrayList<ScrollPositionItem> mListScrollPosition = new ArrayList<ScrollPositionItem>();
    /** cache last view click position */
    private List<Integer> mHLPostionList = new ArrayList<Integer>();
    /**
     * Path given to the last getScrollPositionByPath call; it stays null until that method first
     * runs.
     */
    private String mPreviousPath;
    Drawable mFileIcon = null;
    Drawable mFolderIcon = null;
    Drawable mImageIcon = null;
    boolean isMatchID = false;
    /**
     * 上一个activity传过来的文件路径
     */
    private String mSelectedFilePath = null;
    /**
     * Count of non-hidden entries and the index of the selected file, both filled in by
     * fillselectFileListView.
     */
    int num = 0;
    int postion = 0;
    /**
     * Chat address from the intent, read on every file click to choose which upload limit
     * preference applies.
     */
    private String mJid;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_filemanage);
        Intent intent = getIntent();
        mSelectedFilePath = intent.getStringExtra(FileManageActivity.SELECTED_FILE_PATH);
        mJid = intent.getStringExtra("jid");
        initActionBar();
        initViews();
        setListeners();
        // Runs last because it fills the list, so it needs the views that initViews found.
        detectSDCardEnvironment();
    }

    private void initAncestryPath() {
        mAncestryPath.clear();
        // A caller-supplied path becomes the only root and is listed directly; browseSDCard uses
        // fillselectFileListView while mSelectedFilePath is still set.
        if (!TextUtils.isEmpty(mSelectedFilePath)) {
            mAncestryPath.add(mSelectedFilePath);
            mCurrentFile = new File(mSelectedFilePath);
            browseSDCard(mCurrentFile);
        } else {
            Set<String> results = new HashSet<String>();
            String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            // Without an emulated storage target, the primary root is EXTERNAL_STORAGE, or a fixed
            // fallback path when that is unset.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    results.add("/storage/sdcard0");
                } else {
                    results.add(rawExternalStorage);
                }
            } else {
                String rawUserId;
                // From API 17 on, the user ID is the last folder of the external storage path when
                // it is numeric. For example, /storage/emulated/0 gives 0, so the root becomes
                // EMULATED_STORAGE_TARGET/0; older versions use the target alone.
                if (Build.VERSION.SDK_INT < 17) {
                    rawUserId = "";
                } else {
                    String sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String[] folders = DIR_SEPORATOR.split(sdcardRootPath);
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    // Integer.valueOf only tests the folder name; a NumberFormatException leaves
                    // isDigit false and the user ID empty.
                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException e) {
                    }

                    if (isDigit) {
                        rawUserId = lastFolder;
                    } else {
                        rawUserId = "";
                    }
                }

                if (TextUtils.isEmpty(rawUserId)) {
                    results.add(rawEmulatedStorageTarget);
                } else {
                    results.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                }
            }

            // SECONDARY_STORAGE may hold several roots joined by the path separator, which is a
            // colon on Android. On models whose name matches the checked string, one fixed path is
            // added instead.
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                if (Build.MODEL.contains("vivo")) {
                    Collections.addAll(results, new String[]{"/storage/sdcard0"});
                } else {
                    Collections.addAll(results, rawSecondaryStorages);
                }
            }

            // Because results is a set, a root listed twice appears once; the array follows the
            // set's iteration order, and fillListView sorts it anyway.
            File[] files = new File[results.size()];
            int i = 0;
            for (String result : results) {
                files[i] = new File(result);
                i++;
            }
            fillListView(files);
            // Kept so that backPressed can recognise these roots and rebuild this list.
            mAncestryPath = results;
        }
    }

    @Override
    protected void initViews() {
        mFileList = (ListView) getViewById(R.id.file_list);
        mFilePath = (TextView) getViewById(R.id.path_text);
        mNoSDCardText = (TextView) getViewById(R.id.no_sdcard_text);
        mFileEmptyLayout = (LinearLayout) getViewById(R.id.file_empty_layout);

    }

    @Override
    protected void setListeners() {
        /** Listen to ListView item clicks **/
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The adapter shows mDirectoryEntries itself, so the click position indexes it
                    // directly.
                    final File f = new File(mDirectoryEntries.get(position).getPath());
                    if (f.isDirectory()) {
                        // An unreadable folder is ignored, so nothing is pushed onto the highlight
                        // stack.
                        if (f.listFiles() == null) {
                            return;
                        }
                        // Pushed before descending; upPreDirectory pops it to highlight this row
                        // again after going back.
                        mHLPostionList.add(Integer.valueOf(position));
                        browseSDCard(f);

                        // Summing a tree can be slow, so it runs off the main thread, and the
                        // handler shows the empty layout when the total is zero. A folder that
                        // holds only zero-length files also counts as empty.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Message message = Message.obtain();
                                message.obj = getFileSize(f.getAbsoluteFile()) == 0;
                                handler.sendMessage(message);
                            }
                        }).start();

                    } else {
                        mHLPostionList.add(Integer.valueOf(position));
                        long maxUploadSize = 1073741824;
                        long wifiNoticeSize = 20 * 1024 * 1024;
                        String properyName;
                        String maxSize;
                        // Addresses containing @jecon use the chat room shared limit and all
                        // others the offline limit; each value comes from preferences and the
                        // defaults above apply when it is empty.
                        if (!mJid.contains("@jecon")) {
                            properyName = "plugin.eim.virtualFS.offline.maxUploadFileSize";
                            maxSize = PrefUtils.getSystemPropertyFromPreference(FileManageActivity.this, properyName);
                        } else {
                            properyName = "plugin.eim.virtualFS.chatRoomShared.maxUploadFileSize";
                            maxSize = PrefUtils.getSystemPropertyFromPreference(FileManageActivity.this, properyName);
                        }
                        String wifiSize = PrefUtils.getSystemPropertyFromPreference(FileManageActivity.this,
                                "client.eim.virtualFS.mobile.wifiNoticeFileSize");
                        if (!TextUtils.isEmpty(wifiSize)) {
                            wifiNoticeSize = Long.valueOf(wifiSize);
                        }
                        if (!TextUtils.isEmpty(maxSize)) {
                            maxUploadSize = Long.valueOf(maxSize);
                        }
                        Log.d(TAG, "maxUploadSize " + maxSize + " " + wifiNoticeSize);
                        // There are three outcomes, by length in bytes. Above the upload limit
                        // only a warning is shown and nothing is returned; above the Wi-Fi notice
                        // size (20 MiB by default) the user must confirm; otherwise a plain
                        // confirmation names the file. For example, a 30 MiB file with the default
                        // values gets the Wi-Fi prompt.
                        if (f.length() > maxUploadSize) {
                            String formatString = getResources().getString(R.string.too_big);
                            String warnStr = String.format(formatString, FileManageUtil.convertSize(maxUploadSize));
                            new MaterialDialog.Builder(FileManageActivity.this).theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.send_file_confirm_title))
                                    .content(warnStr).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                        }

                                    }).show();
                        } else if (f.length() > wifiNoticeSize) {

                            new MaterialDialog.Builder(FileManageActivity.this).theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.send_file_confirm_title))
                                    .content(getResources().getString(R.string.wifi_send))
                                    .positiveText(R.string.resume_send).negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                            result(f);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                        }

                                    }).show();
                        } else {
                            String string = String.format(
                                    getResources().getString(R.string.send_file_confirm_content), f.getName());
                            new MaterialDialog.Builder(FileManageActivity.this).theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.send_file_confirm_title)).content(string)
                                    .positiveText(R.string.ok).negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                            result(f);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog materialDialog) {
                                            materialDialog.dismiss();
                                        }
                                    }).show();
                        }

                    }
                } catch (Exception e) {
                    // Any failure in the click, such as an out-of-range position or a size
                    // preference that Long.valueOf cannot parse, is only printed, and the click
                    // does nothing more.
                    e.printStackTrace();
                }

            }

        });
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void initActionBar() {
        // Replaces the action bar content with a custom layout whose back button is routed to
        // onClick.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        TextView title = (TextView) headView.findViewById(R.id.titleText);
        title.setText(R.string.choose_file_to_send);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(headView);
    }

    /**
     * Recursively sums the lengths of all regular files under a directory; a folder whose listing
     * is null adds zero. For example, a folder with a 10-byte file and a subfolder holding a
     * 5-byte file returns 15.
     */
    public Long getFileSize(File files) {
        long size = 0;
        File flist[] = files.listFiles();
        if (flist != null) {
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        }

        return size;
    }

    /**
     * Only ever hides the list; backPressed is what shows it again, and a non-empty result leaves
     * the views unchanged.
     */
    public void doIfFileEmpty(boolean isFileEmpty) {
        if (isFileEmpty) {
            mFileList.setVisibility(View.GONE);
            mFileEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the main thread with the activity, so the background size check's message is
     * handled where views may be changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            boolean isFileEmpty = (Boolean) message.obj;
            doIfFileEmpty(isFileEmpty);
        };
    };

    private void detectSDCardEnvironment() {
        // Without mounted storage only the notice is shown and isSDCardExist stays false, so the
        // next back finishes the activity.
        isSDCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (isSDCardExist) {
            mFileList.setVisibility(View.VISIBLE);
            mNoSDCardText.setVisibility(View.GONE);
            // Get ancestry path of SDCard
            initAncestryPath();
        } else {
            mFileList.setVisibility(View.GONE);
            mNoSDCardText.setVisibility(View.VISIBLE);
        }
    }

    private void upPreDirectory() {
        // Lists the parent first, then pops the last pushed click position and highlights it, so
        // the folder just left is marked in its parent's list. The order matters because browsing
        // replaces the adapter, and the selection must be set on the new one.
        int mHLPostionSize = mHLPostionList.size();
        int mHLLastIndex = mHLPostionSize - 1;
        if (mCurrentFile.getParent() != null)
            browseSDCard(mCurrentFile.getParentFile());
        if (mHLPostionSize > 0) {
            // Add cached position
            mHlPostion = mHLPostionList.get(mHLLastIndex).intValue();
            mListAdapter.setmSelected(mHlPostion);
            mListAdapter.notifyDataSetChanged();
            mHLPostionList.remove(mHLLastIndex);
        }
    }

    private void browseSDCard(File file) {
        // An unreadable folder returns before anything changes, so the current directory and path
        // text stay as they were. A plain file only updates the path text.
        File[] files = file.listFiles();
        if (file.isDirectory() && files == null) {
            return;
        }
        // Reaching any readable directory clears mPrepareToClose, so back no longer closes the
        // activity at once.
        mPrepareToClose = false;
        mFilePath.setVisibility(View.VISIBLE);
        mFilePath.setText(file.getPath());
        if (file.isDirectory()) {
            // Must be set before fillListView, which looks up the scroll position by this path.
            mCurrentFile = file;
            if (mSelectedFilePath == null) {

                fillListView(files);
            } else {
                fillselectFileListView(files);
            }
        }
    }

    private void fillListView(File[] files) {
        // Each call rebuilds the shared entry list from the files sorted by type, passing each
        // file with the list to FileManageUtil.matchFileIcon, and installs a fresh adapter over
        // it. The scroll position is looked up first, because that lookup reads the list view's
        // current first visible row for the folder being left.
        int pos = 0;
        if (mCurrentFile != null) {
            pos = getScrollPositionByPath(mCurrentFile.getPath());
        }
        mDirectoryEntries.clear();

        Arrays.sort(files, new ComparatorUtils.ComparatorFileByType());
        for (File currentFile : files) {
            FileManageUtil.matchFileIcon(this, currentFile, mDirectoryEntries);
        }
        mListAdapter = new FileListAdapter(this, mDirectoryEntries);
        mFileList.setAdapter(mListAdapter);
        mFileList.setSelection(pos);
    }

    private void fillselectFileListView(File[] files) {
        // Lists the caller's folder, then scrolls to and highlights the position of
        // mSelectedFilePath among the non-hidden children. It then clears mSelectedFilePath so
        // later listings use fillListView, and it does not record a scroll offset. For example,
        // children sorted as .x, a, b with b selected leave num at 2 and postion at 1.
        mDirectoryEntries.clear();
        Arrays.sort(files, new ComparatorUtils.ComparatorFileByType());
        for (File currentFile : files) {
            String name = currentFile.getName();
            FileManageUtil.matchFileIcon(this, currentFile, mDirectoryEntries);
            // Count only non-hidden entries to find the position of the selected file
            if (mSelectedFilePath != null && !name.substring(0, 1).equalsIgnoreCase(".")) {
                if (mSelectedFilePath.equals(currentFile.getAbsolutePath())) {
                    postion = num;
                }
                num++;
            }
        }
        mListAdapter = new FileListAdapter(this, mDirectoryEntries);
        mFileList.setAdapter(mListAdapter);
        mFileList.setSelection(postion);
        if (postion >= 0) {
            mListAdapter.setmSelected(postion);
            mListAdapter.notifyDataSetChanged();
        }
        mSelectedFilePath = null;
    }


    /**
     * please invoke only in main thread
     */
    private int getScrollPositionByPath(String path) {
        // Keeps a stack of folder paths, each with the first visible row it had when left. For
        // example, at /s scrolled to row 12, opening /s/a pushes (/s, 12) and returns 0; going
        // back to /s finds /s as the deepest stacked prefix, returns 12 and pops it. The test is a
        // plain string prefix, so /s/ab counts as inside /s/a.
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                // get into...
                int firstVisiblePosition = mFileList.getFirstVisiblePosition();
                // When the folder being left is already the top entry, as when the same path is
                // listed again, its row is updated and reused instead of being pushed a second
                // time.
                if (mListScrollPosition.size() != 0 && mPreviousPath.equals(mListScrollPosition.get(mListScrollPosition.size() - 1).path)) {
                    // giving back
                    // or the same.
                    mListScrollPosition.get(mListScrollPosition.size() - 1).pos = firstVisiblePosition;
                    pos = firstVisiblePosition;
                } else {
                    mListScrollPosition.add(new ScrollPositionItem(mPreviousPath, firstVisiblePosition));
                }
            } else {
                // previous item
                int i = 0;
                // Counts how many stacked folders, from the bottom, are prefixes of the new path;
                // the last of them is the folder being returned to.
                for (; i < mListScrollPosition.size(); i++) {
                    if (path.startsWith(mListScrollPosition.get(i).path)) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (i > 0) {
                    pos = mListScrollPosition.get(i - 1).pos;
                }
                // Drops that entry and everything above it, since the new path is no longer below
                // them; with i equal to 0 the whole stack is cleared.
                for (int j = mListScrollPosition.size() - 1; j >= i - 1; j--) {
                    if (j >= 0) {
                        mListScrollPosition.remove(j);
                    } else {
                        break;
                    }
                }
            }
        }
        // Stored for the next call, which compares against it to tell going deeper from going
        // back.
        mPreviousPath = path;
        return pos;
    }

    public int getFilePostionByPath(String path) {
        File file = new File(path);
        file.length();
        return 1;
    }

    /**
     * One stack entry: a folder path and the first visible row it had when it was left.
     */
    private class ScrollPositionItem {
        String path;
        int pos;

        ScrollPositionItem(String path, int pos) {
            this.path = path;
            this.pos = pos;
        }
    }

    /**
     * Click on a file and return it's path to the caller
     */
    private void result(File file) {
        // Returns the chosen path under FILE_PATH with RESULT_OK and closes, so the caller
        // receives it as its activity result.
        Intent result = new Intent();
        result.putExtra(FILE_PATH, file.getPath());
        setResult(RESULT_OK, result);
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled; repeats while the key is held are
        // ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed();
        }
        return false;
    }

    private void backPressed() {
        // The list is shown again first, so that a folder that was marked empty does not keep the
        // list hidden after leaving it.
        mFileList.setVisibility(View.VISIBLE);
        mFileEmptyLayout.setVisibility(View.GONE);
        // Without storage, or on the back that follows the roots list, the activity closes.
        if (isSDCardExist && !mPrepareToClose) {
            if (mCurrentFile == null) {
                // invoke when SDCard is absent at life cycle of this
                // activity.
                finish();
            } else {
                String path = mCurrentFile.getAbsolutePath();
                // Roots are stored as raw environment strings while the comparison uses the
                // absolute path, so a root matches only when both spell it the same way.
                // A parent that cannot be listed (none, or unreadable) goes back to the roots.
                File parent = mCurrentFile.getParentFile();
                if (!mAncestryPath.contains(path) && parent != null && parent.listFiles() != null) {
                    upPreDirectory();
                } else {
                    // Shows the root set again, hides the path line and sets mPrepareToClose, so
                    // the next back finishes unless the user opens a folder first.
                    int length = mAncestryPath.size();
                    File[] files = new File[length];
                    int i = 0;
                    for (String result : mAncestryPath) {
                        files[i] = new File(result);
                        i++;
                    }
                    fillListView(files);
                    mFilePath.setText("");
                    mFilePath.setVisibility(View.GONE);
                    mPrepareToClose = true;
                }
            }
        } else {
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                // The custom action bar's back button does the same as the hardware back key.
                backPressed();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
