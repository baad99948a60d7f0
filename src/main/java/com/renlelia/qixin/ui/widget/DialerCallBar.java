/*
 * Bar of mute and loudspeaker buttons inflated into this LinearLayout. Clicks are logged as
 * analytics events and forwarded to an OnDialActionListener. Mute state lives only in mIsMute and
 * flips on each click. Speaker state is read from the system AudioManager on every click, and the
 * inverse is passed to the listener, so the icon matches the audio route only if the listener
 * actually switches the speakerphone. With no listener set, clicks do nothing, not even an icon
 * change.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;
import com.umeng.analytics.MobclickAgent;

/**
 * <code>DialerCallBar</code>. View to hold the mute and hand free buttons if need.
 * For tablet dial pad don't need mute button, so use this view to share the call bar.
 * <p>
 * Please Reference {@link R.layout.call_view_btn_bar}
 * <p>
 */
public class DialerCallBar extends LinearLayout implements View.OnClickListener{
    private boolean mIsMute = false;
    
    private Context mContext;
    
    ImageButton muteBtn;
    ImageButton speakerBtn;

    private OnDialActionListener actionListener;

    public interface OnDialActionListener {
        /**
         * Set the microphone to no audio quality
         *
         * @param isMute When true all are muted
         */
        void mute(boolean isMute);

        /**
         * Set the DialerCallBar to use the speaker
         *
         * @param isSpeaker When set to use the speaker it routes all the audio to it.
         */
        void hangFree(boolean isSpeaker);
    }

    public DialerCallBar(Context context) {
        this(context,null,0);
        this.mContext = context;
    }

    public DialerCallBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.mContext = context;
    }

    
    public DialerCallBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        this.mContext = context;
        // Inflating with attachToRoot true adds the layout's views under this bar, so the
        // findViewById calls below resolve them.
        LayoutInflater.from(context).inflate(R.layout.call_view_btn_bar, this, true);

        muteBtn = (ImageButton) findViewById(R.id.mute_btn);
        speakerBtn = (ImageButton) findViewById(R.id.loudspeaker_btn);
        muteBtn.setOnClickListener(this);
        speakerBtn.setOnClickListener(this);
        
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The speaker icon starts from the current system state, while the mute icon keeps its
        // layout default and mIsMute starts false.
        lightSpeakerBtn(audioManager.isSpeakerphoneOn());
        // In vertical orientation, each child's layout width and height are swapped and the child
        // is centred horizontally, so params written for a row fit a column.
        if(getOrientation() == LinearLayout.VERTICAL){
            int width;
            for(int i = 0;i<getChildCount();i++){
                LinearLayout.LayoutParams lp =  (android.widget.LinearLayout.LayoutParams)getChildAt(i).getLayoutParams();
                width = lp.width;
                lp.width = lp.height;
                lp.height = width;
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                getChildAt(i).setLayoutParams(lp);
            }
        }
    }

    public void lightSpeakerBtn(boolean isLight){
        if(isLight){
            speakerBtn.setImageResource (R.drawable.icon_callloudspeaker_s);
        }else {
            speakerBtn.setImageResource (R.drawable.icon_callloudspeaker_n);
        }
    }
    
    public void setOnDialActionListener(OnDialActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is ignored entirely, so mute state and icons stay
        // unchanged.
        if(actionListener != null){
            switch (v.getId()) {
                case R.id.mute_btn:
                	MobclickAgent.onEvent(mContext, "mute_btn");
                    // The toggle comes before the listener call and is never read back from the
                    // system, so it can drift if the microphone is muted elsewhere.
                    mIsMute = !mIsMute;
                    if(mIsMute){
                        muteBtn.setImageResource (R.drawable.icon_callvoice_s); 
                        actionListener.mute(true);
                    }else {
                        muteBtn.setImageResource (R.drawable.icon_callvoice_n);
                        actionListener.mute(false);
                    }
                    break;

                case R.id.loudspeaker_btn:
                	MobclickAgent.onEvent(mContext, "loudspeaker_btn");
                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    // Reads the current route, asks the listener for the opposite, and lights the
                    // icon for that opposite state without checking that the switch took effect.
                    boolean isSpeaker = audioManager.isSpeakerphoneOn();
                    actionListener.hangFree(!isSpeaker);
                    lightSpeakerBtn(!isSpeaker);
                    break;
                default:
                    break;
            }
        }
    }

}
