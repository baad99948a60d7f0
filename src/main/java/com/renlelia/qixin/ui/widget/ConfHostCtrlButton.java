/*
 * Compound bar of conference call controls: speaker, mute and hang-up image buttons separated by
 * two dividers. Callers fetch the button views through the getters and attach their own click
 * handlers, then call one of the show methods to switch the bar between states. In the ring state
 * only hang-up shows; in calling, mute and hang-up show, plus speaker in mode 2; in leave, the
 * mute and hang-up views get other icons; the default state hides the whole bar. The first divider
 * always changes visibility together with the speaker button, and the second with the mute button.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlelia.qixin.R;

public class ConfHostCtrlButton extends LinearLayout{
	private static final String TAG = ConfHostCtrlButton.class.getSimpleName();
	
	/**
	 * Callback shape for the speaker toggle (true means speaker on) and the mute toggle (true
	 * means muted).
	 */
	public interface ConfHostCtrlButtonOnClickListener {
		public void turnOnSpeaker(boolean isOn);
		public void mute(boolean isMuted);
	}
	
	private ImageView mConfLoudBtn;
	private ImageView mConfMuteBtn;
	private ImageView mHangUpBtn;
	private View mDivideViewOne;
	private View mDivideViewTwo;
	private LinearLayout mWholeView;
	
	public ConfHostCtrlButton(Context context) {
		this(context, null);
	}
	
	public ConfHostCtrlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated children become children of this layout and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(
				R.layout.conf_host_ctrl_btn_layout,this, true);
		mConfLoudBtn = (ImageView) findViewById(R.id.conf_host_ctrl_loud_btn);
		mConfMuteBtn = (ImageView) findViewById(R.id.conf_host_ctrl_mute_btn);
		mHangUpBtn = (ImageView) findViewById(R.id.conf_host_ctrl_hang_up_btn);
		mDivideViewOne = findViewById(R.id.conf_host_ctrl_divider1);
		mDivideViewTwo = findViewById(R.id.conf_host_ctrl_divider2);
		
		mWholeView = (LinearLayout) findViewById(R.id.conf_ctrl_btn_whole_view);
	}
	
	/*
	 * @param boolean isOpen true表示静音 false取消静音
	 * */
	public void setMuteBtnStatus(boolean isOpen){
		mConfMuteBtn.setImageResource(isOpen ? R.drawable.conference_muted_on  : R.drawable.conference_muted_off);
	}
	
	/*
	 * @param boolean isOpen true表示打开扬声器，false表示关闭扬声器
	 * */
	public void setSpeakerBtnStatus(boolean isOpen){
		mConfLoudBtn.setImageResource(isOpen ? R.drawable.conference_speakerphone_on  : R.drawable.conference_speakerphone_off);
	}
	
	public View getMuteBtn(){
		return mConfMuteBtn;
	}
	
	public View getHangupBtn(){
		return mHangUpBtn;
	}
	
	public View getSpeakerBtn(){
		return mConfLoudBtn;
	}
	
	/**
	 * The first divider is hidden with the speaker button, so no stray divider is left at the edge
	 * of the bar.
	 */
	public void hideSpeakerBtn(){
		mConfLoudBtn.setVisibility(View.GONE);
		mDivideViewOne.setVisibility(View.GONE);
	}
	
	public void showSpeakerBtn(){
		mConfLoudBtn.setVisibility(View.VISIBLE);
		mDivideViewOne.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The mute and hang-up views are reused with editor and call-again icons. showCallingView
	 * restores the hang-up icon but not the mute icon, which setMuteBtnStatus sets again.
	 */
	public void showLeaveView(int viewMode){
		mWholeView.setVisibility(View.VISIBLE);
		
		mConfLoudBtn.setVisibility(View.GONE);
		mDivideViewOne.setVisibility(View.GONE);
		
		mConfMuteBtn.setVisibility(View.VISIBLE);
		mDivideViewTwo.setVisibility(View.VISIBLE);
		
		mHangUpBtn.setVisibility(View.VISIBLE);
		
		mConfMuteBtn.setImageResource( R.drawable.editor);
		mHangUpBtn.setImageResource(R.drawable.call_again);
	}
	
	public void showCallingView(int viewMode){
		mWholeView.setVisibility(View.VISIBLE);
		// A viewMode of 2 shows the speaker button and its divider; any other value hides both
		// through hideSpeakerBtn.
		if (viewMode == 2) {//传统模式显示免提按钮
			mConfLoudBtn.setVisibility(View.VISIBLE);
			mDivideViewOne.setVisibility(View.VISIBLE);
		}else{
			hideSpeakerBtn();
		}
		
		mConfMuteBtn.setVisibility(View.VISIBLE);
		mDivideViewTwo.setVisibility(View.VISIBLE);
		
		mHangUpBtn.setVisibility(View.VISIBLE);
		mHangUpBtn.setImageResource(R.drawable.conference_hang_up_btn);
	}
	
	public void showRingView(){
		mWholeView.setVisibility(View.VISIBLE);
		mConfLoudBtn.setVisibility(View.GONE);
		mConfMuteBtn.setVisibility(View.GONE);
		mDivideViewOne.setVisibility(View.GONE);
		mDivideViewTwo.setVisibility(View.GONE);
		mHangUpBtn.setVisibility(View.VISIBLE);
		mHangUpBtn.setImageResource(R.drawable.conference_hang_up_btn);
		
	}
	
	public void showDefaultView(){
		// Only the container is hidden; child visibilities stay as they were until the next show
		// call sets them again.
		mWholeView.setVisibility(View.GONE);
	}
}
