/*
 * Shows a light-themed MaterialDialog list built from plain strings or from string resource IDs,
 * and reports each tap to an onClickItemListener. The listener gets the tapped position and, when
 * the list came from resource IDs, that item's ID; otherwise it gets -1. The int[] constructor
 * resolves the IDs to strings, delegates, and then keeps the IDs for lookup at tap time. A
 * dialogType of 0 adds a cancel button whose callbacks only show toasts.
 */
package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.R;

public class ContextMenuDialog extends MaterialDialog {
	
	private static int DIALOG_THEM = R.style.commonDialog;  //Dialog's style
	String mTitle;
	String[] mStrItems;
	int[] mIntItems;
	/**
	 * Only the value 0 changes anything, in buildList.
	 */
	int dialogType = -1;  // 0: adds a cancel button
	private onClickItemListener mListener;
	private Context context;
	private Toast mToast;

	public ContextMenuDialog(Context context, String title, String[] items, int dialogType) {
		super(new MaterialDialog.Builder(context).theme(Theme.LIGHT).items(items));
		this.context = context;
		this.mTitle = title;
		this.mStrItems = items;
		this.dialogType = dialogType;

		buildList();
	}

	public ContextMenuDialog(Context context, String title, int[] stringResourceIds, int dialogType) {
		
		this(context, title, convertStringResIdArrayToStringArray(context, stringResourceIds), dialogType);
		// Assigned after the delegated constructor returns; the item callback reads it only at tap
		// time, so it is set by then.
		this.mIntItems = stringResourceIds;
	}

	public void setOnClickItemListener(onClickItemListener listener){
		mListener = listener;
	}

	public interface onClickItemListener {
		void clickItem(int which, int resId );
	}

	private static String[] convertStringResIdArrayToStringArray(Context context, int[] stringResourceIds) {
		final int len = stringResourceIds.length;
		String[] resut = new String[len];

		for (int i = 0; i < len; i++) {
			// Each ID must name a string resource; Resources.getString throws NotFoundException
			// otherwise.
			resut[i] = context.getResources().getString(stringResourceIds[i]);
		}

		return resut;
	}

	private void buildList() {
		MaterialDialog.Builder builder = this.getBuilder();
		builder.itemsCallback(new ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				if(mListener != null) {
					if(mIntItems != null) {
						// Positions match the array order, so with IDs {a, b} a tap on the second
						// row gives clickItem(1, b).
						mListener.clickItem(which, ContextMenuDialog.this.mIntItems[which]);
					}
					else {
						// Lists built from plain strings have no IDs, so -1 stands in as the
						// resource argument.
						mListener.clickItem(which, -1);
					}
				}
			}
			 
		});
		if(dialogType == 0) {
			builder.negativeText(R.string.cancel);
			builder.callback(new ButtonCallback() {
				
				@Override
				public void onPositive(MaterialDialog dialog) {
					showToast("Positive!");
				}
				
				@Override
				public void onNeutral(MaterialDialog dialog) {
					showToast("Neutral");
				}
				
				@Override
				public void onNegative(MaterialDialog dialog) {
					showToast("Negative…");
				}
			});
		}
	}

	private void showToast(String message){
        // The previous toast is cancelled, so rapid presses replace the message instead of
        // queueing several.
        if(mToast != null) {
            mToast.cancel();
            mToast = null;
        }
		mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
