/*
 * Keeps a sectioned list and its pinned header in step. updateIndexer turns the runs of equal
 * section names in mItemList into names and counts for a MySectionIndexer. The constructor and
 * every notifyDataSetChanged rebuild it before rows are redrawn. While scrolling, onScroll asks
 * the PinnedHeaderListView to configure its header for the first visible row. The list then calls
 * getPinnedHeaderState and configurePinnedHeader to decide whether the header shows, is pushed up
 * or is gone, and which title it carries.
 */
package com.renlelia.qixin.ui.adapter;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.MySectionIndexer;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView;
import com.renlelia.qixin.ui.widget.SectionListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a sectioned list shown in a PinnedHeaderListView. The items come grouped: each run of
 * items with the same section name is one section, and mIndexer is rebuilt from the list on every
 * notifyDataSetChanged. Subclasses draw the rows; this class keeps the pinned header showing the
 * section of the first visible row. It is also the list's scroll listener.
 */
public abstract class SectionListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {

    protected final LayoutInflater mInflater;
    protected final List<SectionListItem> mItemList;
    protected final Fragment mContext;
    protected final IXmppConnection mXmppConnection;
    /**
     * Never null after construction, but it matches mItemList only as of the last rebuild.
     */
    protected MySectionIndexer mIndexer;

    public SectionListAdapter(LayoutInflater inflater, List<SectionListItem> itemList, Fragment context,
            IXmppConnection xmppConn) {
        mInflater = inflater;
        mItemList = itemList;
        mContext = context;
        mXmppConnection = xmppConn;
        updateIndexer();
    }

    /**
     * Only neighbouring items merge. Sections A, A, B give names [A, B] and counts [2, 1], while
     * A, B, A gives three sections.
     */
    private void updateIndexer() {
        List<String> sections = new ArrayList<String>();
        List<Integer> counts = new ArrayList<Integer>();
        for (SectionListItem item : mItemList) {
            int last = sections.size() - 1;
            if (last >= 0 && sections.get(last).equals(item.getSection())) {
                counts.set(last, counts.get(last) + 1);
            } else {
                sections.add(item.getSection());
                counts.add(1);
            }
        }
        int[] countArray = new int[counts.size()];
        for (int i = 0; i < countArray.length; i++) {
            countArray[i] = counts.get(i);
        }
        mIndexer = new MySectionIndexer(sections.toArray(new String[sections.size()]), countArray);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before super so that views redrawn by the notification see the new sections.
        updateIndexer();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Positions outside the list, including any position in an empty list, hide the header.
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // The last row of a section pushes the header up for the next one.
        int nextSectionStart = mIndexer.getPositionForSection(mIndexer.getSectionForPosition(position) + 1);
        if (nextSectionStart != -1 && position == nextSectionStart - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView title = (TextView) header.findViewById(R.id.header);
        // The null check lets a header layout without an R.id.header view go untitled instead of
        // failing.
        if (title != null) {
            title.setText(mItemList.get(position).getSection());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView has a header to move; on other lists this listener does
        // nothing.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
