/*
 * Supplies a ListView as the pull target and decides when the list is at its top; the setters only
 * forward to that inner list.
 */
package com.renlelia.qixin.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. Adapter and item clicks go to the inner list; an id given to this
 * view in a layout stays on this view, the inner list gets its own.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        // A freshly generated id keeps the inner list from sharing an id with this view.
        listView.setId(View.generateViewId());
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        // An empty list has nothing to scroll, so a pull is always allowed.
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        // Needs the first item on screen with its top not above the padding. Before layout,
        // getChildAt(0) is null and pulling is refused.
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
