/*
 * Popup menu that offers an IP call and a GSM call. The Activity constructor inflates the layout,
 * sizes the window to half the display width plus 25 px, and wires each row to dismiss the popup
 * and then call makeCall on the host. Because of the cast, the host must be a ChatActivity.
 * isNTXUser selects the GSM row's label, and a touch released above the pop_layout2 child
 * dismisses the window.
 */
package com.renlelia.qixin.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.PhoneUtils;

public class CallMenuPopupWindow extends PopupWindow {
    private static final String TAG = CallMenuPopupWindow.class
            .getSimpleName();

    private View mMenuView;

    private LinearLayout mIpCall;
    private LinearLayout mGSMCall;
    private Activity mActivity;
    
    private ImageView mIpcallIcon;
    private TextView mIpcallTextView;
    private ImageView mGsmcallIcon;
    private TextView mGsmcallTextView;
    

    public CallMenuPopupWindow(final Activity context,boolean isNTXUser) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.call_menu_popview, null);
        this.mActivity = context;
        // 获取窗长宽
        Display display = context.getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
        // 设置弹框样式
        this.setContentView(mMenuView);
        // For a display 1080 px wide, the window is 1080/2 + 25 = 565 px wide; the height follows
        // the content.
        this.setWidth(w/2 + 25);
        this.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        
        // 0x0000 has an alpha of 0, so the background is fully transparent and only the inflated
        // layout shows.
        ColorDrawable dw = new ColorDrawable(0x0000);
        this.setBackgroundDrawable(dw);
        // dismiss when touched above the menu content
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top of pop_layout2 inside the content view is the threshold; only an
                // ACTION_UP whose y lies above it dismisses the popup.
                int height = mMenuView.findViewById(R.id.pop_layout2).getTop();
                int y = (int) event.getY();
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the content view, including touches below
                // the threshold.
                return true;
            }
        });

        mIpCall = (LinearLayout) mMenuView.findViewById(R.id.menu_ip_call);
        mIpCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first; then the host is asked to place the call of the
                // named kind.
                dismiss();
                ((ChatActivity) context).makeCall("ip_call");
            }
        });
        
        mGSMCall = (LinearLayout) mMenuView.findViewById(R.id.menu_gsm_call);
        mGSMCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((ChatActivity) context).makeCall("gsm_call");
            }
        });
        
        mIpcallIcon = (ImageView)mMenuView.findViewById(R.id.ipcall_icon);
        mIpcallTextView = (TextView)mMenuView.findViewById(R.id.ipcall_text);
        mGsmcallIcon = (ImageView)mMenuView.findViewById(R.id.gsmcall_icon);
        mGsmcallTextView = (TextView)mMenuView.findViewById(R.id.gsmcall_text);
        // NTX users see the mobile-call label on the GSM row, and everyone else sees the regular
        // GSM label.
        if(isNTXUser){
        	mGsmcallTextView.setText(R.string.call_mobile);
        }else{
        	mGsmcallTextView.setText(R.string.sub_gsm_call);
        }
    }

    public CallMenuPopupWindow(Context context) {  
    }  
  
    public void refreshCallIcon(boolean isConnected) {
        if (PhoneUtils.isAllowUseSoftphone(mActivity)) {
        }
        
    }
}
