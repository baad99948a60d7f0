/*
 * Shows the full department chain for a tid and jid pair. newIntent stores the two ids as extras.
 * onCreate reads them back, sets up the action bar and binds to the core service by explicit
 * component. Once the connection arrives, MyServiceConnection fetches the org manager and calls
 * initOnService. That starts GetFullDepartment, which queries the department list off the UI
 * thread and appends one text view per entry to the content view, which must be a LinearLayout for
 * the cast to succeed. The binding is released in onDestroy only if bindService accepted it.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.loadimageutils.asynctask.AsyncTask;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class DepartmentInfoActivity extends JeActivity {
    private static final String TAG = DepartmentInfoActivity.class.getSimpleName();

    /**
     * One explicit-component intent shared by every instance; the static block fills in the
     * package and class, so binding targets that service class by name.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    private static final String KEY_TID = "key_tid";
    private static final String KEY_JID = "key_jid";
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private ICoreService mCoreService;
    private INewOrgManager mNewOrgManager;
    private String mTid;
    private String mJid;
    /**
     * Holds bindService's return value so onDestroy unbinds only an accepted connection; it is
     * reset afterwards so a repeated onDestroy does nothing.
     */
    private boolean mBinded = false;

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    /**
     * The extras are read back in onCreate under the same keys, and tid and jid are passed in that
     * order to getFullDepartment.
     */
    public static Intent newIntent(Context context, String tid, String jid) {
        Intent intent = new Intent(context, DepartmentInfoActivity.class);
        intent.putExtra(KEY_TID, tid);
        intent.putExtra(KEY_JID, jid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_layout);

        mTid = getIntent().getStringExtra(KEY_TID);
        mJid = getIntent().getStringExtra(KEY_JID);

        initActionBar();
        // Nothing is fetched here; loading begins only after the binding completes and
        // onServiceConnected runs.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, 128);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initActionBar() {
        // setup headView
        View headView = LayoutInflater.from(this)
                .inflate(R.layout.actionbar_layout6, null);
        TextView titleText = (TextView) headView.findViewById(R.id.titleText);
        titleText.setText(R.string.title_department);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        // INVISIBLE hides the button but keeps its space in the header, so the title keeps its
        // position.
        headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initOnService() {
        // Each call creates a new cached thread pool for this one task; mTid and mJid arrive as
        // params[0] and params[1].
        new GetFullDepartment().executeOnExecutor(Executors.newCachedThreadPool(), mTid, mJid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    private final class MyServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);

            try {
                // If this remote call throws, the exception is only printed and initOnService
                // still runs.
                mNewOrgManager = mCoreService.getNewOrgManager();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            initOnService();
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    }

    private class GetFullDepartment extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... params) {
            List<String> list;
            try {
                list = mNewOrgManager.getFullDepartment(params[0], params[1]);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure yields an empty list, so onPostExecute adds no views.
                list = Collections.emptyList();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<String> departs) {
            // Runs on the UI thread; entries are added in list order, one TextView each, and an
            // empty list leaves the layout unchanged.
            for (String department : departs) {
                TextView textView = new TextView(DepartmentInfoActivity.this);
                textView.setText(department);
                textView.setTextColor(getResources().getColor(R.color.sub_title_color));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, while the text size above is 20 scaled pixels.
                lp.setMargins(20, 20, 20, 20);
                textView.setLayoutParams(lp);

                ((LinearLayout) getContentView()).addView(textView);
            }
        }
    }
}
