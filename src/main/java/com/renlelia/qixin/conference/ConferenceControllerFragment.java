/*
 * Builds a conference-call member list and starts or finishes the call through the remote
 * conference manager. Typed numbers and contacts picked elsewhere are checked in the contact
 * manager's check list; updateMembers rebuilds mConfMembersList from that list with the admin's
 * own vcard first, and the list adapter draws from it. Starting flattens the list into one entry
 * per checked phone and sends it from ConfAsyncTask. ConferenceListener receives member and
 * conference notifications on binder threads and posts codes to mHandler, which redraws the view
 * and switches the menu between begin and finish. initOnService must run before initView, and
 * onDestroy removes the listener that initOnService added.
 */
package com.renlelia.qixin.conference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceListener;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.DialogActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.AutoCompleteAdapter;
import com.renlelia.qixin.ui.fragment.MessageFragment;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.ui.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * mConfMembersList, mIsInConference and mConfSN are read and written by the background task, the
 * binder listener, the handler and the click listeners.
 */
public class ConferenceControllerFragment extends SherlockFragment {
    // LogCat
    private static final String TAG = "ConferenceControllerFragment";
    // member add from contacts
    private Button mAddFromContactBtn, mAddBtn;
    // members list
    private ListView mMemberListView;
    // members list adapter
    private ConfCtrlListAdapter mConfCtrlListAdapter;
    // add member from input number
    private EditText mSearchEditText;
    /**
     * Shown in place of the member list whenever the member adapter is empty, as decided in
     * refreshView; tapping it hides the soft keyboard.
     */
    private LinearLayout mEmptyLayout;
    /**
     * Occupies the same area as the member list; hideMemberListView and hideSearchResultView
     * switch between the two.
     */
    private ListView mSearchResultListView;

    /**
     * Built in initView over the contact manager's check list and filtered once the search text
     * reaches two characters.
     */
    private AutoCompleteAdapter mSearchResultAdapter;
    // 缓存会议成员
    private ArrayList<ConfMemberInfo> mConfMembersList = new ArrayList<ConfMemberInfo>();
    // 与PIM建立连接的AIDL接口
    private IXmppConnection mXmppConnection;
    // 联系人管理器
    private IContactManager mContactManager;
    // 会议管理器
    private IConferenceManager mConferenceManager;
    // 与会里面自己的vcard
    private Vcard mAdminVcard;
    // 进度条
    private ProgressDialog mProgressDialog;
    // 监听程序
    private ConferenceListener mConferenceListener = new ConferenceListener();
    // 资源文件管理
    private Resources mRes;
    // 会议sn，会议id
    private String mConfSN = "";
    // 会议是否进行中
    private boolean mIsInConference = false;
    // Handler
    private Handler mHandler = new Handler() {
        // The Handler is bound to the looper of the thread that constructed the fragment, so the
        // background task and binder callbacks route view changes through these codes.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Posted by onConfMemberStatusNty after it updates a phone's role and status; this
            // only redraws.
            case 260:
                refreshView();
                break;
            // Posted after a successful start and by endConf; the menu state is chosen from
            // mIsInConference, which the sender has already changed.
            case 261:
                if (!mIsInConference) {
                    // Clears the contact manager's checks and the local list, so the member list
                    // is empty again once a conference ends.
                    clearCheck();
                    mClearConfMenuItem.setVisible(true);
                    mBeginConfMenuItem.setTitle(getResources().getString(R.string.begin_conf));
                    mConfCtrlListAdapter.notifyDataSetChanged();
                    // Only endConf attaches text here; the start-success message carries none, so
                    // nothing is shown then.
                    if (msg.obj != null) {
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mClearConfMenuItem.setVisible(false);
                    mBeginConfMenuItem.setTitle(getResources().getString(R.string.finish_conf));
                    mConfCtrlListAdapter.notifyDataSetChanged();
                }
                refreshView();
                break;
            // Posted by onConferenceConnectNotify for state 201 while a conference with a serial
            // is active.
            case 262:
                restoreConference();
                break;
            // Codes 263 and 264 both just show msg.obj as a toast; 263 comes from the member
            // limit, a failed start and endConfFail, 264 from a list with fewer than two entries.
            case 263:
                if (getActivity() != null && msg.obj != null) {
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 264:
                if (getActivity() != null && msg.obj != null) {
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            // Posted when the flattened list is shorter than the member list; the DialogActivity
            // result for request code 24 returns to onActivityResult, which starts ConfAsyncTask
            // only on YES.
            case 265:
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra("request_code", 24);
                startActivityForResult(i, 24);
                break;
            default:
                break;
            }
        }
    };
    // fragment 的View
    View mView;
    private MenuItem mClearConfMenuItem;
    private MenuItem mBeginConfMenuItem;
    private ArrayList<ConfMemberInfo> mMemberInfo;
    private JeApplication mApplication;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are cached here because the listener and the task read mRes later.
        mRes = getResources();
        // The layout is inflated with no parent, so the view is detached until the framework
        // attaches the returned view.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.conference_control_view, null);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getTabHost().setTag(R.layout.conference_control_view, this);
        // mApplication must be set here, before onActivityCreated, because initOnService reads its
        // server domain.
        mApplication = (JeApplication) getActivity().getApplicationContext(); 
        return mView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initOnService has to come first: initView builds both adapters from mXmppConnection and
        // mContactManager.
        initOnService();
        initView(mView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // This removes the listener added in initOnService.
            mConferenceManager.removeConferenceListener(mConferenceListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu,
     * com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 302, 312 and 313 are the ones dispatched in onOptionsItemSelected.
        menu.add(0, 302, 0, mRes.getString(R.string.exit)).setIcon(R.drawable.ic_menu_quit); // 退出
        mBeginConfMenuItem = menu.add(0, 312, 1, getResources().getString(R.string.begin_conf));
        mBeginConfMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // 开始会议
        mClearConfMenuItem = menu.add(0, 313, 2, getResources().getString(R.string.conf_clear_list));
        mClearConfMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // 清空列表
        // This mirrors the handler's 261 branch, so a menu created during a conference shows the
        // finish title and hides the clear item.
        if (!mIsInConference) {
            mClearConfMenuItem.setVisible(true);
            mBeginConfMenuItem.setTitle(getResources().getString(R.string.begin_conf));
        } else {
            mClearConfMenuItem.setVisible(false);
            mBeginConfMenuItem.setTitle(getResources().getString(R.string.finish_conf));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled below.
        switch (item.getItemId()) {
        case 302:
            Intent iExit = new Intent(getActivity(), MainActivity.class);
            // MainActivity is started with the extra main_new_intent set to 101.
            iExit.putExtra("main_new_intent", 101);
            startActivity(iExit);
            break;
        case 312:
            // The flattened list is kept in mMemberInfo because ConfAsyncTask reads that field
            // when it starts the call.
            if (!mIsInConference) {
                mMemberInfo = (ArrayList<ConfMemberInfo>) getConfProperty();
                JeLog.d(TAG, "mMembersInfo size: " + mMemberInfo.size());
                // Each member contributes one entry per checked phone, so a member with no checked
                // phone makes the flat list shorter: three members with one checked phone each
                // except one give 2 against 3, and a confirmation is asked first.
                if (mMemberInfo.size() < mConfMembersList.size()) {
                    Message msg = new Message();
                    msg.what = 265;
                    mHandler.sendMessage(msg);
                } else {
                    new ConfAsyncTask().execute();
                }
            } else {
                // While in a conference, the confirm button of this dialog runs ConfAsyncTask,
                // which then takes its finish branch.
                showSureFinishDialog(mRes.getString(R.string.conf_end_title), mRes.getString(R.string.conf_end_message));
            }
            break;
        case 313:
            Intent i = new Intent(getActivity(), DialogActivity.class);
            // 列表不为空时才弹出确认
            if (mConfMembersList.size() > 0) {
                i.putExtra("request_code", 22);
                // Request code 22 clears the list in onActivityResult when the dialog returns YES.
                startActivityForResult(i, 22);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * 初始化Xmppconnection，Contact，会议Manager
     * 
     */
    private void initOnService() {
        // Connection, contact manager and conference manager come in this order; a RemoteException
        // at any step leaves the later fields unset.
        mXmppConnection = ((MainActivity) getActivity()).getConnection();
        try {
            mContactManager = mXmppConnection.getContactManager();
            mConferenceManager = mXmppConnection.getConferenceManager();
            mConferenceManager.addConferenceListener(mConferenceListener);
            // The admin jid is the stored username with the server domain string appended; its
            // vcard becomes the chairman entry in updateMembers.
            String adminJid = Utils.getUsername(getActivity()) + mApplication.getSrvDomain();
            mAdminVcard = mContactManager.getCheckedVcard(adminJid);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * 初始化View。
     * 
     * @param mView
     */
    private void initView(View mView) {
        mEmptyLayout = (LinearLayout) mView.findViewById(R.id.conf_ctrl_empty);
        mMemberListView = (ListView) mView.findViewById(R.id.memberList);
        // The adapter is given the same list object, so clearing or filling mConfMembersList shows
        // after notifyDataSetChanged.
        mConfCtrlListAdapter = new ConfCtrlListAdapter(this, mConfMembersList, mXmppConnection);
        mMemberListView.setAdapter(mConfCtrlListAdapter);
        mAddFromContactBtn = (Button) mView.findViewById(R.id.add_from_contact);
        mAddBtn = (Button) mView.findViewById(R.id.add_contact);
        mSearchResultListView = (ListView) mView.findViewById(R.id.conf_search_result);
        mSearchEditText = (EditText) mView.findViewById(R.id.add_conference_edit);
        try {
            // The search adapter is created over the check list as it is at this moment, together
            // with the edit text and the connection.
            mSearchResultAdapter = new AutoCompleteAdapter(getActivity(), mContactManager.getCheckList(), -1,
                    mSearchEditText, mXmppConnection);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mSearchResultListView.setAdapter(mSearchResultAdapter);
        // Listeners are attached last because they capture the views found above.
        setViewsListeners();
    }

    /**
     * 恢复会议Member状态。
     * 
     */
    public void restoreConference() {
        // Asks the manager for the members of the current serial and copies role, status and
        // member id onto local checked phones whose sip plus number matches a returned entry.
        try {
            ConferenceProperty property = mConferenceManager.getConfMembers(mConfSN, "", 0);
            if (property != null) {
                for (ConfMemberInfo info : mConfMembersList) {
                    for (ConfMemberInfo mInfo : property.getListMemberInfo()) {
                        for (PhoneNum p : info.getVCard().getCheckedPhoneList()) {
                            String key = info.getSip() + p.getPhoneNum();
                            // Keys are the plain concatenation of sip and phone number, so sip "a"
                            // with phone "123" matches only a server entry that also gives "a123".
                            if (key.equals(mInfo.getSip() + mInfo.getPhone().getPhoneNum())) {
                                p.setRole(mInfo.getRole());
                                p.setStatus(mInfo.getStatus());
                                p.setMemberId(mInfo.getMemberId());
                                break;
                            }
                        }
                    }
                }
            } else {
                // With no property returned, the conference is treated as gone: flag and serial
                // are cleared, every checked phone is reset to -1 and the list is emptied.
                mIsInConference = false;
                mConfSN = "";
                for (ConfMemberInfo info : mConfMembersList) {
                    for (PhoneNum p : info.getVCard().getCheckedPhoneList()) {
                        p.setRole(-1);
                        p.setStatus(-1);
                        p.setMemberId(-1);
                    }
                }
                mConfMembersList.clear();
                mConfCtrlListAdapter.notifyDataSetChanged();
                mBeginConfMenuItem.setTitle(getResources().getString(R.string.begin_conf));
                if (mRes != null) {
                    Toast.makeText(getActivity(), mRes.getString(R.string.get_conference_info_failed), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空电话checkList。
     * 
     */
    private void clearCheck() {
        try {
            // A RemoteException here is only logged; the local list is cleared regardless.
            mContactManager.clearCheckInConference();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mConfMembersList.clear();
    }

    /**
     * 设置各组件监听器
     */
    private void setViewsListeners() {
        mEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty placeholder only hides the keyboard.
                Utils.hideInput(getActivity(), mSearchEditText);
            }
        });
        // 触摸成员列表时隐藏输入法
        mMemberListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideInput(getActivity(), mSearchEditText);
                return false;
            }
        });
        // 监听输入框字符改变事件
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new scroll listener replaces the previous one on every text change; it hides
                // the keyboard once the user drags the result list.
                mSearchResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            Utils.hideInput(getActivity(), mSearchEditText);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    }
                });
                // Two characters switch to filtered results: "1" keeps the member list, "13" shows
                // the search list and filters on "13".
                if (s.toString().length() >= 2) {
                    hideMemberListView();
                    mSearchResultAdapter.getFilter().filter(s);
                } else {
                    hideSearchResultView();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 监听搜索框点击事件
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result list is only brought back if an earlier filter left rows in the
                // adapter.
                if (mSearchResultAdapter.getCount() != 0) {
                    hideMemberListView();
                }
            }
        });

        mAddFromContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchResultView();
                Intent intent = new Intent(getActivity(), PickMemberActivity.class);
                // PickMemberActivity is told whether a conference is running.
                intent.putExtra("isInConference", mIsInConference);
                getActivity().startActivity(intent);
            }
        });

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearchResultView();
                String phoneNum = mSearchEditText.getText().toString();
                boolean isInCheckedList = true;
                try {
                    // The empty-text check comes first so an empty field shows a toast and skips
                    // updateMembers.
                    if (mSearchEditText.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), mRes.getString(R.string.phone_no_empty_or_illegal), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only all-digit input is added; "12a" skips this block and still reaches
                    // updateMembers, which just rebuilds the list.
                    if (phoneNum.matches("^[0-9]+$")) {
                        List<Vcard> checkList;
                        // isInCheckList also yields false when the remote call throws, in which
                        // case the number is added as a stranger.
                        isInCheckedList = isInCheckList(phoneNum);
                        //If phone is in checklist, update checklist
                        if (isInCheckedList) {
                            Log.d(TAG, phoneNum + " in checkList");
                            checkList = mContactManager.getCheckList();
                            // The first vcard whose number list contains the number is handled and
                            // the loop stops at the break below.
                            for (Vcard v : checkList) {
                                // 是否包含该电话
                                if (v.getPhoneNumList().contains(phoneNum)) {
                                	// 此联系人没有选中的电话，打开该号码
                                	if(v.getCheckedPhoneList().size()==0){
                                		// The first matching unchecked PhoneNum is checked and its
                                		// vcard marked as in the conference.
                                		for (PhoneNum pn : v.getPhoneList()) {
                                			if (pn.getPhoneNum().equals(phoneNum) && !pn.isCheck()) {
                                				pn.setCheck(true);
                                				v.setCheckInConference(true);
                                				break;
                                			}
                                		}
                                	}else{
                                		// 该号码尚未选中
                                		if (!v.isInCheckedPhoneList(phoneNum))
                                        {
                                		// Here the vcard already has other checked phones, so the
                                		// number is added beside them.
                                		for (PhoneNum pn : v.getPhoneList()) {
                                			if (pn.getPhoneNum().equals(phoneNum) && !pn.isCheck()) {
                                				pn.setCheck(true);
                                				v.setCheckInConference(true);
                                				break;
                                			}
                                		}
                                	}
                                	}
                                	// The loop ends after the first vcard holding the number,
                                	// whether or not anything was changed.
                                	break;
                                }
                            }
                        //If phone is not in checklist,add to vlist
                        } else {
                            Log.d(TAG, phoneNum + " not in checkList");
                            // 不在自建联系人中，创建陌生人
                            addOutPhoneNum(phoneNum);
                        }

                    }
                    // Rebuilding from the check list makes the newly checked number or stranger
                    // appear; during a conference updateMembers also calls in phones not yet in
                    // the call.
                    updateMembers();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });

        mMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mConfMembersList, which is the member adapter's
                // data; the member's jid goes to the phone-picking dialog.
                String jid = mConfMembersList.get(position).getJid();
                Intent intent = new Intent(getActivity(), PickPhoneNumberDialogActivity.class);
                intent.putExtra("jid", jid);
                startActivity(intent);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onActivityResult(int,
     * int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data intent are ignored, and a missing YES extra counts as false.
        if (data != null) {
            boolean yes = data.getBooleanExtra("YES", false);
            switch (requestCode) {
            // 清空列表
            case 22:
                if (yes) {
                    mConfMembersList.clear();
                    try {
                        mXmppConnection.getContactManager().clearCheckInConference();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    refreshView();
                }
                break;
            case 23:
                if (yes) {
                    mConfMembersList.clear();
                    try {
                        mXmppConnection.getContactManager().clearCheckInConference();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    refreshView();
                }
                break;
            // 确认后开始会议
            case 24:
                // Code 24 comes from the handler's 265 prompt; YES starts the conference even
                // though some members have no checked phone.
                if (yes) {
                    new ConfAsyncTask().execute();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * 是否所有的会议都离开
     * 
     * @return true:所有人都离开 false:还有人在会议中
     */
    private boolean isAllMemberLeave() {
        // An empty list gives true; a reset status of -1 counts as left, and only a status above 1
        // on any checked phone gives false.
        boolean isAlMemberLeave = true;
        outer: for (ConfMemberInfo info : mConfMembersList) {
            for (PhoneNum p : info.getVCard().getCheckedPhoneList()) {
                if (p.getStatus() > 1) {
                    isAlMemberLeave = false;
                    break outer;
                }
            }
        }
        return isAlMemberLeave;
    }

    /**
     * 会议结束
     */
    private void endConf() {
        Log.d(TAG, "endConf");
        // The flag is tested and cleared under the lock so only the first of concurrent callers
        // carries on; later calls return at once.
        synchronized (this) {
            if (!mIsInConference) {
                return;
            } else {
                mIsInConference = false;
            }
        }
        // Each checked phone goes back to -1 for role, status and member id, the same values
        // restoreConference uses when the conference is missing.
        for (ConfMemberInfo info : mConfMembersList) {
            for (PhoneNum p : info.getVCard().getCheckedPhoneList()) {
                p.setRole(-1);
                p.setStatus(-1);
                p.setMemberId(-1);
                JeLog.d(TAG, "phone:" + p.getPhoneNum() + " status:" + p.getStatus());
            }
        }
        mConfCtrlListAdapter.onEndConf();
        // saveConference must run before mConfSN is cleared, because the local serial it stores
        // ends with mConfSN.
        saveConference();
        mConfSN = "";
        // The conference list is reached through the MessageFragment tagged on the tab host under
        // message_layout, taking entry 2 of its fragment list as a ConferenceListFragment.
        ConferenceListFragment clFragment = (ConferenceListFragment) ((MessageFragment) ((MainActivity) getActivity())
                .getTabHost().getTag(R.layout.message_layout)).getFragmentList().get(2);
        clFragment.updateConferenceListView();
        // With mIsInConference already false, the handler's 261 branch clears the checks, restores
        // the begin title and shows this text.
        Message msg = new Message();
        msg.what = 261;
        msg.obj = mRes.getString(R.string.conference_finish_success);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Called when finishConference returns false; the manager's result message is shown as a toast
     * through code 263.
     */
    private void endConfFail(){
    	try {
			Message msg = new Message();
			msg.what = 263;
			msg.obj = mConferenceManager.getResultMessage();
			mHandler.sendMessage(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 获取会议属性，memberinfo列表
     * @return 会议内的member info
     */
    private List<ConfMemberInfo> getConfProperty() {
        // Flattens the members into one entry per checked phone, copying jid, mail, name and sip;
        // a member with two checked phones yields two entries and one with none yields none.
        List<ConfMemberInfo> confMemberList = new ArrayList<ConfMemberInfo>();
        for (ConfMemberInfo info : mConfMembersList) {
            JeLog.d(TAG, "memInfo jid:" + info.getJid());
            for (PhoneNum phone : info.getVCard().getCheckedPhoneList()) {
                ConfMemberInfo member = new ConfMemberInfo();
                member.setJid(info.getJid());
                member.setMail(info.getMail());
                member.setName(info.getName());
                // The number passes through Utils.deletePrefix before it is sent, while the type
                // is kept.
                member.setPhone(new PhoneNum(Utils.deletePrefix(phone.getPhoneNum(), getActivity()), phone.getType()));
                member.setSip(info.getSip());
                confMemberList.add(member);
            }
        }
        return confMemberList;
    }
	
	/**
	 * ConfAsyncTask 会议线程
	 *
	 */
	class ConfAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// The flag decides the direction: not in a conference starts one, otherwise the
				// current serial is finished.
				if (!mIsInConference) {
					ConferenceProperty property = new ConferenceProperty();
					property.setConfTitle("im_conference");
					property.setConfType(0);
					// The count sent is the flattened entry count, not the member count.
					property.setMemberCount(mMemberInfo.size());
					property.setListMemberInfo(mMemberInfo);
					// Zero or one entry sends nothing; the admin alone with one checked phone
					// gives 1 and shows the empty-members toast.
					if(mMemberInfo.size()==1 || mMemberInfo.size()==0){
						Message msg = new Message();
						msg.what = 264;//会议成员为空
						msg.obj = mRes.getString(R.string.conference_members_empty);
						mHandler.sendMessage(msg);
					}else if(mMemberInfo.size() > 60){
						Message msg = new Message();
						msg.what = 263;//会议成员超出上限
						msg.obj = mRes.getString(R.string.conf_member_limited);
						mHandler.sendMessage(msg);
					} else {
						// An empty serial after makeConference means failure. Any other value is the
						// serial used to match later notifications.
						mConferenceManager.makeConference(property);
						mConfSN = mConferenceManager.getConfSN();
						JeLog.d(TAG, "makeConference confSN : " + mConfSN);
						if (!TextUtils.isEmpty(mConfSN)) {
							JeLog.d(TAG, "makeConference success");
							// The adapter and flag are switched before posting 261, so the
							// handler's menu branch sees the conference as running.
							mConfCtrlListAdapter.onStartConf();
							mIsInConference = true;
							Message msg = new Message();
							msg.what = 261;
							mHandler.sendMessage(msg);
						} else {
							JeLog.d(TAG, "makeConference fail");
							Message msg = new Message();
							msg.what = 263;
							msg.obj = mConferenceManager.getResultMessage();
							mHandler.sendMessage(msg);
						}
					}
				} else {
					// A true result changes no state here; the flag and serial are cleared by
					// endConf, which is reached from onConferenceStatusNotify.
					if(!mConferenceManager.finishConference(mConfSN)){
						endConfFail();
					}
					
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The result is always 0 and onPostExecute does not read it.
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismisses the dialog created in onPreExecute whichever branch ran.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown on the UI thread before doInBackground starts.
			mProgressDialog = Utils.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.waiting));
		}
	}
    
    /**
     *   会议状态监听
     *
     */
    class ConferenceListener extends IConferenceListener.Stub {

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.renlelia.qixin.service.aidl.IConferenceListener
         * .Stub
         * #onConfMemberStatusNty(ConfMemberInfo,
         * java.lang.String, java.lang.String)
         */
        @Override
        public void onConfMemberStatusNty(ConfMemberInfo memberInfo, String confId, String onLine) throws RemoteException {
            // Runs on a binder thread; the fields read here form the key and the values copied
            // below.
            String account = memberInfo.getSip();
            String phone = memberInfo.getPhone().getPhoneNum();
            int memberId = memberInfo.getMemberId();
            int role = memberInfo.getRole();
            int status = memberInfo.getStatus();
            JeLog.d(TAG, "confId:" + confId + " onLine:" + onLine + " account:" + account + " phone:" + phone
                    + " memberId:" + memberId + " role:" + role + " status:" + status);
            // Notifications are ignored while idle or when confId differs from the serial this
            // fragment holds.
            if (mIsInConference && mConfSN.equals(confId)) {
                JeLog.d(TAG, "reset members state and role");
                for (ConfMemberInfo info : mConfMembersList) {
                    for (PhoneNum p : info.getVCard().getCheckedPhoneList()) {
                        String key = info.getSip() + p.getPhoneNum();
                        // A phone matches when sip plus number equals the notified sip plus
                        // number, e.g. "a" and "123" against "a123"; only the first match per
                        // member is updated.
                        if (key.equals(account + phone)) {
                            p.setRole(role);
                            p.setStatus(status);
                            p.setMemberId(memberId);
                            break;
                        }
                    }
                }
                // The redraw goes through the handler rather than touching views from the binder
                // thread.
                Message msg = mHandler.obtainMessage();
                msg.what = 260;
                mHandler.sendMessage(msg);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.renlelia.qixin.service.aidl.IConferenceListener
         * .Stub#onConferenceConnectNotify(int)
         */
        @Override
        public void onConferenceConnectNotify(int state) throws RemoteException {
            JeLog.d(TAG, "ConferenceConnectNotify" + state);
			// Only state 201 during an active conference triggers restoreConference, through
			// handler code 262.
			if (state == 201) {
				if (mIsInConference && !TextUtils.isEmpty(mConfSN)) {
					Message msg = new Message();
					msg.what = 262;
					mHandler.sendMessage(msg);
				}
			}
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.renlelia.qixin.service.aidl.IConferenceListener
         * .Stub#onConferenceStatusNotify(java.lang.String,
         * java.lang.String, int)
         */
        @Override
        public void onConferenceStatusNotify(String confSerial, String confId, int confState) throws RemoteException {
            // Only the conference this fragment started, and only confState 0 (dismissed), ends it.
            if (mIsInConference && confSerial.equals(mConfSN) && confState == 0) {
				// A repeated dismissal notification returns early in endConf because the flag is
				// already false.
				endConf();
			}
        }
    }

    /**
     * Rebuilds the list from scratch: the admin's vcard first as chairman, then every check-list
     * vcard marked as in the conference.
     */
    public void updateMembers() {
        mConfMembersList.clear();
        ConfMemberInfo chairMan = new ConfMemberInfo();
        chairMan.setVcard(mAdminVcard);
        // The admin vcard is marked each time so it stays part of the conference selection.
        mAdminVcard.setCheckInConference(true);
        mConfMembersList.add(chairMan);
        try {
            for (Vcard v : mContactManager.getCheckList()) {
                // The admin's own vcard is skipped here because it was added first as chairman.
                if (v.getJid().equals(mAdminVcard.getJid())) {
                    continue;
                }
                if (v.isCheckInConference()) {
                    Log.d(TAG, "name is : " + v.getNickName());
                    ConfMemberInfo info = new ConfMemberInfo();
                    info.setVcard(v);
                    mConfMembersList.add(info);
                }
            }
            Log.d(TAG, "conferenceMembersList size : " + mConfMembersList.size());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mIsInConference) {
        	for(ConfMemberInfo cm : mConfMembersList){
        		for(PhoneNum cp : cm.getVCard().getCheckedPhoneList()){
        			// A status of -1 marks a phone with no call state, so during a conference each
        			// such checked phone is called in through addCallMember.
        			if(cp.getStatus() == -1){
        				try {
        					Participator p = new Participator(cm.getSip(),cp.getPhoneNum(),cm.getName(),cm.getMail());
							mConferenceManager.addCallMember(p);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
        			}
        		}
        	}
        }
        // A list holding only the chairman is emptied so refreshView shows the empty placeholder.
        if (mConfMembersList.size() == 1) {
            mConfMembersList.clear();
        }
        refreshView();
    }

    public void addOutPhoneNum(String phone) {
        // Strangers get jids from a counter in preferences: a stored 5 gives "OutPhone_5" and
        // stores 6, so the next stranger gets a new jid.
        long id = Utils.getOutlinePhoneId(getActivity());
        Vcard v = new Vcard("OutPhone_" + id);
        id++;
        // 保存临时电话Id
        Utils.saveOutlinePhoneIdToPreference(getActivity(), id);
        v.setCheckInConference(true);
        v.setNickName(mRes.getString(R.string.stranger));
        // The number is put in the work pager slot and checked; every other phone slot is an empty
        // unchecked number.
        v.setWorkPager(new PhoneNum(phone, true, 1));
        v.getWorkPager().setCheck(true);
        v.setWorkCell(new PhoneNum("", false, 1));
        v.setWorkVoice(new PhoneNum("", false, 1));
        v.setWorkFax(new PhoneNum("", false, 1));
        v.setHomeCell(new PhoneNum("", false, 1));
        v.setHomeVoice(new PhoneNum("", false, 1));
        ConfMemberInfo info = new ConfMemberInfo();
        info.setVcard(v);
        try {
            // The vcard goes to the contact manager; a later updateMembers reads the members back
            // from the check list.
            mContactManager.addOutPhone(v);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 获取会议进行状态。
     * 
     * @return the mIsInConference
     */
    public boolean isInConference() {
        return mIsInConference;
    }

    /**
     * 获取搜索结果列表
     */
    public ListView getSearchResultView() {
        return mSearchResultListView;
    }

    // 弹出确认关闭会议对话框
	public void showSureFinishDialog(String title, String msg) {
		// The second button only closes the dialog; the first closes it and runs ConfAsyncTask,
		// which finishes the call while mIsInConference is true.
		final Dialog reSendDialog = new Dialog(getActivity(),
				R.style.contextualMenuDialog);
		reSendDialog.setContentView(R.layout.dialog);
		((TextView) reSendDialog.findViewById(R.id.dialog_header))
				.setText(title);
		((TextView) reSendDialog.findViewById(R.id.dialog_content))
				.setText(msg);
		((Button) reSendDialog.findViewById(R.id.dialoge_Button2))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reSendDialog.dismiss();
					}
				});
		((Button) reSendDialog.findViewById(R.id.dialoge_Button1))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reSendDialog.dismiss();
						new ConfAsyncTask().execute();
					}
				});
		reSendDialog.show();
	}

    /**
     * 保存会议信息到数据库
     */
    private void saveConference() {
        // Stores one conference header and then one property row per member, all keyed by the
        // header's local serial.
        ConferenceProperty conference = new ConferenceProperty();
        String user = Utils.getUsername(getActivity());
        try {
            Date date = new Date();
            conference.setChairMan(user);
            // The local serial is the current time in milliseconds followed by mConfSN. For
            // example, a time of 1000 and SN 7 give "10007".
            conference.setLocalConfSerial(date.getTime() + mConfSN);
            conference.setConfTitle(mRes.getString(R.string.conference_edit_hint));
            // Start time is the same millisecond value used in the local serial.
            conference.setStartTime(date.getTime() + "");
            mConferenceManager.saveConference(conference);
            for (ConfMemberInfo info : mConfMembersList) {
                String jid = info.getVCard().getJid();
                // Numbers are joined with a leading comma and the first character is dropped: "1"
                // and "2" give ",1,2" then "1,2"; no checked phones leave "".
                String phones = "";
                ArrayList<PhoneNum> phoneList = info.getVCard().getCheckedPhoneList();
                for (PhoneNum p : phoneList) {
                    phones += ("," + p.getPhoneNum());
                }
                if (!phones.equals("")) {
                    phones = phones.substring(1);
                }
                // The last argument is 1 when the member's jid equals the stored username and 0
                // for every other member.
                if (user.equals(info.getJid())) {
                    mConferenceManager.saveConferenceProperty(conference.getLocalConfSerial(), jid, phones, 1);
                } else {
                    mConferenceManager.saveConferenceProperty(conference.getLocalConfSerial(), jid, phones, 0);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取会议SN
     * 
     * @return
     */
    public String getConfSN() {
        return mConfSN;
    }

    /**
     * 隐藏搜索列表
     */
    public void hideSearchResultView() {
        // Brings the member list back and hides the search results.
        mSearchResultListView.setVisibility(View.GONE);
        mMemberListView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏会议成员List
     */
    public void hideMemberListView() {
        JeLog.d(TAG, "hideMemberListVide");
        mSearchResultListView.setVisibility(View.VISIBLE);
        // The result adapter is notified so the list shows the latest filter output when it
        // appears.
        mSearchResultAdapter.notifyDataSetChanged();
        mMemberListView.setVisibility(View.GONE);
    }

    /**
     * 依据listview有无内容，控制显示内容。
     */
    public void refreshView() {
        // Both adapters are notified, but visibility depends only on the member adapter's count.
        mConfCtrlListAdapter.notifyDataSetChanged();
        mSearchResultAdapter.notifyDataSetChanged();
        JeLog.d(TAG,  "refresh View and" + " Adapter count is : " + mConfCtrlListAdapter.getCount());
        if (mConfCtrlListAdapter.getCount() != 0) {
            mEmptyLayout.setVisibility(View.GONE);
            mMemberListView.setVisibility(View.VISIBLE);
        } else {
            mMemberListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public boolean isInCheckList(String phoneNum) {
    	boolean isInCheckList = false;
    	try {
			 // A RemoteException is logged and the method returns false, the same answer as a
			 // number not in the check list.
			 isInCheckList = mContactManager.isInCheckList(phoneNum);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	return isInCheckList;
    }
}
