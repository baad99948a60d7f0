/*
 * Shows a bottom-sheet call menu for one contact and turns the choice into a call.
 * showCallMenuListener wraps showCallMenu in a click listener. showCallMenu builds the dialog, and
 * its item listener either starts InCallActivity for a softphone call, dials through PhoneUtils
 * for a regular call, or just closes the sheet. Opening the menu and choosing the softphone entry
 * both do nothing while a SIP call is active.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CallMenuUtils {

	private static final String TAG = CallMenuUtils.class.getSimpleName();

	public static View.OnClickListener showCallMenuListener(
			final Context mContext, final ICoreService mCoreService,
			final String phoneNum, final String participant, final String name) {
		// The captured arguments are used on each click, and each click builds a new dialog.
		View.OnClickListener showCallMenuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallMenu(mContext, mCoreService, phoneNum, participant,
						name);
			}
		};
			return showCallMenuClickListener;
	}

	public static void showCallMenu(final Context mContext,
			final ICoreService mCoreService, final String phoneNum,
			final String participant, final String name) {
		final JeRecyclerBottomSheetDialog mCallDialog = new JeRecyclerBottomSheetDialog(
				mContext);
			// A RemoteException here is only printed, and the menu is still shown.
			try {
				if (mCoreService.getSipPhoneManager().isCalling())
					return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		// The switch below handles positions 0, 2 and 4, which are the two call entries and
		// cancel; the separators at 1 and 3 do nothing, so reordering this list changes which
		// action runs.
		List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<>(1);
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
				R.string.qixin_call, R.color.signature_color));
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory
				.createSeparateMenuItem());
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
				R.string.sub_gsm_call, R.color.signature_color));
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory
				.createWideSeparateMenuItem());
		menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
				R.string.cancel, R.color.tips_red));
		JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener mOnItemClickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:

					try {
						if (mCoreService.getSipPhoneManager().isCalling())
							break;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The dialog closes before the number is checked, so it is gone even when no
					// call follows.
					if (null != mCallDialog && mCallDialog.isShowing()) {
						mCallDialog.dismiss();
					}
					if (!TextUtils.isEmpty(phoneNum)) {
						if (PhoneUtils.isAllowUseSoftphone(mContext)) {
							// Spaces and dashes are stripped before the length check, e.g. "12-34
							// 56" becomes "123456"; more than 24 remaining characters shows a
							// toast and places no call.
							String num = phoneNum.replaceAll(" ", "").replace(
									"-", "");
							if (num.length() > 24) {
								com.renlelia.qixin.ui.widget.Toast
										.makeText(
												mContext,
												R.string.number_exceed_length,
												0).show();
								break;
							}

							// Numbers that PhoneUtils does not see as mobile are replaced by the
							// getSwitchBoard result before dialling.
							if (!PhoneUtils.isMobileNumber(num)) {
								num = PhoneUtils.getSwitchBoard(num);
							}
							Intent intent = new Intent(mContext,
									InCallActivity.class);
							intent.setAction("make_call_action");
							intent.putExtra("makecall",
									num);
							intent.putExtra(
									"always_add_callprefix",
									true);
							intent.putExtra("participant",
									participant);
							intent.putExtra("name", name);
							mContext.startActivity(intent);
						} else {
							// Without softphone permission, a warning dialog is shown with the
							// original, unstripped number.
							DialogUtils
									.showWarningDialog(
											mContext,
											mContext.getResources()
													.getString(
															R.string.change_gsm_call),
											phoneNum);
						}
					} else {
						com.renlelia.qixin.ui.widget.Toast
								.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.no_phone_number),
										0).show();
					}
					break;
				case 2:
					if (null != mCallDialog && mCallDialog.isShowing()) {
						mCallDialog.dismiss();
					}
					boolean isNeed = PrefUtils
							.getNeedToShowPhoneTipFromPreferece(mContext);
					// The first use shows a tips dialog and clears the flag without dialling;
					// later taps dial directly.
					if (isNeed) {
						DialogUtils.showPhoneTips(mContext, phoneNum);
						PrefUtils.saveNeedToShowPhoneTipToPreferece(mContext,
								false);
					} else {

						if (!TextUtils.isEmpty(phoneNum)) {
							if (PhoneUtils.isMobileNumber(phoneNum)) {

								// A mobile number longer than 11 characters after trimming goes
								// through intercepPhoneNumWithPrefix; other numbers reach
								// callPhone unchanged.
								if (phoneNum.trim().length() > 11) {
									String intercepString = PhoneUtils
											.intercepPhoneNumWithPrefix(phoneNum);
									PhoneUtils.callPhone(mContext,
											intercepString);
								} else {
									PhoneUtils.callPhone(mContext, phoneNum);
								}

							} else {
								PhoneUtils.callPhone(mContext, phoneNum);
							}
						} else {
							com.renlelia.qixin.ui.widget.Toast
									.makeText(
											mContext,
											mContext.getResources()
													.getString(
															R.string.no_phone_number),
											0).show();
						}
					}
					break;
				case 4:
					if (null != mCallDialog && mCallDialog.isShowing()) {
						mCallDialog.dismiss();
					}
				}
			}
		};

		JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<>(
				mContext, menuList, mOnItemClickListener);

		mCallDialog.setAdapter(adapter);
		mCallDialog.show();
	}
}
