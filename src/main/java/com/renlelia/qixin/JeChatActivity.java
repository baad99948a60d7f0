/*
 * Abstract base for screens that show a member grid and a toggle switch. It holds the shared back
 * button, grid adapter, busy flag and command type, and declares hooks to load and refresh member
 * data and reflect a new switch state. It registers as click, checked-change and confirm-dialog
 * listener, leaving the handling to subclasses.
 */
package com.renlelia.qixin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.renlelia.qixin.ui.adapter.MemberGridAdapter;
import com.renlelia.qixin.ui.dialog.ModifyConfirmDialog;

public abstract class JeChatActivity extends JeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ModifyConfirmDialog.ModifyConfirmDialogClickListener {
    private static final String TAG = JeChatActivity.class.getSimpleName();

    protected ImageView mBackBtn;
    protected MemberGridAdapter mMemberGridAdapter;
    protected boolean isDoAsynTask;
    protected String mCmdType = "";
    protected Activity mActivity;
    protected Context mContext;

    public JeChatActivity() {
    }

    /**
     * Activities created by the framework use the no-argument constructor, so mActivity and
     * mContext stay null unless a subclass sets them.
     */
    public JeChatActivity(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    protected abstract void initMemberData();

    protected abstract void upDateMemberData();

    protected abstract void updateSwitchStatus(boolean newStatus);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
