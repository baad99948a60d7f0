/*
 * Builds a popup menu for one contact jid that offers top-contact and friend actions depending on
 * the stored state. The constructor inflates the menu, sizes it to about half the screen width and
 * reads the state from FriendHelper and TopContactsHelper into two flags. Those flags decide both
 * the labels and which MenuClickListener callback a click fires. refreshMenu() re-reads the state,
 * so a listener change to it only shows after that call.
 */
package com.renlelia.qixin.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.TopContactsHelper;

/**
 * 文件描述：个人名片的长按menu
 */
public class OfficeVcardPopupWindow extends PopupWindow{
    private Activity mActivity;
    private TextView mTopContcatTextView;
    private TextView mFriendTextView;
    /**
     * True when the jid is already a top contact, so a click on that row asks to delete instead of
     * add.
     */
    private boolean isDeleteTopContact;
    /**
     * True when the jid is already a friend; it picks the friend row's label and its callback.
     */
    private boolean isDeleteFriend;
    private View mMenuView;
    private MenuClickListener menuClickListener;
    private String mJid = "";
    public OfficeVcardPopupWindow(Context context) {
    }

    private LinearLayout mTopContcatMenu, mFriendMenu;
    public interface MenuClickListener{
        void onAddTopContact();
        void onDeleteTopContact();
        void onAddFriend();
        void onDeleteFriend();
    }

    public void setMenuClickListener(MenuClickListener listener){
        menuClickListener = listener;
    }

    public  OfficeVcardPopupWindow(Activity context,String jid, View.OnClickListener itemsOnClick){
        super(context);
        mActivity = context;
        mJid = jid;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.officevcard_menu_popview, null);
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        this.setContentView(mMenuView);
        // Screens 480 px wide or narrower get a smaller margin: 480 gives 220 px, while 1080 gives
        // 540-80=460 px.
        if (w <= 480){
            this.setWidth(w /2 - 20);
        }else {
            this.setWidth(w /2 - 80);
        }
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup takes key and outside-touch handling from the activity while it
        // is shown.
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // A release above the top of photo_pop_layout dismisses the menu; every touch is consumed.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.photo_pop_layout).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }
                return true;
            }
        });

        if (FriendHelper.getHelperInstance(mActivity).isFriendExist(mJid)){
            isDeleteFriend = true;
        }else {
            isDeleteFriend = false;
        }
        // Both flags are read once here and are reused by the click handlers until refreshMenu()
        // runs.
        isDeleteTopContact = TopContactsHelper.getHelperInstance(mActivity).isTopContactExist(mJid);

        mTopContcatTextView = (TextView)mMenuView.findViewById(R.id.topcontact_text);
        mFriendTextView = (TextView)mMenuView.findViewById(R.id.friend_text);
        mTopContcatMenu = (LinearLayout)mMenuView.findViewById(R.id.menu_topcontact);
        mFriendMenu = (LinearLayout)mMenuView.findViewById(R.id.menu_friend);

        // The top-contact row starts hidden, and nothing else in this class makes it visible
        // again.
        mTopContcatMenu.setVisibility(View.GONE);
        if (isDeleteFriend){
            mFriendMenu.setVisibility(View.VISIBLE);
            mFriendTextView.setText(R.string.delete_friend);
        } else {
            mFriendMenu.setVisibility(View.GONE);
        }
        mTopContcatTextView.setText(isDeleteTopContact ? R.string.delete_topcontact : R.string.add_topcontact);

        mTopContcatMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling back, so the listener runs with the popup already
                // closing.
                dismiss();
                if (menuClickListener != null){
                    // The action follows the flag from the last read, not a fresh query.
                    if (isDeleteTopContact){
                        menuClickListener.onDeleteTopContact();
                    } else {
                        menuClickListener.onAddTopContact();
                    }

                }
            }
        });

        mFriendMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (menuClickListener != null){
                    if (isDeleteFriend){
                        menuClickListener.onDeleteFriend();
                    } else {
                        menuClickListener.onAddFriend();
                    }

                }
            }
        });

    }

    /**
     * Re-queries both helpers and updates the labels, leaving the top-contact row's visibility as
     * it was.
     */
    public void refreshMenu(){
        if (FriendHelper.getHelperInstance(mActivity).isFriendExist(mJid)){
            isDeleteFriend = true;
        }else {
            isDeleteFriend = false;
        }
        isDeleteTopContact = TopContactsHelper.getHelperInstance(mActivity).isTopContactExist(mJid);

        mTopContcatTextView = (TextView)mMenuView.findViewById(R.id.topcontact_text);
        mFriendTextView = (TextView)mMenuView.findViewById(R.id.friend_text);
        mTopContcatTextView.setText(isDeleteTopContact ? R.string.delete_topcontact : R.string.add_topcontact);
        if (isDeleteFriend){
            mFriendMenu.setVisibility(View.VISIBLE);
            mFriendTextView.setText(R.string.delete_friend);
        } else {
            // Unlike the constructor, the friend row stays visible here when the jid is not a
            // friend, labelled sub_business_friend, and a click then calls onAddFriend().
            mFriendMenu.setVisibility(View.VISIBLE);
            mFriendTextView.setText(R.string.sub_business_friend);
        }
    }
}
