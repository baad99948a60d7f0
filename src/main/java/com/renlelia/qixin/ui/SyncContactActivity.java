/*
 * Screen that uploads the phone's contacts to the server or replaces them with the server's copy,
 * working through a bound core service. onCreate binds the service; once it connects, initOnServer
 * registers the sync listener and buildView runs a count query that fills in the server and local
 * totals. A button press opens a confirm dialog, and onYesClick starts the upload task or the
 * download task. Timer tasks and service callbacks post codes to mHandler, which moves the shared
 * mProgress counter shown on the active button. Both flows end in queryContactsCountAfter, which
 * re-counts with AFTER_SYNC and switches to the result view.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IContactSyncListener;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.dialog.ConfirmDialog;
import com.renlelia.qixin.ui.dialog.ConfirmDialogClickListener;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.utils.PathUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class SyncContactActivity extends SherlockFragmentActivity implements View.OnClickListener,ConfirmDialogClickListener {
    private static final String TAG = SyncContactActivity.class.getSimpleName();

    private ICoreService mCoreService;
    /**
     * Registered with the service in initOnServer and removed in onDestroy, so the service can
     * report download progress, errors and completion.
     */
    private IContactSyncListener mContactSyncListener = new ContactSyncListener();
    /**
     * Explicit intent naming the core service's package and class, so binding does not depend on
     * intent resolution.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true, so a failed bind or
     * a redirect to the welcome screen never unbinds a connection that was never made.
     */
    private boolean mBinded = false;
    
    /**
     * Each AsyncTask instance can execute only once, so buildView and queryContactsCountAfter
     * replace this reference before every run.
     */
    private AsyncQueryContactsCountTask mQueryContactsCountTask;
    
    /**
     * Message codes for mHandler; the upload task also reuses them as its onProgressUpdate values,
     * which is why QUERY_URL_SUCC through UPLOAD_SUCC exist.
     */
    private static final int SYNC_COMPLETED = 0;
    private static final int SYNC_FAIL = 1;
    private static final int UPLOADING_CONTACTS = 2;
    private static final int DOWNLOADING_CONTACTS = 3;
    private static final int DECOMPRESS_CSV = 4;
    private static final int GET_COUNT_SUCC = 5;
    private static final int GET_COUNT_FAIL = 6;
    private static final int QUERY_URL_SUCC = 7;
    private static final int GENERATE_CSV_SUCC = 8;
    private static final int UPLOAD_SUCC = 9;
    
    /**
     * Argument to the count query; AFTER_SYNC also tells the service the sync has finished.
     */
    private static final int BEFORE_SYNC = 0;
    private static final int AFTER_SYNC = 1;
    
    private Button mUploadBtn;
    private Button mDownloadBtn;
    private TextView mResultText;
    private TextView mServerCountText;
    private TextView mLocalCountText;
    private ImageView mSynImage;
    

    /**
     * Written by the count query's background thread and shown by the GET_COUNT_SUCC handler; -1
     * from the service marks a failed count.
     */
    private int mServerCount = 0;
    private int mLocalCount = 0;
    /**
     * Percentage shown on whichever button is active. It is capped below 100 until
     * queryContactsCountAfter writes 100 straight into the label text.
     */
    private int mProgress = 0;
    /**
     * True from showSyningView until a show*View method resets it; while true, back key and back
     * tab are ignored, and a successful count shows the result view.
     */
    private boolean mIsSyning = false;
    /**
     * Set on button click before the confirm dialog; chooses which button shows progress and which
     * one is grayed.
     */
    private boolean mIsUpload = false;
    
    /**
     * Runs on the UI thread, so timer threads and binder callbacks send messages here instead of
     * touching views themselves.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SYNC_COMPLETED:
                    queryContactsCountAfter();
                    break;
                case SYNC_FAIL:
                    showCommonView();
                    Toast.makeText(SyncContactActivity.this, getResources().getString(R.string.contact_syn_fail), Toast.LENGTH_SHORT).show();
                    break;
                case UPLOADING_CONTACTS:  
                    // Random tick: Math.random()*2 truncates to 0 or 1, so progress creeps up at
                    // most one point per timer period and stops at 99.
                    mProgress += Double.valueOf(Math.random()*2).intValue();
                    if(mProgress >= 100){
                        mProgress = 99;
                    }
                    mUploadBtn.setText(String.format(getResources().getString(R.string.contact_syn_uploading), mProgress));
                    break;
                case DOWNLOADING_CONTACTS:
                    // Download transfer fills only the first 70 points. Example: at 10 with a
                    // schedule of 0.5, 10 + 35.0 = 45; the compound assignment truncates any
                    // fraction back to int, and anything past 70 is clamped.
                    if(!mIsUpload && mProgress <= 70){
                        mProgress += (70 * (Double) msg.obj);
                        if(mProgress > 70){
                            mProgress = 70;
                        }
                        mDownloadBtn.setText(String.format(getResources().getString(R.string.contact_syn_downloading), mProgress));
                    }
                    break;
                case DECOMPRESS_CSV:
                    // Same random 0-or-1 tick as the upload case, used by both the download and
                    // insert timers and capped at 99.
                    mProgress += Double.valueOf(Math.random()*2).intValue();
                    if(mProgress >= 100){
                        mProgress = 99;
                    }
                    mDownloadBtn.setText(String.format(getResources().getString(R.string.contact_syn_downloading), mProgress));
                    break;
                case GET_COUNT_SUCC:
                    // A count that finishes during a sync ends that sync, so the result view is
                    // shown; otherwise the plain view comes back.
                    if(mIsSyning) showResultView();
                    else showCommonView();    
                    mServerCountText.setText(new StringBuilder("").append(mServerCount).toString());
                    mLocalCountText.setText(new StringBuilder("").append(mLocalCount).toString());
                    break;
                case GET_COUNT_FAIL:
                    Toast.makeText(SyncContactActivity.this, getResources().getString(R.string.contact_syn_get_count_fail), Toast.LENGTH_SHORT).show();
                    // Grays and disables both buttons, so no sync can start while either count is
                    // unknown.
                    showGetCountFailView();
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the core service is not running, this screen hands off to the welcome screen and
        // closes. No layout, task or binding is set up, which onDestroy's null and mBinded checks
        // allow for.
        if(!JeApplication.isCoreServiceRunning(this)){           
            Intent i = new Intent(this,WelcomeActivity.class);
            startActivity(i);   
            finish();
        }
        else{
             setContentView(R.layout.contact_syn_layout);
            
             // Created here but run only after the service connects, because doInBackground calls
             // through mCoreService.
             mQueryContactsCountTask = new AsyncQueryContactsCountTask();
     
             // 绑定Service
             mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
        }        
      
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {            
            // Stop a pending count query so it does not dismiss its dialog or post to mHandler
            // after the activity is gone.
            if (mQueryContactsCountTask != null && !mQueryContactsCountTask.isCancelled()) {
                mQueryContactsCountTask.cancel(true);
            }
            // Unregister before unbinding so the service drops its reference to this listener; a
            // RemoteException is only logged and the unbind below still runs.
            if(mCoreService != null){
                mCoreService.getLocalContactManager().removeContactSyncListener(mContactSyncListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (mBinded) {
            unbindService(mServConn);
        }
        
    }
    
    public void buildActionBar(){
        
        // Custom action bar with a title and a back tab; the members button from the shared layout
        // is hidden but keeps its space.
        View mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout3, null);           
        TextView mTitleTv = (TextView) mHeadView.findViewById(R.id.titleText);
        mTitleTv.setText(getResources().getString(R.string.contact_synchronous_setting));        
        View viewBack = mHeadView.findViewById(R.id.tab_back);
        viewBack.setOnClickListener(this);
        View viewMenu = mHeadView.findViewById(R.id.tab_add_members);
         viewMenu.setVisibility(View.INVISIBLE);      
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    
    public void buildView(){
        buildActionBar();
        mUploadBtn = (Button)findViewById(R.id.contact_syn_upload_btn);
        mDownloadBtn = (Button)findViewById(R.id.contact_syn_download_btn);
        mResultText = (TextView)findViewById(R.id.contact_syn_result_text);
        mServerCountText = (TextView)findViewById(R.id.contact_syn_server_text);
        mLocalCountText = (TextView)findViewById(R.id.contact_syn_local_text);
        mSynImage = (ImageView)findViewById(R.id.contact_syn_result_image);
        
         
        mUploadBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        //显示服务端、本地通信录信息
        if (mQueryContactsCountTask.getStatus() != AsyncTask.Status.PENDING) {
            mQueryContactsCountTask = new AsyncQueryContactsCountTask();
        }
        mQueryContactsCountTask.execute(BEFORE_SYNC);
    }

    public void initOnServer(){
        try {
            // Registration comes before buildView so the listener is in place before any sync can
            // be started from the buttons.
            mCoreService.getLocalContactManager().addContactSyncListener(mContactSyncListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
        buildView();
    }
    
    public void showSyningView(){
        mIsSyning = true;
        mResultText.setVisibility(View.GONE);
        mSynImage.setVisibility(View.VISIBLE);
        // Grays only the button not in use; the active one keeps its color to show progress text.
        // Both buttons are disabled.
        if(mIsUpload) mDownloadBtn.setBackgroundResource(R.drawable.seting_btn_gray);
        else mUploadBtn.setBackgroundResource(R.drawable.seting_btn_gray);
        mUploadBtn.setClickable(false);
        mDownloadBtn.setClickable(false);
    }
    
    /**
     * Restores the idle state after a failure or a count outside a sync; it does not reset
     * mProgress.
     */
    public void showCommonView(){
        mIsSyning = false;
        mResultText.setVisibility(View.GONE);
        mSynImage.setVisibility(View.VISIBLE);
        mUploadBtn.setClickable(true);
        mDownloadBtn.setClickable(true);
        mDownloadBtn.setBackgroundResource(R.drawable.green_button_selector);
        mUploadBtn.setBackgroundResource(R.drawable.blue_button_selector);
        mDownloadBtn.setText(getResources().getString(R.string.contact_syn_download));
        mUploadBtn.setText(getResources().getString(R.string.contact_syn_upload));
    }
    
    public void showGetCountFailView(){
        mIsSyning = false;
        mResultText.setVisibility(View.GONE);
        mSynImage.setVisibility(View.VISIBLE);
        // Counts are blanked because a failed query leaves no numbers worth showing.
        mServerCountText.setText("");
        mLocalCountText.setText("");
        mUploadBtn.setBackgroundResource(R.drawable.seting_btn_gray);
        mDownloadBtn.setBackgroundResource(R.drawable.seting_btn_gray);
        mUploadBtn.setClickable(false);
        mDownloadBtn.setClickable(false);
    }
    
    /**
     * Ends a sync: swaps the image for the result text, re-enables both buttons and resets
     * mProgress so the next sync starts from 0.
     */
    public void showResultView(){
        mIsSyning = false;
        mSynImage.setVisibility(View.GONE);
        mResultText.setVisibility(View.VISIBLE);
        mUploadBtn.setClickable(true);
        mDownloadBtn.setClickable(true);
        mDownloadBtn.setBackgroundResource(R.drawable.green_button_selector);
        mUploadBtn.setBackgroundResource(R.drawable.blue_button_selector);
        mDownloadBtn.setText(getResources().getString(R.string.contact_syn_download));
        mUploadBtn.setText(getResources().getString(R.string.contact_syn_upload));
        mProgress = 0;
    }
    
    public void queryContactsCountAfter(){
        // Shows 100 on the active button while the final count runs; the GET_COUNT_SUCC handler
        // then replaces it with the idle label.
        if (mIsUpload) mUploadBtn.setText(String.format(getResources().getString(R.string.contact_syn_uploading), 100));
        else mDownloadBtn.setText(String.format(getResources().getString(R.string.contact_syn_downloading), 100));
        mQueryContactsCountTask = new AsyncQueryContactsCountTask();
        mQueryContactsCountTask.execute(AFTER_SYNC);
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back is swallowed while a sync is running so the activity is not left mid-transfer.
            if(!mIsSyning) return super.onKeyDown(keyCode, event);
            else return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                if(!mIsSyning){
                    finish();
                }
                break;
            case R.id.contact_syn_upload_btn:
                // mIsUpload is set before the user confirms, so it already decides the button
                // layout when onYesClick calls showSyningView.
                mIsUpload = true;
                ConfirmDialog uploadWarningDialog = new ConfirmDialog();
                uploadWarningDialog.setTitle(getResources().getString(R.string.contact_synchronous_setting));
                uploadWarningDialog.setTip(getResources().getString(R.string.contact_syn_upload_warning));
                // The code passed to setDoWhat comes back through onYesClick and selects which
                // task to start.
                uploadWarningDialog.setDoWhat(UPLOADING_CONTACTS);
                uploadWarningDialog.show(getSupportFragmentManager(),"UploadWarningDialog");
                break;
            case R.id.contact_syn_download_btn:
                mIsUpload = false;
                ConfirmDialog downloadWarningDialog = new ConfirmDialog();
                downloadWarningDialog.setTitle(getResources().getString(R.string.contact_synchronous_setting));
                downloadWarningDialog.setTip(getResources().getString(R.string.contact_syn_download_warning));
                downloadWarningDialog.setDoWhat(DOWNLOADING_CONTACTS);
                downloadWarningDialog.show(getSupportFragmentManager(),"DownloadWarningDialog");
                break;
        }
    }

    @Override
    public void onYesClick(int doWhat) {
        // Locks the buttons right away; each task's onPreExecute calls showSyningView again, which
        // only repeats the same settings.
        showSyningView();
        switch (doWhat) {
            case UPLOADING_CONTACTS:
                new AsyncUploadContactsTask().execute();
                break;
            case DOWNLOADING_CONTACTS:
                new AsyncDownloadContactsTask().execute();
                break;
        }
    }

    @Override
    public void onNoClick(int doWhat) {
        
    }

    /**
     * Binder callbacks from the service; view work is forwarded through mHandler.
     */
    class ContactSyncListener extends IContactSyncListener.Stub {
        @Override
        public void onDownloading(double schedule) throws RemoteException {
            // schedule is passed on as a Double, which the DOWNLOADING_CONTACTS case multiplies by
            // 70.
            Message msg = mHandler.obtainMessage(DOWNLOADING_CONTACTS,Double.valueOf(schedule));
            msg.sendToTarget();
        }

        @Override
        public void onDownloadError() throws RemoteException {
            Message msg = mHandler.obtainMessage(SYNC_FAIL);
            msg.sendToTarget();
        }

        @Override
        public void onCompleted() throws RemoteException {
            // Once the transfer is reported complete, the bar jumps to 30 and the downloaded file
            // is processed by AsyncInsertDBTask.
            mProgress = 30;
            new AsyncInsertDBTask().execute();
        }
    }

    class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wrap the binder, then register the listener and build the screen; nothing uses
            // mCoreService before this point.
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
    
    /**
     * Fetches server and local counts off the UI thread behind a progress dialog and reports the
     * outcome through GET_COUNT_SUCC or GET_COUNT_FAIL.
     */
    class AsyncQueryContactsCountTask extends AsyncTask<Integer, Boolean, Boolean> {
        private DoingDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new DoingDialog();
            dialog.setTitle(getResources().getString(R.string.contact_syn_get_count_title));
            dialog.setTip(getResources().getString(R.string.contact_syn_get_count_tip));
            dialog.show(getSupportFragmentManager(), "doingDialog");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // dismissAllowingStateLoss lets the dialog close even if the activity state has
            // already been saved.
            dialog.dismissAllowingStateLoss();
            if (result) {
                Message msg = mHandler.obtainMessage(GET_COUNT_SUCC);
                msg.sendToTarget();
            } else {
                Message msg = mHandler.obtainMessage(GET_COUNT_FAIL);
                msg.sendToTarget();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result =false;
            int doWhat = params[0];
            try {
                mServerCount = mCoreService.getLocalContactManager().getServerCount();
                mLocalCount = mCoreService.getLocalContactManager().getLocalCount();
                // Success needs both counts to differ from -1; a RemoteException leaves result
                // false, so the GET_COUNT_FAIL path runs.
                if(-1 != mServerCount && -1 != mLocalCount) result = true;
                if(doWhat == AFTER_SYNC){
                    // Only the post-sync query reports the finish to the service, and it does so
                    // only if both count calls returned without throwing.
                    mCoreService.getLocalContactManager().fireContactsSyncFinish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    
    /**
     * Runs the service's CSV download. While it runs, a timer ticks DECOMPRESS_CSV once a second
     * and listener callbacks add the transfer share.
     */
    class AsyncDownloadContactsTask extends AsyncTask<Boolean, Boolean, Boolean> {
        private Timer mTimer = new Timer();
        private TimerTask mTimerTask ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSyningView();
            mTimerTask = new TimerTask(){
                @Override
                public void run() {
                    Message msg = mHandler.obtainMessage(DECOMPRESS_CSV);
                    msg.sendToTarget();
                }};
            // No initial delay and a 1000 ms period; each task owns its Timer, whose thread ends
            // with mTimer.cancel() in onPostExecute.
            mTimer.schedule(mTimerTask, 0, 1000);       
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            mProgress = 0;
            mTimerTask.cancel();   
            mTimer.cancel();
            // Only failure is posted here. A successful download goes on through
            // ContactSyncListener.onCompleted, which starts the insert step.
            if (!result) {
                Message msg = mHandler.obtainMessage(SYNC_FAIL);
                msg.sendToTarget();
            }                   
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result =false;
            try {
                if(mCoreService.getLocalContactManager().downLoadCSV()) result = true;   
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    
    /**
     * Unpacks the downloaded contacts file through the service while a timer advances the bar from
     * 30, then posts SYNC_COMPLETED or SYNC_FAIL.
     */
    class AsyncInsertDBTask extends AsyncTask<Boolean, Boolean, Boolean> {
        private Timer mTimer = new Timer();
        private TimerTask mTimerTask ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTimerTask = new TimerTask(){
                @Override
                public void run() {
                    if(mProgress < 100){
                        Message msg = mHandler.obtainMessage(DECOMPRESS_CSV);
                        msg.sendToTarget();
                    }
                }};
            mTimer.schedule(mTimerTask, 0, 1000);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mTimerTask.cancel();   
            mTimer.cancel();
            if (result) {               
                Message msg = mHandler.obtainMessage(SYNC_COMPLETED);
                msg.sendToTarget();
            } else {
                Message msg = mHandler.obtainMessage(SYNC_FAIL);
                msg.sendToTarget();
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean b;
            try {
                // Returns the service's answer directly; a RemoteException is logged and counted
                // as failure.
                b =  mCoreService.getLocalContactManager().decompress(PathUtils.SYNC_CONTACTS_FILE_PATH_DOWN);
            } catch (RemoteException e) {
                e.printStackTrace();
                b = false;
            }
            return b;
        }
    }
   
    
    /**
     * Upload pipeline. Each stage result is published as a message code and applied on the UI
     * thread in onProgressUpdate, while a timer adds small random ticks in between.
     */
    class AsyncUploadContactsTask extends AsyncTask<Boolean, Integer , Boolean> {
        private Timer mTimer = new Timer();
        private TimerTask mTimerTask ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSyningView();
            mTimerTask = new TimerTask(){
                @Override
                public void run() {
                    if(mProgress < 100){
                        Message msg = mHandler.obtainMessage(UPLOADING_CONTACTS);
                        msg.sendToTarget();
                    }
                }};
            mTimer.schedule(mTimerTask, 0, 1000);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            // Only stops the timer and resets progress; success and failure are handled earlier
            // through publishProgress.
            mProgress = 0;
            mTimerTask.cancel();   
            mTimer.cancel();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {          
            try {
                // Four service calls run in order: upload URI, CSV generation, CSV upload, then
                // processing on the server. The first failure publishes SYNC_FAIL and stops the
                // rest; an empty URI string counts as failure.
                if ("".equals(mCoreService.getLocalContactManager().queryUploadUri())) {
                    JeLog.d(TAG, "queryUploadUri fail");
                    publishProgress(SYNC_FAIL);              
                    return false;
                }
                publishProgress(QUERY_URL_SUCC);              
                if (!mCoreService.getLocalContactManager().generateCSV(false)) {
                    JeLog.d(TAG, "generateCSV fail");
                    publishProgress(SYNC_FAIL);
                    return false;
                }
                publishProgress(GENERATE_CSV_SUCC);
                if (!mCoreService.getLocalContactManager().upLoadCSV()) {
                    JeLog.d(TAG, "upLoadCSV fail");
                    publishProgress(SYNC_FAIL);
                    return false;
                }
                publishProgress(UPLOAD_SUCC);
                if (!mCoreService.getLocalContactManager().processUploadedContacts()) {
                    JeLog.d(TAG, "processUploadedContacts fail");
                    publishProgress(SYNC_FAIL);
                    return false;
                }
                // Published before doInBackground returns, so the final count query starts while
                // the timer is still running.
                publishProgress(SYNC_COMPLETED);
              
            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure at any stage is handled like a failed stage.
                publishProgress(SYNC_FAIL);
                return false;
            }
            return true;
        }
        
        /**
         * Milestones only raise mProgress. Example: at 3 when the URL query succeeds it becomes 5,
         * but at 52 when the CSV is generated it stays 52, so random ticks already shown are never
         * undone.
         */
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case SYNC_COMPLETED:
                    queryContactsCountAfter();
                    break;
                case SYNC_FAIL:
                    // Reset here because showCommonView leaves mProgress unchanged.
                    mProgress = 0;
                    showCommonView();
                    Toast.makeText(SyncContactActivity.this, getResources().getString(R.string.contact_syn_fail), Toast.LENGTH_SHORT).show();
                    break;
                case QUERY_URL_SUCC:
                    if(mProgress < 5){
                        mProgress = 5;
                        mUploadBtn.setText(String.format(getResources().getString(R.string.contact_syn_uploading), mProgress));
                    }
                    break;
                case GENERATE_CSV_SUCC:
                    if(mProgress < 50){
                        mProgress = 50;
                        mUploadBtn.setText(String.format(getResources().getString(R.string.contact_syn_uploading), mProgress));
                    }
                    break;
                case UPLOAD_SUCC:
                    if(mProgress < 90){
                        mProgress = 90;
                        mUploadBtn.setText(String.format(getResources().getString(R.string.contact_syn_uploading), mProgress));
                    }
                    break;
            }
        }
                 
    }


}
