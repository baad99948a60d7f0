/*
 * Builds the member grid and controls for starting a conference. The member list always carries
 * two marker entries with JIDs "add_btn" and "del_btn": onResume strips them and appends them
 * again at the end, and every size threshold counts them. onActivityCreated gets the core service,
 * caches the contact manager, creates the grid adapter and then wires the listeners, in that
 * order, because each step uses what the one before it set. Tapping a member opens a bottom-sheet
 * menu built for that member. Deleting a member goes through a message with code 303 on a
 * WeakHandler, and changing the dialling mode rewrites the member's PhoneNum in place.
 */
package com.renlelia.qixin.ui.conference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfAppointmentActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.adapter.ConfirmConfInfoGridAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseMenuItem;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BottomSheetAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.MenuFactory;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 发起会议时   会议基本信息界面
 */
public class ConfConfirmFragment extends JeFragment implements WeakHandler.IHandler {

  public static final String TAG = ConfConfirmFragment.class.getSimpleName();
  /**
   * Bundle key for the core service binder, used on API 18 and above.
   */
  private static final String CORE_SERVICE = "core_service";

  /**
   * Set in onActivityCreated, so it is null before then; the cast needs the host to be a
   * ConfOperationActivity.
   */
  private ConfOperationActivity mContext;
  private Resources mRes;

  private ScrollView mConfConfirmScrollView;
  private MyGridView mConfConfirmGridView;
  private ConfirmConfInfoGridAdapter mConfInfoGridAdapter;
  private LinearLayout mConfControlLayout;
  private LinearLayout mBeginConfLayout;
  private TextView mBeginConfText;
  private LinearLayout mAppointmentConf;

  private JeRecyclerBottomSheetDialog mCallDialog;
  protected ICoreService mCoreService;
  private IContactManager mContactManager;
  private List<ConfMemberInfo> mConfMembersList;
  private Vcard mChairmanVcard;
  /**
   * Index of the last grid item tapped while the delete marks were hidden; handleMessage,
   * clickDelete and clickChange all read it.
   */
  private int clickPosition;

  /**
   * 会议主席ID
   */
  private String mChairMan = "";

  // 菜单选项
  private BaseMenuItem mChangeConfWayItem, mWideSeparateItem, mGSMConfWayItem, mDeleteMemberItem;

  /**
   * Reused for every menu: it is cleared and rebuilt each time a member is tapped, and the bottom
   * sheet reads it by position.
   */
  private List<BaseMenuItem> mMenuList = new ArrayList<>();

  /**
   * Passes messages back to handleMessage through the IHandler interface this fragment implements.
   */
  private WeakHandler mHandler = new WeakHandler(this);

  public ConfConfirmFragment() {
  }

  public void setmConfMembersList(List<ConfMemberInfo> mConfMembersList) {
    this.mConfMembersList = mConfMembersList;
  }

  /**
   * Only stores the service below API 18; on newer systems the service comes from the arguments
   * Bundle in onActivityCreated instead.
   */
  public void setCoreService(ICoreService coreService) {
    if (Build.VERSION.SDK_INT < 18) {
      mCoreService = coreService;
    }
  }

  /**
   * Members, chairman JID and vCard are set directly on the instance, so a fragment recreated by
   * the system from its arguments alone will not have them.
   */
  public static ConfConfirmFragment getInstance(ICoreService coreService, List<ConfMemberInfo> membersList,
                                                 String chairManJID, Vcard chairManVcard) {
    ConfConfirmFragment fragment = new ConfConfirmFragment();
    fragment.mConfMembersList = membersList;
    fragment.mChairMan = chairManJID;
    fragment.mChairmanVcard = chairManVcard;

    final Bundle args = new Bundle();
    if (Build.VERSION.SDK_INT >= 18) {
      // On API 18 and above only the binder is kept in the arguments; onActivityCreated turns it
      // back into an ICoreService through the Stub.
      args.putBinder(CORE_SERVICE, coreService.asBinder());
    } else {
      fragment.setCoreService(coreService);
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void handleMessage(Message msg) {
    // 303 is the only code handled; clickDelete sends it with the tapped index under "pos".
    switch (msg.what) {
      // 删除会议成员
      case 303:
        try {
          // 去除联系人选择器内该成员的选择状态
          String mCurPhoneNum = mConfMembersList.get(clickPosition).getPhone().getPhoneNum();
          mContactManager.getPickList().removePickedContact(mConfMembersList.get(clickPosition).getJid());

          // Uses the "pos" value from the message, which clickDelete set to clickPosition, so both
          // indexes refer to the same entry.
          mConfMembersList.get(msg.getData().getInt("pos")).getPhone().setCheck(false);
          mCoreService.getConferenceManager().removeMember(mCurPhoneNum);
        } catch (RemoteException e) {
          e.printStackTrace();
        }

        mConfInfoGridAdapter.notifyDataSetChanged();

        // The count includes the two marker entries, so under 4 means fewer than two real members;
        // for example 1 member plus 2 markers is 3, which disables and greys the start button.
        if (mConfMembersList.size() < 4) {
          mBeginConfLayout.setEnabled(false);
          mBeginConfText.setTextColor(getResources().getColor(R.color.gray));
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so layout params set on the root of the XML are not applied.
    return inflater.inflate(R.layout.conf_confirm_layout, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mContext = (ConfOperationActivity) getActivity();
    mRes = mContext.getResources();

    // The arguments Bundle is always set by getInstance; the binder lookup is skipped below API
    // 18, where setCoreService already filled the field.
    if (getArguments() != null && Build.VERSION.SDK_INT >= 18) {
      mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
    }

    // initOnService must come first because it uses mCoreService, and initViews must come before
    // buildNewConfView because that method needs the adapter and views it creates.
    initOnService();
    initViews();
    buildNewConfView();
  }

  @Override
  public void onResume() {
    super.onResume();

    /**********************************
     * 更新会议界面的confInfoGrid数据
     *********************************/
    mConfMembersList = mContext.getConfMembersList();

    // 若List中存在del_btn、add_btn，将其全部删除
    List<ConfMemberInfo> delList = new ArrayList<>();

    for (ConfMemberInfo confMemberInfo : mConfMembersList) {
      if (confMemberInfo.getJid().equals("add_btn") || confMemberInfo.getJid().equals("del_btn")) {
        delList.add(confMemberInfo);
      }
    }
    if (delList != null && !delList.isEmpty()) {
      // Removing every marker first means duplicates left by an earlier resume cannot pile up.
      mConfMembersList.removeAll(delList);
    }

    // 若List中未添加add_btn，增加add_btn
    boolean isContainAddBtn = false;
    // The markers were just stripped, so this search finds none and add_btn is appended after all
    // real members.
    for (ConfMemberInfo mConfMembersInfo : mConfMembersList) {
      if (mConfMembersInfo.getJid().equals("add_btn")) {
        isContainAddBtn = true;
        break;
      } else {
        isContainAddBtn = false;
      }
    }
    if (!isContainAddBtn) {
      ConfMemberInfo addBtn = new ConfMemberInfo();
      addBtn.setJid("add_btn");
      mConfMembersList.add(addBtn);
    }

    // 若List中未添加del_btn，增加del_btn
    boolean isContainDelBtn = false;
    // For the same reason del_btn is always appended next, so the list ends with add_btn and then
    // del_btn.
    for (ConfMemberInfo mConfMembersInfo : mConfMembersList) {
      if (mConfMembersInfo.getJid().equals("del_btn")) {
        isContainDelBtn = true;
        break;
      } else {
        isContainDelBtn = false;
      }
    }
    if (!isContainDelBtn) {
      ConfMemberInfo addBtn = new ConfMemberInfo();
      addBtn.setJid("del_btn");
      mConfMembersList.add(addBtn);
    }

    // 除删除按钮和添加按钮外，还有2个以上会议成员时，立即开会可点击
    if (mConfMembersList.size() > 3) {
      // For example 2 members plus the 2 markers gives 4 entries. This only sets clickable; the
      // enabled state and text colour are managed by refreshConfirmConfInfoMembers and
      // handleMessage.
      mBeginConfLayout.setClickable(true);
    }
  }


  @Override
  protected void initViews() {
    mConfConfirmScrollView = (ScrollView) getViewById(getView(), R.id.conf_confirm_scrollView);
    mConfControlLayout = (LinearLayout) getViewById(getView(), R.id.conf_control);
    mBeginConfLayout = (LinearLayout) getViewById(getView(), R.id.conf_begin);
    mAppointmentConf = (LinearLayout) getViewById(getView(), R.id.conf_appointment);
    mBeginConfText = (TextView) getViewById(getView(), R.id.conf_begin_text);

    // The adapter gets the list reference as it is now, before onResume replaces mConfMembersList
    // with the activity's list.
    mConfInfoGridAdapter = new ConfirmConfInfoGridAdapter(this, mConfMembersList, mCoreService);
  }

  @SuppressLint("NewApi")
  private void buildNewConfView() {
    // More than 62 entries, markers included, shows the over-limit dialog once when the view is
    // built.
    if (mConfMembersList.size() > 62) {
      DialogUtils.showExceededMaxDialog(mContext, mContext.getResources().getString(R.string.exceeded_max_menber));
    }

    // 会议成员列表
    mConfConfirmGridView = (MyGridView) getViewById(getView(), R.id.conf_confirm_gridview);
    mConfConfirmGridView.setAdapter(mConfInfoGridAdapter);

    // 长按item 显示del_btn
    mConfConfirmGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 长按后显示数据块右上角的删除键
        mConfInfoGridAdapter.setDelBtnVisiable(true);
        // 隐藏底部立即开会controlLayout
        mConfControlLayout.setVisibility(View.GONE);
        mConfInfoGridAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
      }
    });
    // 长按后显示数据块上的删除键,此时点击ScrollView后，隐藏删除键  隐藏的实现的需要在GridView的Item的ClickListener中才可以实现
    if (mConfInfoGridAdapter.getDelBtnVisiable()) {
      // This listener is attached only if the adapter already reports the marks as visible at
      // build time; otherwise refreshConfirmConfInfoMembers installs one later.
      mConfConfirmScrollView.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          mConfInfoGridAdapter.setDelBtnVisiable(false);
          mConfInfoGridAdapter.notifyDataSetChanged();
          mConfControlLayout.setVisibility(View.VISIBLE);
          // Returning true consumes the touch, so the ScrollView does not scroll on that gesture.
          return true;
        }
      });
    }

    // 用户点击GridView的Item事件  add_btn、del_btn、item 实现点击事件
    mConfConfirmGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 若显示了x键，点击后即隐藏x键     隐藏的实现的需要在GridView的Item的ClickListener中才可以实现
        if (mConfInfoGridAdapter.getDelBtnVisiable()) {
          mConfInfoGridAdapter.setDelBtnVisiable(false);
          mConfInfoGridAdapter.notifyDataSetChanged();
          mConfControlLayout.setVisibility(View.VISIBLE);

        } else {// 未显示x键
          // The position is stored before branching, so the menu actions and the deletion message
          // later act on this entry.
          clickPosition = position;

          if (mConfMembersList.get(position).getJid().equals("add_btn")) {
            // Opens the member picker; when the user returns, onResume rebuilds the list and its
            // markers.
            mContext.pickMember(false);

            // 置为不显示x键
            mConfInfoGridAdapter.setDelBtnVisiable(false);
            // 显示底部立即开会controlLayout
            mConfControlLayout.setVisibility(View.VISIBLE);

          } else if (mConfMembersList.get(position).getJid().equals("del_btn")) {
            // 若x键未显示，显示x键
            mConfInfoGridAdapter.setDelBtnVisiable(true);
            // 隐藏底部立即开会controlLayout
            mConfControlLayout.setVisibility(View.GONE);
            mConfInfoGridAdapter.notifyDataSetChanged();

          } else { // 点击可弹出会议菜单的头像
            // The dialog is created once and reused; each tap only gives it a new adapter.
            if (mCallDialog == null) {
              mConfInfoGridAdapter.notifyDataSetChanged();
              mCallDialog = new JeRecyclerBottomSheetDialog(mContext);
            }

            if (!mConfInfoGridAdapter.getDelBtnVisiable()) {
              mMenuList.clear();

              // If the member is currently dialled on their SIP account, the change item offers a
              // switch to GSM; otherwise it offers a switch to the app's own call, with a note on
              // network quality.
              if (mConfMembersList.get(position).getPhone().getPhoneNum().equals(VcardHelper.getHelperInstance(mContext).getSipAccountByJid(mConfMembersList.get(clickPosition).getJid()))) {
                // 变更会议方式
                mChangeConfWayItem = MenuFactory.createTextMenuItem(R.string.change_gsm_conf, R.color.signature_color);
              } else {
                // 变更会议方式
                mChangeConfWayItem = MenuFactory.createTitleTextMenuItem(R.string.change_qixin_conf, R.color.signature_color, R.string.assure_network_quality);
              }

              // 点击item,弹出菜单，根据会议成员和该条目信息拼接菜单
              for (ConfMemberInfo mConfMembersInfo : mConfMembersList) {
                // 会议成员中有一组相同的JID，但是号码不同
                if (mConfMembersInfo.getJid().equals(mConfMembersList.get(position).getJid())
                  && !mConfMembersInfo.getPhone().getPhoneNum().equals(mConfMembersList.get(position).getPhone().getPhoneNum())) {

                  // 点击的 会议成员号码为企信时  不显示变更会议方式菜单
                  if (VcardHelper.getHelperInstance(mContext).isSipAccountExist(mConfMembersInfo.getPhone().getPhoneNum())) {
                    mGSMConfWayItem = MenuFactory.createTextMenuItem(R.string.gsm_conf, R.color.signature_color);
                    mMenuList.add(mGSMConfWayItem);
                  } else {
                    // 菜单 -- 变更会议方式
                    mMenuList.add(mChangeConfWayItem);
                  }

                  break;
                }
              }

              try {
                //点击的会议成员为当前企信号  变更会议方式
                if (!TextUtils.isEmpty(mConfMembersList.get(position).getJid())
                  && mConfMembersList.get(position).getJid().contains(mCoreService.getXmppConnection().getServiceName())) {
                  mMenuList.remove(mChangeConfWayItem);
                  mMenuList.add(0, mChangeConfWayItem);
                } else {
                  mMenuList.remove(mChangeConfWayItem);
                }
              } catch (RemoteException e) {
                e.printStackTrace();
              }

              // 若点击会议成员不是会议主席  可删除
              if (!mConfMembersList.get(clickPosition).getJid().equals(mChairMan)) {
                // 宽间隔线
                mWideSeparateItem = MenuFactory.createWideSeparateMenuItem();
                mMenuList.add(mWideSeparateItem);

                // 菜单 -- 删除成员
                mDeleteMemberItem = MenuFactory.createTextMenuItem(R.string.delete_member, R.color.tips_red);
                mMenuList.add(mDeleteMemberItem); // DeleteMember
              }

              String workCell = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(mConfMembersList.get(clickPosition).getJid());
              String workPager = VcardHelper.getHelperInstance(mContext).getSipAccountByJid(mConfMembersList.get(clickPosition).getJid());

              // 若被点击的会议成员未缓存  则隐藏菜单中的变更会议方式、和间隔线
              if (TextUtils.isEmpty(workCell) || TextUtils.isEmpty(workPager)) {
                mMenuList.remove(mChangeConfWayItem);
                mMenuList.remove(mWideSeparateItem);
              }

              JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener onItemClickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                  BaseMenuItem menuItem = mMenuList.get(position);
                  // Menu items are matched by identity against the fields built in this pass;
                  // other items, such as the GSM item, do nothing when tapped.
                  if (menuItem == mChangeConfWayItem) {
                    clickChange();
                  } else if (menuItem == mDeleteMemberItem) {
                    clickDelete();
                  }
                }
              };
              BottomSheetAdapter adapter = new BottomSheetAdapter<>(mContext, mMenuList, onItemClickListener);
              mCallDialog.setAdapter(adapter);

              mCallDialog.show();
            } else {  // 如果X键被显示，点击即删除该成员
              clickDelete();
            }
          }
        }
      }
    });

    // 预约会议
    mAppointmentConf.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent appointIntent = new Intent(mContext, ConfAppointmentActivity.class);
        // 会议标题
        appointIntent.putExtra("confTitle", mChairmanVcard.getNickName() + mRes.getString(R.string.conf_default_title_name));
        // 会议成员列表
        appointIntent.putExtra("confMembersList", (Serializable) mConfMembersList);
        // 会议主席ID
        appointIntent.putExtra("chairManID", mChairmanVcard.getJid());

        // 启动预约会议聊天页面
        mContext.startActivity(appointIntent);
      }
    });

    // 立即开会
    mBeginConfLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        MobclickAgent.onEvent(mContext, "BeginConfBtn");

        try {
          // 正在通话时不发起会议
          if (mCoreService.getSipPhoneManager().isCalling()) {
            return;
          }

        } catch (RemoteException e) {
          e.printStackTrace();
        }
        mContext.beginConf();
      }
    });
  }

  /**
   * 点击删除成员菜单
   */
  private void clickDelete() {
    // 取消菜单
    if (mCallDialog.isShowing()) {
      // The dialog is closed before the message is queued, and handleMessage then runs later on
      // the handler's thread.
      mCallDialog.dismiss();
    }

    // 发送删除成员指令给Handler
    Message msg = mHandler.obtainMessage();
    msg.what = 303;

    Bundle bundle = new Bundle();
    // The index goes into the message, but handleMessage also reads clickPosition directly.
    bundle.putInt("pos", clickPosition);
    msg.setData(bundle);

    mHandler.sendMessage(msg);
  }

  /**
   * 点击变更会议方式菜单
   */
  private void clickChange() {
    // 取消菜单
    if (mCallDialog.isShowing()) {
      mCallDialog.dismiss();
    }

    // 切换会议成员的 手机或企信号
    if (mConfMembersList.get(clickPosition).getPhone().getPhoneNum().equals(VcardHelper.getHelperInstance(mContext).getSipAccountByJid(mConfMembersList.get(clickPosition).getJid()))) {
      String workCell = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(mConfMembersList.get(clickPosition).getJid());
      PhoneNum newPhoneNum = new PhoneNum();
      newPhoneNum.setPhoneNum(workCell);
      // A new PhoneNum replaces the old one, so the check state stored on the old object is not
      // carried over.
      mConfMembersList.get(clickPosition).setPhone(newPhoneNum);
    } else {
      String workPager = VcardHelper.getHelperInstance(mContext).getSipAccountByJid(mConfMembersList.get(clickPosition).getJid());
      PhoneNum newPhoneNum = new PhoneNum();
      newPhoneNum.setPhoneNum(workPager);
      mConfMembersList.get(clickPosition).setPhone(newPhoneNum);
    }

    mConfInfoGridAdapter.notifyDataSetChanged();
  }

  /**
   * 删除会议成员
   */
  public void deleteMembers(int pos) {
    try {
      // Uses the contact manager fetched from the service at this moment, not the one cached in
      // mContactManager.
      mCoreService.getContactManager().getPickList().removePickedContact(mConfMembersList.get(pos).getJid());
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    mConfMembersList.get(pos).getPhone().setCheck(false);
    mConfMembersList.remove(pos);

    // 删除指定条目成功后 刷新界面
    refreshConfirmConfInfoMembers();
  }

  /**
   * 变更会议方式
   *
   * @param type 0:企信号    1:手机号码
   */
  public void changeConfWay(int type) {
    PhoneNum newPhoneNum;

    switch (type) {
      case 0: // 企信号
        for (int i = 0; i < mConfMembersList.size(); i++) {
          String workPager = VcardHelper.getHelperInstance(mContext).getSipAccountByJid(mConfMembersList.get(i).getJid());
          if (!TextUtils.isEmpty(workPager)) {
            newPhoneNum = new PhoneNum();
            newPhoneNum.setPhoneNum(workPager);
            mConfMembersList.get(i).setPhone(newPhoneNum);
          }
        }
        break;
      case 1: // 手机号码
        for (int i = 0; i < mConfMembersList.size(); i++) {
          String workCell = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(mConfMembersList.get(i).getJid());
          if (!TextUtils.isEmpty(workCell)) {
            newPhoneNum = new PhoneNum();
            newPhoneNum.setPhoneNum(workCell);
            mConfMembersList.get(i).setPhone(newPhoneNum);
          }
        }
        break;
      default:
        break;
    }

    mConfInfoGridAdapter.notifyDataSetChanged();
  }

  public void refreshConfirmConfInfoMembers() {
    // mBeginConfLayout is null until initViews has run, so a call before onActivityCreated does
    // nothing.
    if (mBeginConfLayout != null) {
      // 如果创建会议的成员达到63人
      if (mConfMembersList.size() > 62) {
        // 显示删除按钮
        mConfInfoGridAdapter.setDelBtnVisiable(true);
        // 立即开会按钮设置灰色，且不可点击
        mBeginConfLayout.setEnabled(false);
        mBeginConfText.setTextColor(getResources().getColor(R.color.gray));

      } else {
        mBeginConfLayout.setEnabled(true);
        mBeginConfText.setTextColor(getResources().getColor(R.color.main_red));

        // This replaces any earlier ScrollView touch listener. It returns false, so the ScrollView
        // still scrolls after the marks are hidden.
        mConfConfirmScrollView.setOnTouchListener(new OnTouchListener() {
          @Override
          public boolean onTouch(View arg0, MotionEvent arg1) {
            // 点击空白处，隐藏删除按钮
            if (mConfInfoGridAdapter.getDelBtnVisiable()) {
              mConfInfoGridAdapter.setDelBtnVisiable(false);
              // 底部按键显示
              mConfControlLayout.setVisibility(View.VISIBLE);

              mConfInfoGridAdapter.notifyDataSetChanged();
            }
            return false;
          }
        });
      }

      // Runs after the branch above and overrides it: 3 or fewer entries means at most one member
      // plus the markers, so the start button stays disabled even when the branch just enabled it.
      if (mConfMembersList.size() <= 3) {
        mBeginConfLayout.setEnabled(false);
        mBeginConfText.setTextColor(getResources().getColor(R.color.gray));
      }

      mConfInfoGridAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void initOnService() {
    try {
      // If the call throws, mContactManager stays null, and handleMessage relies on it.
      mContactManager = mCoreService.getContactManager();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

}
