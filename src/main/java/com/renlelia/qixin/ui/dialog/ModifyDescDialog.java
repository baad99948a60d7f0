/*
 * Lets the user edit a room description in the dialog_modify_room_subject layout. The confirm
 * button and any editor action on the text field both pass the field's trimmed text to a
 * ModifySubjectDialogClickListener and then dismiss. The cancel button only dismisses. setDesc
 * fills the field and moves the cursor to the end.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.R;

@Deprecated
public class ModifyDescDialog extends Dialog {

    private Button buttonYes;
    private Button buttonNo;
    private TextView titleView;
    private TextView tipView;
    private EditText roomDescEdit;
    private String desc;
    private String jid;
    private ModifySubjectDialogClickListener dialogClickListener;

    public ModifyDescDialog(Context context) {
        super(context, R.style.commonDialog);
        this.setContentView(R.layout.dialog_modify_room_subject);
        initViews();
        initEvents();
    }

    public ModifyDescDialog(Context context, int theme) {
        super(context, theme);
    }

    private void initViews() {
    }

    private void initEvents() {
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming drops surrounding spaces, so an entry of only spaces reaches the
                // listener as an empty string.
                dialogClickListener.onYesClick(roomDescEdit.getText().toString().trim());
                dismiss();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Fires for any editor action, whatever its id, and sends the same trimmed text as the
        // confirm button.
        roomDescEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int keycode, KeyEvent keyevent) {
                dialogClickListener.onYesClick(roomDescEdit.getText().toString().trim());
                dismiss();
                // Returning false leaves the action unconsumed after the listener has run and the
                // dialog is dismissed.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setDesc(String desc) {
        this.desc = desc;
        roomDescEdit.setText(desc);
        // Places the cursor after the last character so typing appends; for example, "Team room"
        // puts it at 9. Null or empty text puts it at 0, which also avoids calling length on null.
        roomDescEdit.setSelection(TextUtils.isEmpty(desc) ? 0 : desc.length());
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public interface ModifySubjectDialogClickListener {

        public void onYesClick(String desc);
    }

    public void setOnModifySubjectDialogClickListener(ModifySubjectDialogClickListener listener) {
        this.dialogClickListener = listener;
    }
}
