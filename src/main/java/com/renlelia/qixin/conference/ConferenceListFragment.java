/*
 * Shows the signed-in user's conferences as a sectioned list with a pinned header, newest first.
 * Once the host activity exists, the fragment takes the conference and contact managers from
 * MainActivity's connection, builds the adapter over mSectionList, and loads data through
 * refreshListView. refreshListView fetches the conferences, sorts them by timestamp and rebuilds
 * the section items. A long press offers deletion and then posts MSG_UPDATE to reload the list. A
 * tap marks the conference's members as checked in the contact manager, hands outside numbers to
 * the conference control fragment and reports the conference's local serial to the host activity.
 */
package com.renlelia.qixin.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.LocalVcardHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.SectionListAdapter;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView;
import com.renlelia.qixin.ui.widget.SectionListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 会议列表
 */
public class ConferenceListFragment extends SherlockFragment {

    /**
     * Log tag passed to JeLog.
     */
    public static final String TAG = "ConferenceListFragment";

    /**
     * The host activity implements this callback and receives the tapped conference's local serial
     * as a string.
     */
    public interface OnClickConferenceItemListener {
        public void onClickConferenceItem(String localConfSerial);
    }

    /**
     * 更新会议列表
     */
    private static final int MSG_UPDATE = 100;
    /**
     * 更新
     */
    private static final int MSG_NOTIFY = 101;

    /**
     * Holds the root view inflated in onCreateView, where initView looks up its widgets, so
     * onCreateView must run before onActivityCreated.
     */
    private View mView;

    private LinearLayout mConfEmptyText;

    /**
     * mSectionList is the list object the adapter was built with, so refreshListView clears and
     * refills it in place rather than assigning a new list.
     */
    private ConferenceListAdapter mConfSectionListAdapter;
    private List<SectionListItem> mSectionList = new ArrayList<SectionListItem>();

    /**
     * These binder proxies stay null if the host's connection was null when initOnService ran.
     */
    private IConferenceManager mConferenceManager;
    private IContactManager mContactManager;
    private IXmppConnection mXmppConnection;
    private VcardHelper mVcardHelper;
    private LocalVcardHelper mLocalVcardHelper;
    private ConferenceHelper mConferenceHelper;
    // 操作会议所用的菜单弹出框
    private ContextMenuDialog mDialog;

    /**
     * Entries for the long-press dialog; position 0, delete, is the only one clickItem acts on.
     */
    int[] items = { R.string.delete };
    // 会议列表容器
    private List<Conference> mListConference = new ArrayList<Conference>();

    /**
     * Assigned in onAttach from the host activity.
     */
    private OnClickConferenceItemListener mOnClickConferenceItemListener;

    /**
     * A single comparator instance is shared by every refresh.
     */
    private final ComparatorConfListByTimestamp<Conference> mComparator = new ComparatorConfListByTimestamp<Conference>();
    private PinnedHeaderListView mPinnedHeaderListView;

    /**
     * 处理界面刷新的消息
     */
    private final Handler mHandler = new Handler() {
        // Messages are handled on the looper of the thread that built the fragment, so refresh
        // requests from dialog callbacks or other components all run there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE:
                // 刷新会议列表
                refreshListView();
                break;

            case MSG_NOTIFY:
                // Redraws rows from the current mSectionList without fetching from the service
                // again.
                mConfSectionListAdapter.notifyDataSetChanged();
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnClickConferenceItemListener, because it is cast here
        // to serve as the item click listener; any other host throws ClassCastException on attach.
        this.mOnClickConferenceItemListener = (OnClickConferenceItemListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.conference_view, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initOnService must come first: the adapter built in initView takes mXmppConnection, and
        // the refreshListView call at the end of initView needs mConferenceManager.
        super.onActivityCreated(savedInstanceState);

        initOnService();
        initView(mView);
    }

    /**
     * 初始化界面
     */
    private void initView(View v) {
        // Pinned Header ListView
        mPinnedHeaderListView = (PinnedHeaderListView) v.findViewById(R.id.conference_list);
        // Looked up through mView, which is the same view passed in as v.
        mConfEmptyText = (LinearLayout) mView.findViewById(R.id.conferenceEmptyText);

        // 加载列表适配器
        mConfSectionListAdapter = new ConferenceListAdapter(getLayoutInflater(getArguments()), mSectionList, this,
                mXmppConnection);
        // The adapter is both the list's data source and its scroll listener, and a separate
        // section_header view is given to the list as its pinned header.
        mPinnedHeaderListView.setAdapter(mConfSectionListAdapter);
        mPinnedHeaderListView.setOnScrollListener(mConfSectionListAdapter);
        mPinnedHeaderListView.setPinnedHeaderView(getLayoutInflater(getArguments()).inflate(R.layout.section_header,
                mPinnedHeaderListView, false));
        mPinnedHeaderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                JeLog.d(TAG, "longClickItem");
                // The position is also used as an index into mListConference, which lines up with
                // the adapter rows because refreshListView builds both lists in one sorted pass.
                mDialog = new ContextMenuDialog(getActivity(), mListConference.get(position).getConfTitle(), items, 1);

                mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                    @Override
                    public void clickItem(int pos, int resId) {
                        // The local serial is stored as a string and parsed to a long for
                        // deleteConference; a non-numeric serial throws NumberFormatException
                        // here.
                        long confSerial = Long.parseLong(mListConference.get(position).getLocalConfSerial());
                        switch (pos) {
                        case 0:
                            // 把会议从数据库中删除
                            try {
                                mConferenceManager.deleteConference(confSerial);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // The list is fetched again through MSG_UPDATE, not edited locally,
                            // and this happens even after a RemoteException.
                            Message msg = new Message();
                            msg.what = MSG_UPDATE;
                            mHandler.sendMessage(msg);
                            break;
                        }
                    }

                });
                mDialog.show();
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        // The first data load runs here, after the list and the empty-text view have been found.
        refreshListView();
    }

    /**
     * 初始化service后才能用的对象实例化
     */
    private void initOnService() {
        // 获取XmppConnection对象
        if (((MainActivity) getActivity()).getConnection() != null) {
            // The host is cast to MainActivity; when its connection is null, every service field
            // and helper stays null.
            mXmppConnection = ((MainActivity) getActivity()).getConnection();
            try {
                // If either manager call throws RemoteException, the helpers after it are not
                // created.
                mConferenceManager = mXmppConnection.getConferenceManager();
                mContactManager = mXmppConnection.getContactManager();
                mVcardHelper = new VcardHelper(getActivity());
                mLocalVcardHelper = new LocalVcardHelper(getActivity());
                mConferenceHelper = ConferenceHelper.getHelperInstance(getActivity());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取会议列表数据,并且刷新页面
     */
    private void refreshListView() {

        try {
            // 获取会议列表
            if (mConferenceManager != null) {
                // The list is replaced by the service's list for the current user name; with no
                // manager, or after a RemoteException, the previous contents stay.
                mListConference = mConferenceManager.getConferenceList(Utils.getUsername(getActivity()));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // 设置会议列表是否可见,列表为空时显示空提示
        if (mListConference.size() != 0) {
            // Visibility is set only when it differs from the current value; when the list is
            // empty, the list view becomes INVISIBLE rather than GONE, so it keeps its layout
            // space.
            if (mPinnedHeaderListView != null && mPinnedHeaderListView.getVisibility() != View.VISIBLE) {
                mPinnedHeaderListView.setVisibility(View.VISIBLE);
            }
            if (mConfEmptyText.getVisibility() != View.GONE) {
                mConfEmptyText.setVisibility(View.GONE);
            }
        } else {
            if (mPinnedHeaderListView != null && mPinnedHeaderListView.getVisibility() != View.INVISIBLE) {
                mPinnedHeaderListView.setVisibility(View.INVISIBLE);
            }
            if (mConfEmptyText.getVisibility() != View.VISIBLE) {
                mConfEmptyText.setVisibility(View.VISIBLE);
            }
            // While the list is empty, focus moves to the empty-text view.
            mConfEmptyText.requestFocus();
        }

        // Sorting happens before the section items are built, so adapter rows come out newest
        // first.
        Collections.sort(mListConference, mComparator);
        // 把会议列表数据加入adapter
        mSectionList.clear();
        for (int i = 0; i < mListConference.size(); i++) {
            // Each item pairs a conference with its section value as a string, and getView shows
            // that string as the header text.
            SectionListItem item = new SectionListItem(mListConference.get(i), String.valueOf(mListConference.get(i)
                    .getSection()));
            mSectionList.add(item);
        }

        // 列表更新
        if (mConfSectionListAdapter != null) {
            // The adapter is null if a MSG_UPDATE arrives before initView has run.
            mConfSectionListAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 选项菜单
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the items from conference_menu to the options menu.
        inflater.inflate(R.menu.conference_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // exit
        case R.id.menu_exit:
            // Exit restarts MainActivity with the extra main_new_intent set to 101, and
            // MainActivity reads that value.
            Intent i = new Intent(getActivity(), MainActivity.class);
            i.putExtra("main_new_intent", 101);
            startActivity(i);
            break;

        default:
            break;
        }
        // Returns false even after handling exit.
        return false;
    }

    /**
     * 刷新会议列表
     */
    public void updateConferenceListView() {
        // Public entry for other components; it goes through the handler, so the refresh runs on
        // the handler's thread.
        Message msg = new Message();
        msg.what = MSG_UPDATE;
        mHandler.sendMessage(msg);
    }

    /**
     * 比较器,用来给所有会议排序(根据时间戳降序|排序后,最新的会议排到第一个)
     */
    private class ComparatorConfListByTimestamp<T> implements Comparator<T> {
        @Override
        public int compare(T s1, T s2) {
            // 按照日期降序
            return -((Conference) s1).getTimeStamp().compareTo(((Conference) s2).getTimeStamp());
        }
    }

    /**
     * Renders rows from mSectionList, using mInflater, mContext and mIndexer inherited from
     * SectionListAdapter.
     */
    class ConferenceListAdapter extends SectionListAdapter {
        public ConferenceListAdapter(LayoutInflater inflater, List<SectionListItem> itemList, Fragment context,
                IXmppConnection xmppConn) {
            super(inflater, itemList, context, xmppConn);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView skips inflating and attaching listeners again and reuses the
            // holder from its tag.
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();

                view = (View) mInflater.inflate(R.layout.conference_section_list_item, null);

                holder.header = (TextView) view.findViewById(R.id.header);
                holder.headerParent = (RelativeLayout) view.findViewById(R.id.header_parent);
                holder.confMembersName = (TextView) view.findViewById(R.id.confMembersText);
                holder.timeText = (TextView) view.findViewById(R.id.timeText);

                // The click listener is attached once per inflated view and reads holder.pos at
                // click time, so a recycled view opens the row it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder) view.getTag();

                        // 释放通话界面中其他占用的名单,使新会议中设定的名单处于可用状态
                        try {
                            // Check-ins from earlier conferences are cleared before this
                            // conference's members are marked.
                            mContactManager.clearCheckInConference();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        Conference conference = mListConference.get(holder.pos);

                        // Keys are member jids, and values are the phone numbers stored for each
                        // member in this conference.
                        Map<String, List<String>> map = mConferenceHelper.getConferenceMembersAndPhone(getActivity(), conference
                                .getLocalConfSerial());
                        List<String> outPhoneList = new ArrayList<String>();

                        Set<String> keySet = map.keySet();
                        for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
                            String db_jid = (String) it.next();
                            // Keys containing OutPhone_ are outside numbers, and only the first
                            // number in their list is used.
                            if (db_jid.contains("OutPhone_")) {
                                String phone = map.get(db_jid).get(0);
                                JeLog.d(TAG, "OutPhone: " + phone);
                                outPhoneList.add(phone);
                            } else {
                                try {
                                    // For a contact jid, the matching Vcard in the check list has
                                    // each phone equal to a stored number checked and is flagged
                                    // as in the conference; the check list is fetched over the
                                    // binder again for every contact key.
                                    for (Vcard v : mContactManager.getCheckList()) {
                                        if (v.getJid().equals(db_jid)) {
                                            // 选中主列表数据
                                            for (String checkedNum : map.get(db_jid)) {
                                                for (PhoneNum cpn : v.getPhoneList()) {
                                                    if (cpn.getPhoneNum().equals(checkedNum)) {
                                                        cpn.setCheck(true);
                                                    }
                                                }
                                            }
                                            v.setCheckInConference(true);
                                        }
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // 把外部号码加入会议控制页面
                        for (String phone : outPhoneList) {
                            // The control fragment is taken from the tag of MainActivity's tab
                            // host, keyed by its layout id and reached through the parent
                            // fragment's activity; outside numbers are added one at a time.
                            ConferenceControllerFragment fragment = (ConferenceControllerFragment) ((MainActivity) ConferenceListFragment.this
                                    .getParentFragment().getActivity()).getTabHost().getTag(
                                            R.layout.conference_control_view);
                            fragment.addOutPhoneNum(phone);
                        }

                        // 切换到会议控制页面
                        mOnClickConferenceItemListener.onClickConferenceItem(conference.getLocalConfSerial());
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Reports the long press as not consumed.
                        return false;
                    }
                });

                // The holder is stored on the view so recycling and the click listener can find
                // it.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SectionListItem currentItem = mSectionList.get(position);

            if (null != currentItem) {
                Conference conference = (Conference) currentItem.getItem();
                // pos is rewritten on every bind so the click listener always sees the row's
                // current position.
                holder.pos = position;

                long confSerial = Long.parseLong(conference.getLocalConfSerial());
                // Member jids are read from the database each time a row binds.
                List<String> jidList = mConferenceHelper.getMembersJid(mContext.getActivity(), confSerial);

                // Member names are joined with commas: OutPhone_ jids show the stranger string,
                // jids containing the server domain use the remote vcard nickname, which is empty
                // when there is no vcard, and any other jid uses its local vcard.
                String members = "";
                for (String jid : jidList) {

                    if (jid.contains("OutPhone_")) {
                        members += mContext.getActivity().getApplication().getResources().getString(R.string.stranger)
                                + ",";
                    } else {
                        if (jid.contains(((JeApplication) mContext.getActivity().getApplication()).getSrvDomain())) {
                            Vcard vcard = mVcardHelper.getVcardById(jid);
                            String nick = "";
                            if (null != vcard) {
                                try {
                                    nick = vcard.getNickName();
                                } catch (NullPointerException e) {
                                }
                            }
                            members += nick + ",";
                        } else {
                            Vcard vcard = mLocalVcardHelper.getLocalVcard(jid);
                            members += vcard.getNickName() + ",";
                        }
                    }
                }
                if (!members.equals("")) {
                    // Removes the trailing comma, so a, then b, becomes a,b.
                    members = members.substring(0, members.length() - 1);
                }

                holder.confMembersName.setText(members);

                holder.header.setText(currentItem.getSection());
                holder.timeText.setText(conference.getTime());
                holder.timeText.setBackgroundResource(R.drawable.metting_my);

                // 获取该section的起始位置position
                int s = mIndexer.getSectionForPosition(position);
                // pS is the first position of this row's section. For example, if a section starts
                // at 3, row 3 shows the header and rows 4 and 5 hide it.
                int pS = mIndexer.getPositionForSection(s);

                if (pS == position) {
                    // set the header
                    holder.headerParent.setVisibility(View.VISIBLE);
                } else {
                    // disable the header
                    holder.headerParent.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * Cached child views of one row, plus pos, the adapter position it was last bound to.
         */
        private class ViewHolder {
            public TextView header;
            public TextView confMembersName; // members are separated by ","
            public TextView timeText;
            public RelativeLayout headerParent;
            public int pos;
        }
    }
}
