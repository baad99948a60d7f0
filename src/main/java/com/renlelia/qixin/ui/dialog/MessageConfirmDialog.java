/*
 * A MaterialDialog with OK and cancel buttons that holds a BaseMessage and a caller-set type
 * string, and reports the user's choice back with both. The builder is given an empty title and
 * empty content so that those views exist and setTitle and setTip can fill them after
 * construction. Button presses reach the listener through a callback that initEvents registers on
 * the dialog's own builder. If no listener is set, presses only run the default callback behaviour
 * and nothing is reported.
 */
package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.BaseMessage;

public class MessageConfirmDialog extends MaterialDialog {

    private Button mButtonYes;
    private Button mButtonNo;
    private TextView mTitleView;
    private TextView mTipView;
    /**
     * Tag set through setType and passed back unchanged, so one listener can tell its dialogs
     * apart; it is null if setType is never called.
     */
    private String mType;
    private MessageConfirmDialogClickListener dialogClickListener;
    /**
     * The message the dialog asks about, fixed at construction and handed back on either button.
     */
    private BaseMessage mBaseMessage;

    public MessageConfirmDialog(Context context, BaseMessage msg) {
        super(new Builder(context)
        .theme(Theme.LIGHT)
        .title("")
        .content("")
        .positiveText(R.string.ok)
        .negativeText(R.string.cancel));
        mBaseMessage = msg;
        // Runs after super has built the dialog, so getTitleView and getContentView return the
        // views made from the builder.
        initViews();
        initEvents();
    }

    private void initViews() {
        mTitleView = getTitleView();
        mTipView = getContentView();
    }

    private void initEvents() {
        getBuilder().callback(new ButtonCallback() {
            
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                if (dialogClickListener != null) {
                    dialogClickListener.onConfirm(mType, mBaseMessage);
                }
            }
            
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                if (dialogClickListener != null) {
                    dialogClickListener.onCancel(mType, mBaseMessage);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void setTitle(String title){
        mTitleView.setText(title);
    }
    
    public void setTip(String tip){
        mTipView.setText(tip);
    }
    
    public void setType(String type){
        this.mType = type;
    }
    
    /**
     * Replaces the positive label that was set from the ok string at construction; the cast
     * expects the library's MDButton type.
     */
    public void setButtonYes(String text){
        MDButton btn = (MDButton) getActionButton(DialogAction.POSITIVE);
        btn.setText(text);
    }
    
    public void setButtonNo(String text){
        MDButton btn = (MDButton) getActionButton(DialogAction.NEGATIVE);
        btn.setText(text);
    }
    
    /**
     * onConfirm runs for the positive button and onCancel for the negative one, each with the
     * current type and the constructor's message.
     */
    public interface MessageConfirmDialogClickListener {
        public void onConfirm(String type, BaseMessage msg);
        public void onCancel(String type, BaseMessage msg);
    }
    
    public void setOnMessageConfirmDialogClickListener(MessageConfirmDialogClickListener listener) {
        this.dialogClickListener = listener;
    }
}
