/*
 * Bottom sheet dialog listing six share targets from the dialog_content_share layout. Each
 * target's click is reported as its view id through OnSharePlatformClick, and the window spans the
 * full screen width.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.renlelia.qixin.R;

/**
 * Bottom dialog for choosing a share platform.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private OnSharePlatformClick mListener;
    private Context context;
    
    public interface OnSharePlatformClick {
        /**
         * 分享平台点击回调接口
         * 
         * @param viewId
         */
        void onPlatformClick(int viewId);
    }
    
    @SuppressWarnings("deprecation")
    public ShareDialog(Context context, int theme) {
        super(context, theme);

        LayoutInflater inflater = this.getLayoutInflater();
        View shareView = inflater.inflate(R.layout.dialog_content_share, null);

        // The dialog itself listens on all six rows; onClick tells them apart only by view id.
        shareView.findViewById(R.id.share_weixin_layout).setOnClickListener(this);
        shareView.findViewById(R.id.share_cricles_layout).setOnClickListener(this);
        shareView.findViewById(R.id.share_weibo_layout).setOnClickListener(this);
        shareView.findViewById(R.id.share_qq_layout).setOnClickListener(this);
        shareView.findViewById(R.id.share_qzone_layout).setOnClickListener(this);
        shareView.findViewById(R.id.share_more_layout).setOnClickListener(this);

        setContentView(shareView);
        
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set in onCreate, where the window exists: gravity at the bottom and width equal to the
        // display width.
        this.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager m = this.getWindow().getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        p.width = d.getWidth(); // 设置dialog宽度为屏幕的宽度
        this.getWindow().setAttributes(p);
        
    }
    
    /**
     * 设置分享平台点击监听事件
     * 
     * @param lis
     */
    public void setOnPlatformClickListener(OnSharePlatformClick lis) {
        this.mListener = lis;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Without a listener a tap does nothing, and the dialog never dismisses itself on a tap.
        if (mListener != null) {
            mListener.onPlatformClick(id);
        }
    }
}
