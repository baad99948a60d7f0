/*
 * Lets the user create a team from a typed name and then optionally go on to pick its members.
 * Binding to the core service starts everything: onServiceConnected registers MyNewOrgListener
 * with the new-org manager and then builds the action bar, views and listeners in that order. The
 * create button is enabled only while the name field is non-empty. A click validates the name,
 * escapes it and runs CreateTenementAsynTask, which only sends the request. The outcome arrives
 * later through MyNewOrgListener, whose callbacks post their UI work to mHandler. onDestroy
 * unbinds and removes the listener.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.dialog.NoTitleDialog;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

public class CreateTenementActivity extends JeActivity implements View.OnClickListener {

	public  static final String TAG = CreateTenementActivity.class.getSimpleName();

    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private Button btn_create;
    private EditText et_team_name;
    private View mHeadView;
    private TextView mHeadTitleText;
    private View mHeadTabBack;
    private String mTeamName;
    private ICoreService mCoreService;
    private TextView mFailureTips;
    /**
     * Kept in a field so both of its button handlers can dismiss it.
     */
    private Dialog mCreateSuccDialog = null; /*创建成功之后的dialog*/

    /**
     * Registered on service connection and removed in onDestroy; it is the only path by which the
     * create result reaches this screen.
     */
    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();

    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private boolean mBinded = false;

    /**
     * Created during activity construction on the main thread, so runnables posted from service
     * callbacks run there.
     */
    private Handler mHandler = new Handler();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tenement);
        // UI setup is deferred to onServiceConnected. If binding fails, the views and listeners
        // are never created.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    private final class MyServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // Setup below still runs if this registration throws; the exception is only
                // logged.
                mCoreService.getNewOrgManager().addNewOrgListener(mNewOrgListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // initViews must run before setListeners, because setListeners uses btn_create and
            // et_team_name.
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void initViews() {
        btn_create = (Button)getViewById(R.id.btn_create);
        btn_create.setEnabled(false); // 默认不可用
        // The disabled look is set through the text color, matching what afterTextChanged restores
        // when the field is emptied.
        btn_create.setTextColor(getResources().getColor(R.color.divider_color2));
        et_team_name = (EditText)getViewById(R.id.team_name_edit);
        mFailureTips = (TextView)getViewById(R.id.tips);
    }

    @Override
    protected void setListeners() {
        btn_create.setOnClickListener(this);
        et_team_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, including spaces only; checkName in
                // onClick performs the real validation.
                if(TextUtils.isEmpty(s)){
                    btn_create.setEnabled(false);
                    btn_create.setTextColor(getResources().getColor(R.color.divider_color2));
                }else{
                    btn_create.setEnabled(true);
                    btn_create.setTextColor(getResources().getColor(R.color.white_transparent_all));
                }
            }
        });
    }

    @Override
    protected void initActionBar() {
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        mHeadTitleText = (TextView)mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText(R.string.create_team);
        mHeadTabBack = mHeadView.findViewById(R.id.tab_back);
        mHeadTabBack.setOnClickListener(this);
        mHeadTabBack.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(mHeadView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tab_back:
                Utils.hideKeyBoard(this);
                finish();
                break;

            case R.id.btn_create:
                mTeamName = et_team_name.getText().toString();
                // An empty name does nothing, with no message.
                if(!TextUtils.isEmpty(mTeamName)){
                    // Utils.checkName is called with 20 and false. Results 1, 2 and 3 each show a
                    // matching message and stop. Any other value proceeds to creation.
                    switch (Utils.checkName(mTeamName, 20, false)) {
                        case 1:
                            mFailureTips.setText(getResources().getString(R.string.name_empty));
                            break;
                        case 2:
                            mFailureTips.setText(getResources().getString(R.string.str_team_name_too_long));
                            break;
                        case 3:
                            mFailureTips.setText(getResources().getString(R.string.str_team_name_contain_err_char));
                            break;
                        default:
                            // The escaped form is what gets logged and sent to the service.
                            mTeamName = Utils.encodeEscapeString(mTeamName);
                            JeLog.d(TAG, "Click to CreateTenementAsynTask, mTeamName: " + mTeamName);
                            // execute passes no ICoreService argument; doInBackground uses the
                            // activity's mCoreService field.
                            new CreateTenementAsynTask(mTeamName).execute();
                    }
                }
                break;
        }
    }


    public class CreateTenementAsynTask extends AsyncTask<ICoreService, Integer, Integer>{

        private NoTitleDialog mDoDialog;

        private String mTeamName;

        public CreateTenementAsynTask(String teamName){
            mTeamName = teamName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDoDialog = new NoTitleDialog();
            mDoDialog.setTip(getResources().getString(R.string.str_create_process));
            mDoDialog.show(getSupportFragmentManager(), "doingdialog");
            // Made non-cancelable so back cannot dismiss the progress dialog while the request
            // runs.
            mDoDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(ICoreService... parames) {
            try {
                // The created team is not returned here; success or failure is reported through
                // MyNewOrgListener, and doInBackground always returns null.
                mCoreService.getNewOrgManager().createTenement(mTeamName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer parames) {
            super.onPostExecute(parames);
            // dismissAllowingStateLoss avoids an exception if the activity's state was already
            // saved when the task finishes.
            mDoDialog.dismissAllowingStateLoss();
            Utils.hideKeyBoard(CreateTenementActivity.this);
        }
    }

    /**
     * Both callbacks may throw RemoteException and are invoked through the service. Each does its
     * UI work inside a runnable posted to mHandler rather than touching views directly.
     */
    private class MyNewOrgListener extends NewOrgListener {
        @Override
        public void onCreateTenement(final String tid, final String name) throws RemoteException {
            Log.d(TAG, "onCreateTenement");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.create_team_succ);
                    // The team name from the callback fills the format placeholder in the success
                    // text.
                    String tips = String.format(getResources().getString(R.string.create_team_succ_notify), name);
                    String lBtnName = getResources().getString(R.string.str_buttonback);
                    String rBtnName = getResources().getString(R.string.sub_add_member);
                    // The left button just closes the screen. The right button seeds the pick list
                    // with the new team's members and opens the member picker.
                    mCreateSuccDialog = DialogUtils.showCommonDialog(CreateTenementActivity.this, title,
                            tips, lBtnName, rBtnName,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCreateSuccDialog != null
                                            && mCreateSuccDialog.isShowing()) {
                                        mCreateSuccDialog.dismiss();
                                    }
                                    CreateTenementActivity.this.finish();

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (mCreateSuccDialog != null
                                            && mCreateSuccDialog.isShowing()) {
                                        mCreateSuccDialog.dismiss();
                                    }

                                    /*清空pickList*/
                                    try {
                                        // The pick list is shared through the contact manager. It
                                        // is cleared first, then refilled with one PickContact per
                                        // jid that PositionHelper maps to this tid, so the picker
                                        // opens showing exactly those members.
                                        mCoreService.getContactManager().getPickList().clearPickList();
                                        List<String> members = PositionHelper.getHelperInstance(CreateTenementActivity.this)
                                                .getJidsByTids(tid);
                                        for(String m : members){
                                            mCoreService.getContactManager().getPickList().addPickedContact(new PickContact(m, false));
                                        }

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    /*进入选择成员界面*/
                                    Intent intent = new Intent(CreateTenementActivity.this, PickMemberActivity.class);
                                    // Passes the value 304 under pick_member_type, along with the
                                    // tid of the new team.
                                    intent.putExtra("pick_member_type", 304);
                                    intent.putExtra("tid", tid);
                                    startActivity(intent);

                                    // Finishes so that going back from the picker does not return
                                    // to this form.
                                    CreateTenementActivity.this.finish();
                                }
                            });
                    mCreateSuccDialog.show();
                }
            });
        }

        @Override
        public void onCreateFailure() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This path explicitly makes the tips view visible before setting the network
                    // message.
                    mFailureTips.setVisibility(View.VISIBLE);
                    mFailureTips.setText(getResources().getString(R.string.str_network_unavailable));
                }
            });
        }
    }
    @Override
	    public void onDestroy(){
	    	super.onDestroy();
	    	if (mBinded) {
				unbindService(mServiceConnection);
				mBinded = false;
			}
	    	try {
				// mCoreService is null if the service never connected, so the null check comes
				// first; the listener is then removed from the new-org manager.
				if (mCoreService!=null && mCoreService.getContactManager()!=null) {
					mCoreService.getNewOrgManager().removeNewOrgListener(mNewOrgListener);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    	// Dropping the reference after removal means no later callback can be routed through
	    	// this activity's listener field.
	    	mNewOrgListener = null;
	    }

}
