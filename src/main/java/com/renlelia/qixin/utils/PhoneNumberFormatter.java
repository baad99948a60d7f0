/*
 * Text watcher that regroups a field's characters in blocks of 3, 4 and the rest, separated by
 * spaces. For example, 13812345678 becomes 138 1234 5678. onTextChanged records whether the edit
 * was a deletion and, for edits before the end, how many spaces land before the caret.
 * afterTextChanged then rewrites the whole text and moves the caret using those values.
 */
package com.renlelia.qixin.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneNumberFormatter implements TextWatcher {
	private EditText mPhoneEdit;

	private int mBeforeLen = 0;
	private  boolean isDel = false;
	private int offset = 0;
	private boolean isOffset = false;

	public PhoneNumberFormatter(EditText editText){
		this.mPhoneEdit = editText;
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mBeforeLen = start;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		isDel = count == 0;

		if (start + count == s.length()){
			isOffset = false;
		} else{
			isOffset = true;

			if (!isDel){
				// Counts the spaces the insert adds before the caret: one when it ends past
				// position 3 and another when it ends past 7. For example, 5 characters inserted
				// at 2 end at 7, which gives offset 1.
				if (start <= 3){
					if (start + count > 7){
						offset = 2;
					} else if (start + count > 3){
						offset = 1;
					} else{
						offset = 0;
					}
				} else if (start <= 7){
					if (start + count <= 7){
						offset = 0;

					} else{
						offset = 1;
					}
				} else{
					offset = 0;
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Detaching the watcher during the replace stops the replace from calling this method
		// again.
		mPhoneEdit.removeTextChangedListener(this);
		s.replace(0,s.length(),format(s.toString()));
		mPhoneEdit.addTextChangedListener(this);

		if (isOffset){
			if (isDel){
				mPhoneEdit.setSelection(mBeforeLen);
			} else{
				mPhoneEdit.setSelection(mPhoneEdit.getSelectionEnd() + offset);
			}
		}

	}

	/**
	 *@Description 按3位、4位、其余的分组加空格。
	 *
	 */
	private String format(String phone){
		phone = phone.replace(" ", "");
		StringBuilder textBuild = new StringBuilder();
		if (phone.length() > 7){
			textBuild.append(phone.substring(0,3))//
					.append(" ")//
					.append(phone.substring(3,7))//
					.append(" ")//
					.append(phone.substring(7,phone.length()));
		} else if (phone.length() > 3){
			textBuild.append(phone.substring(0,3))//
					.append(" ")//
					.append(phone.substring(3,phone.length()));
		} else{
			textBuild.append(phone);
		}
		return textBuild.toString();
	}
}
