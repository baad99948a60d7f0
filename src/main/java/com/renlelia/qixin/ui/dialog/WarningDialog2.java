/*
 * Custom dialog from the dialog_done layout with a title, a tip and one button. The button closes
 * the dialog, then calls DoneDialogClickListener.onYesClick if one is set.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;

public class WarningDialog2 extends Dialog {
    private TextView titleView;
    private TextView tipView;
    private Button button;
    
    private DoneDialogClickListener callback;
    
    public WarningDialog2(Context context) {
        super(context, R.style.commonDialog);
        setContentView(R.layout.dialog_done);
        initViews();
        initEvents();
    }
    
    /**
     * Only calls super: no layout is set and the view fields stay null, so setTitle and setTip
     * would throw with this constructor.
     */
    public WarningDialog2(Context context, int theme) {
        super(context, theme);
    }
    
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        tipView = (TextView) findViewById(R.id.tip);
        button = (Button) findViewById(R.id.btn_yes);
    }
    
    private void initEvents() {
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the dialog is already closing when onYesClick
                // runs.
                dismiss();
                if (callback != null) {
                    callback.onYesClick();
                }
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
    
    public void setDialogClickListener(DoneDialogClickListener listener) {
        callback = listener;
    }
}
