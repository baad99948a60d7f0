/*
 * Draws the letters # and A to Z in a vertical strip and turns a touch or drag on the strip into
 * the letter under the finger. init() fills the letter list and adds a floating TextView to the
 * window manager. onDraw() splits the view height evenly among the letters and highlights the
 * chosen index. dispatchTouchEvent() maps the touch y to an index, shows that letter in the
 * overlay and reports it to the listener. On release or cancel, hideOverlay() clears the choice.
 * init() must run before any touch, because the touch path uses the overlay it creates.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renlelia.qixin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：ListView 的侧边字母导航View
 */
public class LetterListView extends View {
    /**
     * Receives each newly touched letter; while it is null, touches change neither the highlight
     * nor the overlay.
     */
    OnTouchLetterChangedListener mOnTouchLetterChangedListener;
    private String[] letterArr = new String[]{"#", "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private List<String> mLetterList = new ArrayList<>();
    /**
     * Index of the highlighted letter in mLetterList, or -1 when none is highlighted.
     */
    int mChoose = -1;
    Paint mPaint = new Paint();

    public LetterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private Context mContext;

    private TextView mOverlayText;
    private String mLetterChar;

    public LetterListView(Context context) {
        super(context);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Each call appends all 27 letters and adds a new overlay window.
     */
    public void init(Context context) {
        this.mContext = context;
        initOverlay();
        for (String s : letterArr) {
            mLetterList.add(s);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetterList == null || mLetterList.size() == 0)
            return;
        int height = getHeight();// 获取自定义View的高度
        int width = getWidth();// 获取自定义View的宽度
        // Integer division gives each letter an equal slot, for example a 540 px height over 27
        // letters gives 20 px each.
        int singleHeight = height / mLetterList.size();// 获取每一个字母的高度

        for (int i = 0; i < mLetterList.size(); i++) {
            mPaint.setColor(0xffa7a7a7);
            // 设置字体
            mPaint.setTypeface(Typeface.SANS_SERIF);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(24f);
            if (i == mChoose) {
                // Only the chosen letter is drawn black and bold; the others stay grey.
                mPaint.setColor(Color.parseColor("#000000"));
                mPaint.setFakeBoldText(true);
            }
            // 获取字母x y 轴的坐标
            float xPos = width / 2 - mPaint.measureText(mLetterList.get(i)) / 2;
            // The baseline sits at the bottom of slot i, so with 20 px slots letter 0 is drawn at
            // y=20 and letter 26 at y=540.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(mLetterList.get(i), xPos, yPos, mPaint);
            // Clears the colour and bold flag so the next letter starts unstyled, which is why
            // every setting is applied again on each pass.
            mPaint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = mChoose;
        if (mLetterList.size() == 0) {
            return false;
        }
        // Uses the same slot height as onDraw, so with 20 px slots a touch at y=105 gives site 5,
        // which is "E".
        final int firstItemPosition = getHeight() / mLetterList.size();
        final int site = (int) (y / firstItemPosition);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A grey background marks the strip as pressed until hideOverlay() makes it
                // transparent.
                setBackgroundColor(0xff888888);
                // A drag that stays within one slot fires nothing, because site equals the stored
                // choice.
                if (oldChoose != site
                        && mOnTouchLetterChangedListener != null) {
                    // Touches above or below the letters give a site outside the list and are
                    // ignored.
                    if (site >= 0 && site < mLetterList.size()) {
                        OnTouchingLetterChanger(mLetterList.get(site));
                        mChoose = site;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldChoose != site
                        && mOnTouchLetterChangedListener != null) {
                    if (site >= 0 && site < mLetterList.size()) {
                        OnTouchingLetterChanger(mLetterList.get(site));
                        mChoose = site;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture: the overlay is hidden and the highlight is cleared.
                hideOverlay();
                break;
        }
        return true;
    }
    /**
     * 隐藏overlay
     */
    public void hideOverlay() {
        mOverlayText.setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);
        mChoose = -1;
        mLetterChar = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void OnTouchingLetterChanger(String s) {
        // Compares references, so repeating the same list entry is skipped; hideOverlay() resets
        // mLetterChar to null so the next gesture shows the overlay again.
        if (s != mLetterChar) {
            mLetterChar = s;
            mOverlayText.setText(s);
            mOverlayText.setVisibility(View.VISIBLE);
            mOnTouchLetterChangedListener.onTouchLetterChanged(s);
        }
    }

    public void setOnTouchLetterChangedListener(
            OnTouchLetterChangedListener onTouchLetterChangedListener) {
        mOnTouchLetterChangedListener = onTouchLetterChangedListener;
    }


    private void initOverlay() {
        // Inflated without a parent because it is placed in its own window, not inside this view's
        // hierarchy.
        mOverlayText = (TextView) LayoutInflater.from(mContext).inflate(
                R.layout.letter_overlay, null);

        mOverlayText.setVisibility(View.INVISIBLE);
        mOverlayText.setBackgroundResource(R.drawable.contact_list_panel_background);
        // A non-focusable, non-touchable window lets touches pass through the overlay to the strip
        // and list beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        try {
            // If the window cannot be added, the error is only printed and the overlay stays
            // detached.
            windowManager.addView(mOverlayText, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnTouchLetterChangedListener {

        void onTouchLetterChanged(String s);
    }


    public void removeOverlay(){
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);

        // Removes the window that initOverlay() added, so it can only run after init().
        windowManager.removeView(mOverlayText);
    }
}
