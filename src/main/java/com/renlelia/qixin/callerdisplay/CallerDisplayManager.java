/*
 * Shows a floating caller card while a call rings from a number that matches a stored vcard, and
 * is exposed to other processes as an ICallerDisplayManager binder. startTelephoneListen registers
 * the inner PhoneStateReceiver for phone state broadcasts. On ringing, the receiver looks up a jid
 * for the number through VcardHelper, loads that Vcard and builds a FloatingWindowView from it; on
 * idle, it removes the window. The window reference and the isExitFloatView flag are shared
 * between these paths, so at most one card is up at a time. A stored preference, read through
 * getDisplayFlag and on by default, switches the whole feature.
 */
package com.renlelia.qixin.callerdisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICallerDisplayManager;

public class CallerDisplayManager extends ICallerDisplayManager.Stub {

	private static final String TAG = "CallerDisplayManager";

	private Context mContext;

	private WindowManager mWindowManager;

	private LayoutInflater mLayoutInflater;

	private FloatingWindowView mCallerInfoView;

	/**
	 * Set when a card is built and cleared by removeView. While it is set, the ringing branch
	 * skips matching, so repeated ringing broadcasts do not stack windows.
	 */
	private boolean isExitFloatView = false;

	TelephonyManager mTelephonyManager;

	private PhoneStateReceiver mPhoneStateReceiver;

	/**
	 * Measured once in the constructor and passed to every FloatingWindowView, so later display
	 * changes are not picked up.
	 */
	private int mScreenWidth;
	
	private int mScreenHeight;

	public CallerDisplayManager(Context context)
	{
		mContext = context;
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateReceiver = new PhoneStateReceiver();
		
		mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();//屏幕宽度
		mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();//屏幕高度
	}

	/**
	 * Nothing is shown until this registers the receiver; stopTelephoneListen undoes the
	 * registration.
	 */
	public void startTelephoneListen()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		mContext.registerReceiver(mPhoneStateReceiver, intentFilter);
	}

	@Override
	public void stopTelephoneListen() {

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as when stop runs without a start or runs twice; the exception is caught and
		// only printed.
		try {
			mContext.unregisterReceiver(mPhoneStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected Point getInitPosition() {
		Point p = new Point(mScreenWidth/2,mScreenWidth/2);
		return p;
	}

	/**
	 * Delegates to the current card, so it may only be called while a card exists.
	 */
	protected Point getAdjustedViewPosition(Point p)
	{
		return mCallerInfoView.getAdjustedViewPosition(p);
	}

	class PhoneStateReceiver extends BroadcastReceiver
			implements View.OnTouchListener
	{

		/**
		 * Also serves as the close button's action. Resetting isExitFloatView lets the next
		 * ringing call show a card again, and a second call only logs because of the null check.
		 */
		public void removeView()
		{
			if (mCallerInfoView != null) {
				JeLog.d(TAG, "CallerDisplay, removeView CallerInfoView is not null");
				mCallerInfoView.removeView();
				mCallerInfoView = null;
				isExitFloatView = false;
			} else {
				JeLog.d(TAG, "CallerDisplay, removeView CallerInfoView is null");
			}
		}

		/**
		 * Blank company, department or title rows are set to GONE rather than left empty, so the
		 * card shrinks to the fields present. For example, a vcard holding only a nickname and a
		 * title shows two lines. The nickname is always set, even if empty.
		 */
		public void displayCallerInfo(Vcard matched) {

			isExitFloatView = true;

			
			String nickname = matched.getNickName();
			String companyName = matched.getOrgName();
			String department = matched.getOrgUnit();
			String position = matched.getTitle();

			View v = mLayoutInflater.inflate(R.layout.caller_display_dialog, null);
			
			TextView nickNameLabel = (TextView)v.findViewById(R.id.nickname);
			TextView companyNameLabel = (TextView)v.findViewById(R.id.company_name);
			TextView departNameLabel = (TextView)v.findViewById(R.id.department_name);
			TextView positionNameLabel = (TextView)v.findViewById(R.id.position_name);
			
			ImageView closeFloatWindow = (ImageView)v.findViewById(R.id.close_window);
			closeFloatWindow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					removeView();
				}
			});

			nickNameLabel.setText(nickname);
			if(TextUtils.isEmpty(companyName))
				companyNameLabel.setVisibility(View.GONE);
			else
			{
				companyNameLabel.setVisibility(View.VISIBLE);
				companyNameLabel.setText(companyName);
			}
			
			
			if(TextUtils.isEmpty(department))
				departNameLabel.setVisibility(View.GONE);
			else
			{
				departNameLabel.setVisibility(View.VISIBLE);
				departNameLabel.setText(department);
			}
			
			if(TextUtils.isEmpty(position))
				positionNameLabel.setVisibility(View.GONE);
			else
			{
				positionNameLabel.setVisibility(View.VISIBLE);
				positionNameLabel.setText(position);
			}
			
			// The context's class name and the stored screen size go to FloatingWindowView. This
			// receiver becomes its touch listener; onTouch returns false, so touches are not
			// consumed here.
			mCallerInfoView = new FloatingWindowView(v, mContext.getClass()
					.getCanonicalName(), mScreenWidth, mScreenHeight);
			mCallerInfoView.setOnTouchListener(this);
			mCallerInfoView.init(mWindowManager);
			
			mCallerInfoView.updateViewPosition();
		}

		@Override
		public void onReceive(Context context, Intent intent) {


			// Only ringing and idle lead to action. Offhook, meaning a call is active, is just
			// logged, and the card stays up until the state returns to idle.
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
			{
				String phoneState = intent.getStringExtra(
						TelephonyManager.EXTRA_STATE);

				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
					JeLog.d(TAG, "PhoneStateReceiver, incoming call idle.");
					removeView();

				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					JeLog.d(TAG, "PhoneStateReceiver, incoming call offhook.");
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					String incomingNum = intent.getStringExtra(
							TelephonyManager.EXTRA_INCOMING_NUMBER);
					JeLog.d(TAG,"PhoneStateReceiver, incoming call ringing."+incomingNum);
					// With display switched off, or when the broadcast carries no number, nothing
					// is looked up; EXTRA_INCOMING_NUMBER can be null.
					if(getDisplayFlag())
					{
						if (incomingNum == null)
						{
							JeLog.d(TAG, "incomingNumber is null");
						}
						else
						{
							JeLog.d(TAG, "incomingNumber: " + incomingNum);
							String jid = VcardHelper.getHelperInstance(mContext).matchJidByPhoneNum(mContext,incomingNum);
							JeLog.d(TAG,"incomingNumber, jid is "+(jid==null?"not find ":jid));
							// An empty or null jid means no stored contact has this number. A card
							// that is already shown skips the lookup, and a null Vcard shows
							// nothing.
							if (!TextUtils.isEmpty(jid) && !isExitFloatView) {

								Vcard matched = VcardHelper.getHelperInstance(mContext).getVcardById(jid);

								if (matched != null) {

									displayCallerInfo(matched);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			return false;
		}	
	}

	/**
	 * Stored in a private preferences file named after this class, under the key display_caller.
	 * commit writes to disk before returning.
	 */
	@Override
	public void setDisplayFlag(boolean isChecked)
	{
		SharedPreferences sp = mContext.getSharedPreferences(getClass().getCanonicalName(),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("display_caller", isChecked);
		editor.commit();
	}

	/**
	 * Defaults to true, so the card is shown until false has been stored; the flag is read again
	 * on each ringing broadcast.
	 */
	@Override
	public boolean getDisplayFlag()
	{
		SharedPreferences sp = mContext.getSharedPreferences(getClass().getCanonicalName(),Context.MODE_PRIVATE);
		return sp.getBoolean("display_caller", true);
	}



}
