/*
 * Inflates a keypad layout into itself and turns taps on its digit, star, pound, delete and call
 * buttons into callbacks on a single OnDialKeyListener. A static table maps each button id to a
 * tone value and a KeyEvent key code. onFinishInflate attaches this view's click and long-click
 * handlers to every button in the table, and those handlers look the tapped id up and forward it.
 * Delete and call taps also record an analytics event through MobclickAgent. The measured width
 * can optionally be forced to the size the parent offers.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private static final String THIS_FILE = null;

    /**
     * Receives the forwarded keys: onTrigger gets the key code and the tone value from the table,
     * while onLongPressed gets only the key code.
     */
    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
        void onLongPressed(int keyCode);
    }

    /**
     * Each value is {tone value, KeyEvent code}: slot 0 is passed as dialTone and slot 1 as
     * keyCode. Star is 10 and pound is 11, after the digits, and delete and call both carry 501.
     * Ids absent from this map produce no callback.
     */
    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, int[]> DIGITS_BTNS = new HashMap<Integer, int[]>();
    static {
        DIGITS_BTNS.put(R.id.button0, new int[] {
                0, KeyEvent.KEYCODE_0
        });
        DIGITS_BTNS.put(R.id.button1, new int[] {
                1, KeyEvent.KEYCODE_1
        });
        DIGITS_BTNS.put(R.id.button2, new int[] {
                2, KeyEvent.KEYCODE_2
        });
        DIGITS_BTNS.put(R.id.button3, new int[] {
                3, KeyEvent.KEYCODE_3
        });
        DIGITS_BTNS.put(R.id.button4, new int[] {
                4, KeyEvent.KEYCODE_4
        });
        DIGITS_BTNS.put(R.id.button5, new int[] {
                5, KeyEvent.KEYCODE_5
        });
        DIGITS_BTNS.put(R.id.button6, new int[] {
                6, KeyEvent.KEYCODE_6
        });
        DIGITS_BTNS.put(R.id.button7, new int[] {
                7, KeyEvent.KEYCODE_7
        });
        DIGITS_BTNS.put(R.id.button8, new int[] {
                8, KeyEvent.KEYCODE_8
        });
        DIGITS_BTNS.put(R.id.button9, new int[] {
                9, KeyEvent.KEYCODE_9
        });
        DIGITS_BTNS.put(R.id.buttonpound, new int[] {
                11, KeyEvent.KEYCODE_POUND
        });
        DIGITS_BTNS.put(R.id.buttonstar, new int[] {
                10, KeyEvent.KEYCODE_STAR
        });
        DIGITS_BTNS.put(R.id.buttondelete, new int[] {
                501, KeyEvent.KEYCODE_DEL
        });
        DIGITS_BTNS.put(R.id.buttoncall_ip, new int[] {
                501, KeyEvent.KEYCODE_CALL
        });
    }

    /**
     * Maps the same button ids to readable names.
     */
    private final static SparseArray<String> DIGITS_NAMES = new SparseArray<String>();
    static {
        DIGITS_NAMES.put(R.id.button0, "0");
        DIGITS_NAMES.put(R.id.button1, "1");
        DIGITS_NAMES.put(R.id.button2, "2");
        DIGITS_NAMES.put(R.id.button3, "3");
        DIGITS_NAMES.put(R.id.button4, "4");
        DIGITS_NAMES.put(R.id.button5, "5");
        DIGITS_NAMES.put(R.id.button6, "6");
        DIGITS_NAMES.put(R.id.button7, "7");
        DIGITS_NAMES.put(R.id.button8, "8");
        DIGITS_NAMES.put(R.id.button9, "9");
        DIGITS_NAMES.put(R.id.buttonpound, "pound");
        DIGITS_NAMES.put(R.id.buttonstar, "star");
        DIGITS_NAMES.put(R.id.buttondelete, "delete");
        DIGITS_NAMES.put(R.id.buttoncall_ip, "ip_call");
    }

    private OnDialKeyListener onDialKeyListener;
    /**
     * When true, onMeasure replaces the measured width with the size from the parent's width spec.
     */
    boolean mForceWidth = false;
    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the buttons children, so findViewById in onFinishInflate
        // can reach them.
        inflater.inflate(R.layout.dialpad, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only ids in DIGITS_BTNS get handlers. Delete and call are cast to MaterialImageView and
        // used without a null check, so the layout must contain them. Digit buttons are
        // ImageButtons and are skipped when absent.
        for (int btnId : DIGITS_BTNS.keySet()) {
            if(btnId == R.id.buttondelete){
                MaterialImageView tmpBtn = (MaterialImageView) findViewById(btnId);
                tmpBtn.setOnClickListener(this);
                tmpBtn.setOnLongClickListener(this);
            }else if(btnId == R.id.buttoncall_ip){
                MaterialImageView tmpBtn = (MaterialImageView) findViewById(btnId);
                tmpBtn.setOnClickListener(this);
                tmpBtn.setOnLongClickListener(this);
            }else{
                ImageButton tmpBtn = (ImageButton) findViewById(btnId);
                if (tmpBtn != null) {
                    tmpBtn.setOnClickListener(this);
                    tmpBtn.setOnLongClickListener(this);
                }

            }


        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
    }

    /**
     * Unknown ids and a missing listener are ignored. For example, button5 yields
     * onTrigger(KEYCODE_5, 5).
     */
    private void dispatchDialKeyEvent(int btnId) {
        if (onDialKeyListener == null || !DIGITS_BTNS.containsKey(btnId)) {
            return;
        }
        int[] datas = DIGITS_BTNS.get(btnId);
        onDialKeyListener.onTrigger(datas[1], datas[0]);
    }

    /**
     * Uses the same lookup as dispatchDialKeyEvent but forwards only the key code; a long press on
     * delete yields onLongPressed(KEYCODE_DEL).
     */
    private void dispatchLongPressedEvent(int btnId) {
        if (onDialKeyListener == null || !DIGITS_BTNS.containsKey(btnId)) {
            return;
        }
        int[] datas = DIGITS_BTNS.get(btnId);
        onDialKeyListener.onLongPressed(datas[1]);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before the analytics event; ids matching neither branch are only
        // dispatched.
        dispatchDialKeyEvent(v.getId());
        if (v.getId() == R.id.buttoncall_ip) {
            MobclickAgent.onEvent(v.getContext(), "buttoncall_ip");
        } else if (v.getId() == R.id.buttondelete) {
            MobclickAgent.onEvent(v.getContext(), "buttondelete");
        }
    }

    public void setForceWidth(boolean forceWidht){
        mForceWidth = forceWidht;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mForceWidth){
            // For example, a spec size of 720 px with a content width of 600 px gives a measured
            // width of 720, while the height keeps what LinearLayout measured.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        dispatchLongPressedEvent(v.getId());
        if (v.getId() == R.id.buttoncall_ip) {
            MobclickAgent.onEvent(v.getContext(), "buttoncall_ip");
        } else if (v.getId() == R.id.buttondelete) {
            MobclickAgent.onEvent(v.getContext(), "buttondelete");
        }
        // Returning true consumes the long press, so the same touch does not also fire onClick and
        // send a second trigger.
        return true;
    }
}
