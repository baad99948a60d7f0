/*
 * Bar of three image buttons for call, file and settings that passes taps to one
 * JeChatBarButtonListener. Each constructor inflates the bar layout into itself, finds the buttons
 * and attaches click handlers. Callers choose which buttons show by passing a chat type code to
 * switchBtnState, and they register the listener separately.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;

public class JeChatBarButtonLayout extends LinearLayout {

    /**
     * The log tag is the listener interface's simple name.
     */
    private final static String TAG = JeChatBarButtonListener.class.getSimpleName();

    /**
     * Inflating with this as the root and attaching returns the root, so this field refers to this
     * layout.
     */
    private View mView;
    private Context mContext;
    private int mChatType = 1;

    public ImageView mTabCall;
    public ImageView mTabFile;
    public ImageView mTabSetting;
    private JeChatBarButtonListener mListener;

    /**
     * This constructor delegates to the two-argument constructor, which inflates the layout.
     */
    public JeChatBarButtonLayout(Context context) {
        this(context, null);
    }

    /**
     * This constructor inflates the layout and attaches the click listeners.
     */
    public JeChatBarButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mView = LayoutInflater.from(mContext)
                .inflate(R.layout.chat_bar_btn_layout, this);
        // initViews must run before setListeners, which dereferences the three button fields.
        initViews();
        setListeners();
    }

    /**
     * This constructor inflates the layout and attaches the click listeners.
     */
    public JeChatBarButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mView = LayoutInflater.from(mContext)
                .inflate(R.layout.chat_bar_btn_layout, this);
        initViews();
        setListeners();
    }

    private void initViews() {
        mTabCall = (ImageView) findViewById(R.id.tab_call);
        mTabFile = (ImageView) findViewById(R.id.tab_file);
        mTabSetting = (ImageView) findViewById(R.id.tab_setting);
        Log.d(TAG, "initViews");
    }

    /**
     * Starts by making settings visible with the read-more icon, so each call undoes earlier
     * hiding and icon swaps. Codes 8 and 32 hide all three buttons; 1 shows call and file; 2 shows
     * both and uses the group-settings icon; 128 shows call only; 4, 16, 64 and 256 show file
     * only. Any other code leaves call and file as they were, with settings reset.
     */
    public void switchBtnState(int chatType) {
        mTabSetting.setVisibility(View.VISIBLE);
        mTabSetting.setImageResource(R.drawable.icon_readmore_n);

        if (chatType == 8) {

            mTabSetting.setVisibility(View.GONE);
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.GONE);
        } else if (chatType == 1) {
            mTabCall.setVisibility(View.VISIBLE);
            mTabFile.setVisibility(View.VISIBLE);
            mTabSetting.setImageResource(R.drawable.icon_readmore_n);
        } else if (chatType == 64) {
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.VISIBLE);
        } else if (chatType == 4) {
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.VISIBLE);
        } else if (chatType == 128) {
            mTabCall.setVisibility(View.VISIBLE);
            mTabFile.setVisibility(View.GONE);
        } else if (chatType == 256) {
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.VISIBLE);
        } else if (chatType == 16) {
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.VISIBLE);

        } else if (chatType == 2) {
            mTabCall.setVisibility(View.VISIBLE);
            mTabFile.setVisibility(View.VISIBLE);
            mTabSetting.setImageResource(R.drawable.icon_groupset_n);

        } else if (chatType == 32) {
            mTabSetting.setVisibility(View.GONE);
            mTabCall.setVisibility(View.GONE);
            mTabFile.setVisibility(View.GONE);
        }
    }

    private void setListeners() {

        // Each handler checks mListener, so taps before setChatBarButtonListener is called are
        // dropped.
        mTabCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTabCall();
                }
            }
        });

        mTabFile.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTabFile();
                }
            }
        });

        mTabSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTabSetting();
                }
            }
        });
        Log.d(TAG, "setListeners");
    }

    public void setChatBarButtonListener(JeChatBarButtonListener listener) {
        mListener = listener;
    }

    /**
     * One callback per button; the handlers do not pass the tapped view.
     */
    public interface JeChatBarButtonListener {

        public void onTabCall();

        public void onTabFile();

        public void onTabSetting();
    }


}
