/*
 * Implements the phone tab: a dial pad with a digit field, a call history list, and a contact list
 * that filters as digits are typed. When the host activity is created, the fragment gets the SIP
 * phone and contact managers from MainActivity's XMPP connection. It then loads the call log for
 * the type held in callLogType and registers a listener whose callbacks go through mHandler to
 * reload it. Typing switches between the history and the filtered contacts, while the call key, a
 * long press on a history entry and the options menu either place a call in InCallActivity or
 * delete logs through the phone manager. onCreate and onCreateView must run before
 * onActivityCreated, since they create the list that loading fills and the empty-history text that
 * loading toggles.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlelia.qixin.Connectivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SipPhoneCall;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICallLogsListener;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.CallLogListAdapter;
import com.renlelia.qixin.ui.adapter.PhoneCallListAdapter;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.Dialpad;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Dial key events arrive through Dialpad.OnDialKeyListener (onTrigger and onLongPressed), and taps
 * on the dial pad button and the digit field arrive through onClick.
 */
public class SipPhoneFragment extends SherlockFragment implements
		View.OnClickListener, Dialpad.OnDialKeyListener {

    private static final String TAG = "SipPhoneFragment";

	private ListView mCallHistoryListView;
	private IContactManager mContactManager;
	private ISipPhoneManager mPhoneManager;
	private IXmppConnection mXmppConnection;

	/**
	 * Bare address of the logged-in XMPP user, set in onCreate; deleteAllCallLog receives it when
	 * the user deletes all history.
	 */
	String mJid;
	private CallLogListAdapter mCallLogListAdapter;
	/**
	 * A single list instance shared with CallLogListAdapter; buildCallLogs refills it in place so
	 * the adapter always sees the current entries.
	 */
	private List<SipPhoneCall> mCallLogLists;

	private Dialpad mDialPadLayout;
	private DialingFeedback mDialFeedback;
	private DigitsEditText mNumInpuText;
	private LinearLayout mDialPadBtnLayout;
	private ImageButton mDialPad;
	private TextView mNoCallHistoryText;

	private VcardHelper mVcardHelper;
	private List<Vcard> mVcardLists;
	private PhoneCallListAdapter mCallListAdapter;
	private ListView mContactListView;

	/**
	 * Index in mCallLogLists of the entry last long-pressed, read again when an item of its
	 * context menu is chosen.
	 */
	int mPos;

	private JeApplication mApplication;
	private CallLogsListener mCallLogsListener;
	private TextView mNameText;
	private View mView;
	private Resources mRes;

	private int mVcardListSize;
	ContextMenuDialog mDialog;
	/**
	 * 消息更新
	 */
	private final int MSG_UPDATE = 100;

	/**
	 * Redraws the history from the current contents of mCallLogLists without fetching from the
	 * service; the adapter is created in initView, so this only works after that has run.
	 */
	public void updateSessionListAdapter() {
		mCallLogListAdapter.notifyDataSetChanged();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRes = getResources();
        mCallLogLists = new ArrayList<SipPhoneCall>();
        mVcardHelper = new VcardHelper(getActivity());
        mApplication = (JeApplication) getActivity().getApplication();
        // 获取用户名
        mJid =  StringUtils.parseBareAddress(Utils.getXMPPUser(getActivity()));
        // 拨号音效
        if (mDialFeedback == null) {
            // Created only when absent and resumed here; onDestroy pauses it.
            mDialFeedback = new DialingFeedback(getActivity(), false);
        }
        mDialFeedback.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        mView = LayoutInflater.from(getActivity()).inflate(
                R.layout.soft_phone_layout, null);
        // Looked up here rather than in initView because initOnService runs first and already
        // calls buildCallLogs, which toggles this view.
        mNoCallHistoryText =  (TextView) mView.findViewById(R.id.call_log_empty);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is cast to MainActivity. The connection must exist before initOnService asks it
        // for managers, and initOnService must run before initView because the contact adapter is
        // built from mVcardLists.
        mXmppConnection = ((MainActivity)getActivity()).getConnection();
        // 初始化
        initOnService();
        initView(mView);
    }

	/**
	 * Fires on each call log change; it touches no views and only posts MSG_UPDATE so that
	 * mHandler reloads the list.
	 */
	class CallLogsListener extends ICallLogsListener.Stub {

		@Override
		public void onCallLogChange(SipPhoneCall call) throws RemoteException {
			Message msg = new Message();
			msg.what = MSG_UPDATE;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 初始化service
	 */
	private void initOnService() {
		// The listener is registered before the first load, so any change after this point
		// triggers a reload. If a remote call throws, the remaining steps in this block are
		// skipped and the error is only printed.
		try {
			// 通话记录
			mPhoneManager = mXmppConnection.getSipPhoneManager();
			mContactManager = mXmppConnection.getContactManager();
			mVcardLists = mContactManager.getVcardList();
			mCallLogsListener = new CallLogsListener();
			mPhoneManager.addCallLogsListener(mCallLogsListener);
			buildCallLogs(callLogType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches calls of the type stored in callLogType, copies them into mCallLogLists and toggles
	 * the empty-history text: zero entries shows it, anything else hides it. The adapter check
	 * matters because the first load, from initOnService, happens before initView creates the
	 * adapter.
	 */
	private void buildCallLogs(int type) {
		List<SipPhoneCall> list = new ArrayList<SipPhoneCall>();
		try {
			 list = mPhoneManager.getCalls(callLogType);
			// 清理
			mCallLogLists.clear();
			for (SipPhoneCall sipPhoneCall : list) {
				mCallLogLists.add(sipPhoneCall);  
			}
			if (mCallLogListAdapter != null) {
				mCallLogListAdapter.notifyDataSetChanged();
			}
			
			if(mCallLogLists.size() == 0){
				mNoCallHistoryText.setVisibility(View.VISIBLE);
			}else{
				mNoCallHistoryText.setVisibility(View.GONE);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Handler is created when the fragment is constructed, so messages are handled on the
	 * thread that built the fragment; any exception from the reload is printed and dropped.
	 */
	public final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				try {
					buildCallLogs(callLogType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Binds both lists to their adapters and wires up the dial pad, digit field, scroll and
	 * long-click listeners; all views come from the layout inflated in onCreateView.
	 */
	protected void initView(View v) {
		// call history
		mCallHistoryListView = (ListView) v
				.findViewById(R.id.contact_call_history_list);
		mContactListView = (ListView) v.findViewById(R.id.contact_list);
		// 构建通话记录适配器
		mCallLogListAdapter = new CallLogListAdapter(getActivity(),
				mCallLogLists);
		mCallHistoryListView.setAdapter(mCallLogListAdapter);
		// 构建联系人列表适配器
		mCallListAdapter = new PhoneCallListAdapter(getActivity(),
				mVcardLists, mXmppConnection);
		mContactListView.setAdapter(mCallListAdapter);
		// 拨号盘
		mDialPadLayout = (Dialpad) v.findViewById(R.id.dial_pad_layout);
		mDialPadLayout.setOnDialKeyListener(this);
		mNameText = (TextView) v.findViewById(R.id.call_user_name);
		mDialPadBtnLayout = (LinearLayout) v.findViewById(R.id.dial_pad_btn_layout);
		mDialPad = (ImageButton) v.findViewById(R.id.dial_pad_btn);
		mDialPad.setOnClickListener(this);
		mNumInpuText = (DigitsEditText) v.findViewById(R.id.num_input);
		mNumInpuText.setOnClickListener(this);
	    mNumInpuText.setCursorVisible(false);
		mNumInpuText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty input shows the history and hides the contacts. With 1 or 2 characters the
				// history stays, and the empty-history text also appears if there are no logs.
				// From 3 characters on, the history is hidden and the contact list is filtered by
				// the text: typing "13" keeps the history, while "138" shows contacts matching
				// "138".
				if ("".equals(s.toString())) {
					mCallHistoryListView.setVisibility(View.VISIBLE);
					mContactListView.setVisibility(View.GONE);
				} else { // 输入时过滤
					mContactListView.setTextFilterEnabled(true);
					 mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		                    // 滑动监听
		                    @Override
		                    public void onScrollStateChanged(AbsListView view, int scrollState) {
		                        // A finger drag on the contact list collapses the dial pad and
		                        // shows the button that reopens it, the same rule the history list
		                        // applies below.
		                        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mDialPadLayout.getVisibility() == View.VISIBLE){
		                            mDialPadLayout.setVisibility(View.GONE);
		                            mDialPadBtnLayout.setVisibility(View.VISIBLE);
		                        }
		                    }
		                    @Override
		                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		                });
					if(s.toString().length() > 0){
					    mNoCallHistoryText.setVisibility(View.GONE);
						if (s.toString().length() < 3) {
							if(mCallLogLists.size() > 0){
								mCallHistoryListView.setVisibility(View.VISIBLE);
							}else{
							    mNoCallHistoryText.setVisibility(View.VISIBLE);
							}
							mContactListView.setVisibility(View.GONE);
						}
						if (s.toString().length() >= 3) {
							  mCallHistoryListView.setVisibility(View.GONE);
							  mContactListView.setVisibility(View.VISIBLE);
							// 执行过滤mContactListView
							mCallListAdapter.getFilter().filter(s);
						} else {
							mCallHistoryListView.setVisibility(View.VISIBLE);
							mContactListView.setVisibility(View.GONE);
						}
					}else{
					    if(mCallLogLists.size() > 0){
                            mCallHistoryListView.setVisibility(View.VISIBLE);
                        }else{
                            mNoCallHistoryText.setVisibility(View.VISIBLE);
                        }
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Hides the cursor once the field becomes empty; onClick shows it again only when
				// there are digits.
				boolean dialable = mNumInpuText.length() != 0;
				if (!dialable) {
					mNumInpuText.setCursorVisible(false);
				}
			}
		});

		mCallHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// 滑动监听
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mDialPadLayout.getVisibility() == View.VISIBLE){
					mDialPadLayout.setVisibility(View.GONE);
					mDialPadBtnLayout.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		/**
		 * 本地通话记录ListView长按事件监听
		 */
		mCallHistoryListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The position is stored in mPos so the menu callback, which runs later,
						// can find the same entry; the dialog title is that entry's number.
						mPos = position;
						String dialogTitle = mCallLogLists.get(mPos).getNum();
						mDialog = new ContextMenuDialog(getActivity(),
								dialogTitle, chatItems, 1);
						mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
							@Override
							public void clickItem(int pos, int resId) {
								// Menu positions follow the order of chatItems: 0 calls the
								// entry's number and 1 deletes the entry.
								switch (pos) {
			                     case 0:
				                    // A call starts only when Connectivity reports the network
				                    // type "WIFI"; otherwise a warning dialog is shown, the same
				                    // rule the call key applies in keyPressed.
				                    if(!Connectivity.getSipPhoneNetworkType(getActivity()).equals("WIFI")){
				                        Utils.showWarnDialog(getActivity());
				                    }else{
	                                    // 拨打电话
	                                    Intent intent = new Intent(getActivity(),
	                                            InCallActivity.class);
	                                    intent.setAction("make_call_action");
	                                    intent.putExtra("makecall", mCallLogLists.get(mPos).getNum());
	                                    getActivity().startActivity(intent);
	                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				                    }
				                    break;
			                     case 1:
                                     try {
                                         // A single entry is deleted by its date, then the list is
                                         // rebuilt.
                                         mPhoneManager.deleteCallLog(mCallLogLists.get(mPos).getDate());
                                         buildCallLogs(314);
                                     } catch (RemoteException e) {
                                         e.printStackTrace();
                                     }
                                     break;
                                 default:
                                     break;
								}
							}
						});
						mDialog.show();
						return false;
					}
				});
	}

	//对话框内容
	int[] chatItems = { R.string.call, R.string.delete_call_log };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dial_pad_btn:
			mDialPadLayout.setVisibility(View.VISIBLE);
			mDialPadBtnLayout.setVisibility(View.GONE);
			break;
		case R.id.num_input:
			// The cursor is shown only when the field holds digits, matching afterTextChanged,
			// which hides it when the field is empty.
			boolean dialable = mNumInpuText.length() != 0;
			if (dialable) {
				mNumInpuText.setCursorVisible(true);
			}

		default:
			break;
		}
	}

	@Override
	public void onTrigger(int keyCode, int dialTone) {
		// Every key except tone value 401 plays feedback, and the key itself is always passed on
		// to keyPressed.
		if (dialTone != 401) {
			mDialFeedback.giveFeedback(dialTone);
		}
		keyPressed(keyCode);
	}

	private void keyPressed(int keyCode) {
		// Key code 5 runs the call checks on the UI thread in this order: empty field, non-digit
		// characters, a length of two or less, a network other than "WIFI", and a number equal to
		// the user's own. The first failing check shows its message and stops. For example, "12"
		// fails the length check, while "123" on WIFI, if it is not the user's own number, opens
		// InCallActivity.
		if (keyCode == 5) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(mNumInpuText.getText().toString())) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.input_num_empty),
								Toast.LENGTH_SHORT).show();
                    // 检查是否由数字组成
					} else if (!TextUtils.isDigitsOnly(mNumInpuText.getText().toString())) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.input_num_error),
								Toast.LENGTH_SHORT).show();
					} else if (mNumInpuText.getText().toString().length() <= 2) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.input_num_error),
								Toast.LENGTH_SHORT).show();
					} else if (!Connectivity.getSipPhoneNetworkType(getActivity()).equals("WIFI")) {
						   Utils.showWarnDialog(getActivity());
				    } else if (Utils.getNtxUserFromPreference(getActivity()).equals(mNumInpuText
								.getText().toString())) {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.not_support_call_own),
								Toast.LENGTH_SHORT).show();
					} else { // 拨打输入的号码
						// The number and the displayed name are sent as extras, and afterwards the
						// field is cleared and the name hidden so the pad is ready for the next
						// number.
						Intent intent = new Intent(getActivity(), InCallActivity.class);
						intent.setAction("make_call_action");
						intent.putExtra("makecall", mNumInpuText.getText().toString());
						intent.putExtra("name", mNameText.getText().toString());
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						mNumInpuText.getText().clear();
						mNameText.setVisibility(View.GONE);
					}
				}
			});
		} else if (keyCode == 83) {
			// Key code 83 only writes a log line.
			JeLog.d(TAG, "add num to contacts");
		} else {
			// Any other key is replayed on the digit field as a key-down event, so it edits the
			// field as a hardware keyboard would, which in turn fires the text watcher above.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			mNumInpuText.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// These ids are handled in onOptionsItemSelected: 302 exits and 311 deletes all call
		// history.
		menu.add(0, 302, 0,
				mRes.getString(R.string.exit)).setIcon(R.drawable.ic_menu_quit);
        menu.add(0, 311, 1, mRes.getString(R.string.del_all));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 302:
            // Exit is handed to MainActivity by starting it with main_new_intent set to 101.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("main_new_intent", 101);
            startActivity(intent);
            break;
        case 311:
            // The confirmation dialog appears only when there is history. Button2 just dismisses
            // it, while Button1 deletes every log for mJid and reloads the list.
            if(mCallLogLists.size() > 0){
                final Dialog delDialog = new Dialog(getActivity(),
                        R.style.contextualMenuDialog);
                delDialog.setContentView(R.layout.dialog);
                TextView textView = (TextView) delDialog
                        .findViewById(R.id.dialog_header);
                textView.setText(getResources().getString(R.string.tip));

                TextView content = (TextView) delDialog
                        .findViewById(R.id.dialog_content);
                content.setText(getResources().getString(
                        R.string.delete_all_call_log));

                Button dialogButton2 = (Button) delDialog
                        .findViewById(R.id.dialoge_Button2);
                dialogButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        delDialog.dismiss();
                    }
                });
                Button dialogButton1 = (Button) delDialog
                        .findViewById(R.id.dialoge_Button1);
                dialogButton1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        delDialog.dismiss();
                        // 删除所有通話記錄
                        if (mPhoneManager != null) {
                            try {
                                mPhoneManager.deleteAllCallLog(mJid);
                                buildCallLogs(callLogType);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                delDialog.show();
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.no_call_history_delete), Toast.LENGTH_SHORT).show();
            }
            break;
        // Ids 314 to 317 choose the call type passed to getCalls. Keeping the choice in
        // callLogType means later reloads, both from mHandler and after deletions, use the same
        // filter.
        case 314:
            callLogType = 314;
            buildCallLogs(callLogType);
            break;
        case 315:
            callLogType = 315;
            buildCallLogs(callLogType);
            break;
        case 316:
            callLogType = 316;
            buildCallLogs(callLogType);
            break;
        case 317:
            callLogType = 317;
            buildCallLogs(callLogType);
            break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The call type used by every reload; 314 is the type loaded first.
	 */
	int callLogType = 314;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pauses the feedback resumed in onCreate and removes the listener added in initOnService;
		// the null check covers the case where the phone manager was never obtained.
		mDialFeedback.pause();
		if (mPhoneManager != null) {
			try {
				// 移除通话记录监听
				mPhoneManager.removeCallLogsListener(mCallLogsListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLongPressed(int keyCode) {

		// A long press on delete clears the whole number and hides the name, whereas a short press
		// goes through keyPressed as a single key event.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			mNumInpuText.getText().clear();
			mNameText.setVisibility(View.GONE);
		}
	}
}
