/*
 * A dialing screen that checks the number typed on a custom dialpad and starts a call with it,
 * while showing saved contacts that match the digits typed. onCreate either sends the user to
 * WelcomeActivity when the core service is not running, or sets up the layout, dial-tone feedback
 * and action bar and binds to CoreService. The views are wired in initView, which runs only from
 * onServiceConnected. Each dialpad press goes through onTrigger and keyPressed, which either
 * checks the input and starts a call or passes the key to the input field. Text changes schedule a
 * delayed contact search, and tapping a result calls that contact.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.SearchContactListAdapter;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.Dialpad;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener for the action bar back button and the show-dialpad bar,
 * and its own dialpad listener through onTrigger and onLongPressed.
 */
public class MakeCallActivity extends SherlockFragmentActivity implements View.OnClickListener,
        Dialpad.OnDialKeyListener {
    private static final String TAG = MyAccountActivity.class.getSimpleName();

    /**
     * Explicit component intent for CoreService, filled in once by the static block when the class
     * loads and shared by every instance for bindService.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    private DigitsEditText mNumInpuText;

    private LinearLayout mShowDialPadLayout;

    private LinearLayout mDialPadLayout;

    private LinearLayout mEmptyLayout;

    private ListView mSearchContactListView;

    private Dialpad mDialPad;

    /**
     * Search results. The search task clears and refills this same list in place, and it is the
     * list passed to the adapter in initView.
     */
    private List<Vcard> mSearchList = new ArrayList<Vcard>();

    /**
     * Debounce timer for the contact search. Each qualifying text change cancels it and puts a new
     * Timer in its place, so only the last pending search runs.
     */
    private Timer mSearchIntervalTime = new Timer();

    private SearchContactListAdapter mSearchContactListAdapter;

    private ICoreService mCoreService;

    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    /**
     * True only if bindService succeeded, so onDestroy unbinds only a connection that was actually
     * made.
     */
    private boolean mBinded = false;

    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from the
     * Timer thread run their UI work on the main thread.
     */
    private Handler mHandler = new Handler();

    private AudioManager mAudioManager;

    private DialingFeedback mDialFeedback;

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Turns the binder into an ICoreService and only then builds the views, because the search
     * adapter needs the service. A reconnect runs initView again.
     */
    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);

            initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Handles a tap on a search result by first checking that softphone use is allowed, then
     * loading the full vcard by jid and either asking which number to call or calling the
     * contact's mark directly.
     */
    private AdapterView.OnItemClickListener mOnPhoneCallItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = MakeCallActivity.this;
            if (!PhoneUtils.isAllowUseSoftphone(activity)) {

                DialogUtils.showNoSupportSipDialog(activity);
                return;
            }
            final Vcard contact = (Vcard) parent.getItemAtPosition(position);
            if (contact == null) {
                JeLog.d(TAG, "this item has no vcard.");
                return;
            }
            VcardHelper helper = new VcardHelper(MakeCallActivity.this);
            Vcard vcard = helper.getVcardById(contact.getJid());
            if (vcard != null) {
                // Array that follows the vcard's phone list index by index, so the dialog position
                // pos maps straight to numItems[pos].
                final String[] numItems = new String[vcard.getPhoneList().size()];
                for (int i = 0; i < vcard.getPhoneList().size(); i++) {
                    numItems[i] = ((PhoneNum) vcard.getPhoneList().get(i)).getPhoneNum();
                }
                // contacts of type 3 let the user pick one of their numbers
                if (contact.getType() == 3) {
                    String title = getResources().getString(R.string.dialog_phone_number_select);
                    ContextMenuDialog contextMenuDialog =
                            new ContextMenuDialog(MakeCallActivity.this, title, numItems, 1);
                    contextMenuDialog
                            .setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                                @Override
                                public void clickItem(int pos, int resId) {
                                    String selectNum = numItems[pos];
                                    // Keeps only the text after the last dash, so "work-12345"
                                    // becomes "12345". A number with no dash splits into one
                                    // element and stays as it is.
                                    String[] number = selectNum.split("-");

                                    if (number.length > 0) {
                                        selectNum = number[number.length - 1];
                                    }
                                    phoneCall(MakeCallActivity.this, selectNum, contact);
                                }
                            });
                    contextMenuDialog.show();
                } else {
                    String phoneNum = contact.getMark();
                    // Rejects a call to the user's own number, compared as exact strings with the
                    // stored user.
                    if (PrefUtils.getNtxUserFromPreference(activity).equals(phoneNum)) {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.not_support_call_myself),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Marks of up to 24 characters pass. A 25-character mark shows the length
                    // toast and no call is made.
                    if (phoneNum.length() > 24) {
                        Toast.makeText(activity, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    phoneCall(activity, phoneNum, contact);
                }
            } else {
                JeLog.d(TAG, "this jid:" + contact.getJid() + " has no vcard.");
            }
        }
    };
    
    /**
     * Starts InCallActivity for a contact call with the call prefix always added and the contact's
     * nickname and jid passed along, then clears the input field.
     */
    private void phoneCall(final Activity activity ,String phoneNum, Vcard contact) {
        Intent intent = new Intent(activity, InCallActivity.class);
        intent.setAction("make_call_action");
        intent.putExtra("makecall", phoneNum);
        intent.putExtra("always_add_callprefix", true);

        intent.putExtra("name", contact.getNickName());
        intent.putExtra("participant", contact.getJid());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        mNumInpuText.setText("");
    }

    /**
     * For every key, not only back: while the dialpad is visible the key just hides it and is
     * consumed. Otherwise the activity finishes and the key is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDialPadLayout.getVisibility() == View.VISIBLE) {
            setDialpadShow(false);
            return true;
        }
        finish();

        return false;
    }
    
    @Override
    public void onLongPressed(int keyCode) {
        if(keyCode == KeyEvent.KEYCODE_DEL) {
            mNumInpuText.setText("");
        }
    }

    /**
     * Sends a dialpad key code to one of three paths: a checked softphone call, a call through
     * PhoneUtils, or forwarding the key to the input field.
     */
    private void keyPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The checks run in order. Empty input shows the empty toast, non-digit input
                    // and input of two or fewer characters show the error toast. For example "12"
                    // is rejected and "123" goes on.
                    if (TextUtils.isEmpty(mNumInpuText.getText().toString())) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_empty), Toast.LENGTH_SHORT).show();
                    }else if (!TextUtils.isDigitsOnly(mNumInpuText.getText().toString())) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT).show();
                    }else if (mNumInpuText.getText().toString().length() <= 2) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT).show();
                    } else {
                        if (!PhoneUtils.isAllowUseSoftphone(MakeCallActivity.this)) {
                            DialogUtils.showNoSupportSipDialog(MakeCallActivity.this);
                            return;
                        }
                        String number = PrefUtils.getNtxUserFromPreference(MakeCallActivity.this);
                        if(number.equals(mNumInpuText.getText().toString())) {
                            Toast.makeText(MakeCallActivity.this,
                                getResources().getString(R.string.not_support_call_myself),
                                Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A typed number starts the in-call screen with no forced prefix and with
                        // an empty name and participant, unlike phoneCall.
                        Intent intent = new Intent(MakeCallActivity.this, InCallActivity.class);
                        intent.setAction("make_call_action");
                        intent.putExtra("makecall", mNumInpuText.getText().toString());
                        intent.putExtra("always_add_callprefix", false);

                        intent.putExtra("name", "");
                        intent.putExtra("participant", "");
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        mNumInpuText.setText("");
                    }
                }
            });
        }else if (keyCode == 83) {
            // calls the entered number through PhoneUtils.callPhone
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(mNumInpuText.getText().toString())) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_empty), Toast.LENGTH_SHORT).show();
                    }else if (!TextUtils.isDigitsOnly(mNumInpuText.getText().toString())) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT).show();
                    }else if (mNumInpuText.getText().toString().length() <= 2) {
                        Toast.makeText(MakeCallActivity.this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Runs the same three input checks as the call key, but hands the number
                        // to PhoneUtils.callPhone with no softphone or own-number check.
                        PhoneUtils.callPhone(MakeCallActivity.this, mNumInpuText.getText().toString());
                        mNumInpuText.setText("");
                    }
                }
            });

        } else {
            // Any other key is turned into an ACTION_DOWN event and passed to the input field,
            // which does the digit entry and deletion itself.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mNumInpuText.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called from onServiceConnected, because the search adapter is built with mCoreService. Until
     * it runs, the view fields used by the key and click handlers are still null.
     */
    protected void initView() {
        mSearchContactListView = (ListView) findViewById(R.id.search_result_list);
        mSearchContactListView.setOnItemClickListener(mOnPhoneCallItemClickListener);

        mSearchContactListAdapter = new SearchContactListAdapter(this, mSearchList, mCoreService);
        mSearchContactListView.setAdapter(mSearchContactListAdapter);

        mDialPadLayout = (LinearLayout) this.findViewById(R.id.dialpad_layout);
        mShowDialPadLayout = (LinearLayout) this.findViewById(R.id.show_dialpad_layout);
        mEmptyLayout = (LinearLayout) this.findViewById(R.id.call_log_empty_layout);
        mShowDialPadLayout.setOnClickListener(this);

        mDialPadLayout.setVisibility(View.VISIBLE);
        mDialPad = (Dialpad) findViewById(R.id.dialpad);
        mDialPad.setOnDialKeyListener(this);
        mNumInpuText = (DigitsEditText) findViewById(R.id.num_input);
        mNumInpuText.setOnClickListener(this);
        mNumInpuText.setCursorVisible(false);

        mNumInpuText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed input. Whitespace-only text counts as empty, which hides the result list
                // and shows the empty layout.
                final String inputString = s.toString().trim();
                final int length = inputString.length();
                if (TextUtils.isEmpty(inputString)) {
                    mSearchContactListView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    mSearchContactListView.setTextFilterEnabled(true);
                    // A new scroll listener is installed on each non-empty change and replaces the
                    // last one. A touch scroll hides the dialpad so more results show.
                    mSearchContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                                    && mDialPadLayout.getVisibility() == View.VISIBLE) {
                                setDialpadShow(false);
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
                        }
                    });

                    // The search starts only from two characters up. A single character leaves the
                    // list as it was.
                    if (length >= 2) {
                        if (mSearchIntervalTime != null) {
                            // A cancelled Timer cannot schedule again, so a new one is made. If
                            // "1", "2" and "3" are typed within the interval, only the search for
                            // "123" runs.
                            mSearchIntervalTime.cancel();
                            mSearchIntervalTime = new Timer();
                        }

                        mSearchIntervalTime.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                // The TimerTask runs on the Timer's own thread, so the list update
                                // and visibility changes are posted to the main-thread handler.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        mSearchList.clear();
                                        VcardHelper helper = new VcardHelper(MakeCallActivity.this);
                                        // Matches the input against the vcards of every stored jid
                                        // and writes the hits into mSearchList, using the account
                                        // bind flag from shared preferences.
                                        Utils.phoneSearch(inputString, mSearchList,
                                                helper.getVcards(TextUtils.join(",", helper.getAllJids())), SharePrefUtils.getAccountBindFlag(MakeCallActivity.this));
                                        Collections.sort(mSearchList,
                                                new ComparatorUtils.ComparatorVcardListBySimilarity());

                                        if (mSearchList.size() > 0) {
                                            mSearchContactListView.setVisibility(View.VISIBLE);
                                            mEmptyLayout.setVisibility(View.GONE);
                                        } else {
                                            mSearchContactListView.setVisibility(View.GONE);
                                            mEmptyLayout.setVisibility(View.VISIBLE);
                                        }

                                        // Passes the current digits to the adapter after the list
                                        // has been refilled and sorted by similarity.
                                        mSearchContactListAdapter.setFilterNumber(inputString);
                                    }
                                });
                            }
                        }, JeApplication.SEARCH_INTERVAL_TIME);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the cursor again once the field is empty. It was hidden in initView from
                // the start.
                boolean notEmpty = mNumInpuText.length() != 0;
                if (!notEmpty) {
                    mNumInpuText.setCursorVisible(false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a running core service the screen is never built. WelcomeActivity is started and
        // this activity finishes.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            this.setContentView(R.layout.activity_makecall);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The feedback object is created only once and resumed on every create.
            if (mDialFeedback == null)
                mDialFeedback = new DialingFeedback(this, false);
            mDialFeedback.resume();
            initActionBar();
            // Binding is asynchronous, so the views are wired later in onServiceConnected, not
            // here.
            mBinded = this.bindService(CORE_SERVICE_INTENT, mServiceConnection,
                    Context.BIND_ADJUST_WITH_ACTIVITY);
        }
    }

    /**
     * Puts a custom action bar with a back button and the make-call title in place, and hides the
     * refresh area while keeping its space.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        View headView = inflater.inflate(R.layout.actionbar_layout2, null);

        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        ViewGroup backBtn = (ViewGroup) headView.findViewById(R.id.tab_back);
        backBtn.setOnClickListener(this);
        TextView titleTextView = (TextView) headView.findViewById(R.id.titleText);
        titleTextView.setText(R.string.sub_make_call);

        final View refreshButton = headView.findViewById(R.id.tab_refresh_layout);
        refreshButton.setVisibility(View.INVISIBLE);
    }

    public ICoreService getCoreService() {
        return mCoreService;
    }

    public ServiceConnection getServiceConnection() {
        return mServiceConnection;
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // The ringer mode is read again on every press so the feedback follows changes made while
        // the screen is open.
        mDialFeedback.mRingerMode = mAudioManager.getRingerMode();
        // A dialTone of 501 gets no tone feedback, but its keyCode is still processed below.
        if (dialTone != 501) {
            if (PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(MakeCallActivity.this))
                mDialFeedback.giveFeedback(dialTone);
        }
        keyPressed(keyCode);

    }

    /**
     * Slides the dialpad by its own height over 200 ms, downward to hide and upward from below to
     * show. For a pad 600 px tall, hiding moves it from 0 to 600 px.
     */
    private void setDialpadShow(final boolean isShow) {
        TranslateAnimation animation = null;
        final int offY = mDialPad.getHeight();
        if (!isShow) {
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, offY);
        } else {
            animation = new TranslateAnimation(0.0f, 0.0f, offY, 0.0f);
        }
        animation.setDuration(200);
        // Keeps the pad at the end position after the animation, since the translation does not
        // move the view itself.
        animation.setFillAfter(true);
        mDialPad.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only hiding changes visibility at the end. Showing depends on the caller making
                // the layout visible first, as onClick does.
                if (!isShow) {
                    mDialPadLayout.setVisibility(View.GONE);
                }
            }
        });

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

        // Unbinds only when the bind succeeded, and resets the flag so the unbind is not repeated.
        if (mBinded) {
            this.unbindService(mServiceConnection);
            mBinded = false;
        }
        JeLog.d(TAG, "onDestory");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            MobclickAgent.onEvent(this, "tab_back");
            this.finish();
            break;

        case R.id.show_dialpad_layout:
            // The layout is made visible before the slide starts, otherwise the show animation
            // would run on a view that is gone.
            mDialPadLayout.setVisibility(View.VISIBLE);
            setDialpadShow(true);
            break;
        }
    }
}
