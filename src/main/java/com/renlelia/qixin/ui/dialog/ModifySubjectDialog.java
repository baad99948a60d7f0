/*
 * Edits a chat room's name or its description in a dialog built by the nested Builder, which sets
 * the layout and OK/Cancel labels before constructing it. The constructor finds the views and
 * registers three handlers: the positive button, a text watcher on the input and its editor
 * action. The caller then sets type, jid, subject and listener. Type picks the length limit (20
 * for "modify_subject", 100 for "modify_desc") and turns on the duplicate-name warning. On
 * confirm, the trimmed text is checked by Utils.checkName and, if accepted, passed to the listener
 * together with the type.
 */
package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Dialog for modifying a chat room's name or description.
 */
public class ModifySubjectDialog extends MaterialDialog {
	
	private static final String TAG = ModifySubjectDialog.class.getSimpleName();
	
	private TextView titleView;
	private EditText roomSubjectEdit;
	private Button buttonNo;
	private Button buttonYes;
	private TextView tipView;
	private TextView warnText;
	
	private String subject;
	/**
	 * Starts empty, so until setType is called neither the duplicate-name check nor a change of
	 * limit applies.
	 */
	private String type = "";
	
	private String jid;
	
	private ChatRoomHelper chatRoomHelper;
	
	private Context mContext;
    
	private ModifySubjectDialogClickListener dialogClickListener;
	
	/**
	 * Read on every keystroke and on every validation, so a later setType changes the limit at
	 * once.
	 */
	private int mTextLength = 20;	//input text limited length
	
	/**
	 * Dialog clicked listener Interface
	 */
	public interface ModifySubjectDialogClickListener {
		public void onYesClick(String chatRoomName, String type);
	}
	
	/**
	 * The builder's context serves both the chat room lookups and every toast; views are found
	 * only after super has built the custom view.
	 */
	protected ModifySubjectDialog(Builder builder) {
		super(builder);
		chatRoomHelper = new ChatRoomHelper(builder.getContext());
		mContext = builder.getContext();
		initViews();
	}
	
	private void initViews() {
		tipView = (TextView) findViewById(R.id.name_tip);
        warnText = (TextView) findViewById(R.id.warn_text);
        roomSubjectEdit = (EditText) findViewById(R.id.room_subject_edit);
        warnText = (TextView) findViewById(R.id.warn_text);
        initEvents();
	}
	
	private void initEvents() {
		getBuilder().callback(new MaterialDialog.ButtonCallback() {
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				MobclickAgent.onEvent(mContext, "buttonYes");
				// Validates the trimmed text against the current limit; results 1, 2 and 3 only
				// show a toast and skip the listener, and any other result counts as valid.
				switch (Utils.checkName(roomSubjectEdit.getText().toString().trim(), mTextLength, true)) {
	            case 1://empty
	                Toast.makeText(mContext, R.string.name_empty,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            case 2://too long
	                Toast.makeText(mContext,
	                        R.string.str_team_name_too_long,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            case 3://wrong char
	                Toast.makeText(mContext,
	                        R.string.str_name_contain_err_char,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            default:
	            	// The listener is called without a null check, so it must be registered before
	            	// the user can confirm.
	            	dialogClickListener.onYesClick(roomSubjectEdit.getText().toString().trim(), type);
	                break;
	            }
				
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}
			
		});
		
		roomSubjectEdit.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        
	        }
	
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }
	
	        @Override
	        public void afterTextChanged(Editable s) {
	        	//only when modifying the name, check whether the chat room's name already exists
	        	if (type.equals("modify_subject") && jid != null
	        			&& chatRoomHelper.isChatRoomSubjectExit(s.toString(), jid, false)) {
	                warnText.setVisibility(View.VISIBLE);
	            } else {
	                warnText.setVisibility(View.GONE);
	            }
	            int selectionStart, selectionEnd;
	            selectionStart = roomSubjectEdit.getSelectionStart();
	            selectionEnd = roomSubjectEdit.getSelectionEnd();
	            // With a limit of 20 and the cursor after a 21st typed character, start and end
	            // are both 21, so delete(20, 21) removes that character. A cursor at 0 would give
	            // delete(-1, 0), so the end of the text is used instead.
	            if (s.length() > mTextLength) {
	                if (selectionStart == 0) { //when selection is at pos 0 , that s.length()-1 = -1
	                    selectionStart = s.length();
	                    selectionEnd = s.length();
	                }
	                s.delete(selectionStart - 1, selectionEnd);
	                // Writes the trimmed text back and puts the cursor at the end, whatever its
	                // position before.
	                roomSubjectEdit.setText(s);
	                roomSubjectEdit.setSelection(s.length());
	            }
	        }
	    });
		
		roomSubjectEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int keycode, KeyEvent event) {
		    	// Same validation and toasts as the positive button, but a valid name also
		    	// dismisses the dialog here.
		    	switch (Utils.checkName(roomSubjectEdit.getText().toString().trim(), mTextLength, true)) {
	            case 1://为空
	                Toast.makeText(mContext, R.string.name_empty,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            case 2://过长
	                Toast.makeText(mContext,
	                        R.string.str_team_name_too_long,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            case 3://含非法字符
	                Toast.makeText(mContext,
	                        R.string.str_name_contain_err_char,
	                        Toast.LENGTH_SHORT).show();
	                break;
	            default:
	            	dialogClickListener.onYesClick(roomSubjectEdit.getText().toString().trim(), type);
	                dismiss();
	                break;
            	}
		        // Returning false leaves the editor action unconsumed, so the keyboard's default
		        // handling still runs.
		        return false;
		    }
		});
	}
	
	/**
     * Sets the tip text
     * @param tip
     */
    public void setTip(String tip) {
        tipView.setText(tip);
    }
    
    /**
     * Setting the text fires the watcher, which trims it to the current limit. Call setType first,
     * or a 60-character description is cut to the default 20.
     */
    public void setSubject(String subject) {
        this.subject = subject;
        roomSubjectEdit.setText(subject);
        // If the watcher shortened the text, subject.length() passes the end of the field and
        // setSelection throws; catching it lets the dialog open anyway.
        try {
            roomSubjectEdit.setSelection(TextUtils.isEmpty(subject) ? 0 : subject.length());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    public void setJid(String jid) {
        this.jid = jid;
    }
    
    /**
     * Any other value keeps the previous limit; a null type throws a NullPointerException at
     * equals.
     */
    public void setType(String type) {
    	this.type = type;
    	if(type.equals("modify_subject")) {
    		mTextLength = 20;
    	}else if (type.equals("modify_desc")){
    		mTextLength = 100;
    	}
    }
    
    
    /**
     * Selecting everything lets the first keystroke replace the old name. The focus listener then
     * asks the window to keep the soft keyboard shown.
     */
    public void setEditTextFocus() {
    	roomSubjectEdit.selectAll();
        roomSubjectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }
    
    @Override
    public void show() {
    	super.show();
    	// Runs on every show, so each showing selects the text again and registers a fresh focus
    	// listener.
    	setEditTextFocus();
    }
    
	/**
	 * Dialog click event Listener
	 * @param listener
	 */
	public void setOnModifySubjectDialogClickListener(
			ModifySubjectDialogClickListener listener) {
		dialogClickListener = listener;
	}
	
	public static class Builder extends MaterialDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
		
		@Override
		public MaterialDialog build() {
			// build() returns the base type, so callers cast the result to reach setType,
			// setSubject and the listener setter.
			customView(R.layout.dialog_modify_room_subject, true).positiveText(R.string.ok).negativeText(R.string.cancel);
			return new ModifySubjectDialog(this);
		}
	}

}
