/*
 * A plain confirmation dialog built from the dialog_msg_confirm layout. Its yes button passes a
 * caller-set type string to a listener and closes the dialog, and its no button only closes it.
 * Only the one-argument constructor sets the layout and looks up the views that setTitle, setTip
 * and the buttons depend on. A listener must be registered before yes is pressed, because the
 * click calls it without a null check.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;

public class ModifyConfirmDialog extends Dialog {

    private Button mButtonYes;
    private Button mButtonNo;
    private TextView mTitleView;
    private TextView mTipView;
    private String mType;
    private ModifyConfirmDialogClickListener dialogClickListener;
    
    public ModifyConfirmDialog(Context context) {
        super(context, R.style.commonDialog);
        this.setContentView(R.layout.dialog_msg_confirm);
        initViews();
        initEvents();
    }

    /**
     * Applies the theme only and skips the layout and view lookup done by the other constructor,
     * so the view fields stay null.
     */
    public ModifyConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    private void initViews() {
        mTitleView = (TextView)findViewById(R.id.dialog_title);
        mTipView = (TextView)findViewById(R.id.dialog_content);
        mButtonYes = (Button)findViewById(R.id.btn_yes);
        mButtonNo = (Button)findViewById(R.id.btn_no);
    }

    private void initEvents() {
        mButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and receives mType as last given to setType, or
                // null.
                dialogClickListener.onConfirm(mType);
                dismiss();
            }
        });
        
        mButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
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
    
    public interface ModifyConfirmDialogClickListener {
        public void onConfirm(String type);
    }
    
    public void setOnModifyConfirmDialogClickListener(ModifyConfirmDialogClickListener listener) {
        this.dialogClickListener = listener;
    }
}
