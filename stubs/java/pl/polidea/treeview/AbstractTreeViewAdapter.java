/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: a list
 * adapter over the visible nodes of a TreeStateManager. Each row is the subclass's view indented
 * by the node's level; clicking a node with children expands or collapses it.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter implements ListAdapter {

    private final Context mContext;
    private final TreeStateManager<T> mTreeStateManager;
    private final int mIndentWidth;

    private final DataSetObserver mManagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public AbstractTreeViewAdapter(Context context, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        mContext = context;
        mTreeStateManager = treeStateManager;
        mIndentWidth = Math.round(20 * context.getResources().getDisplayMetrics().density);
        treeStateManager.registerDataSetObserver(mManagerObserver);
    }

    public Context getContext() {
        return mContext;
    }

    protected TreeStateManager<T> getManager() {
        return mTreeStateManager;
    }

    /**
     * The node shown at position.
     */
    public T getTreeId(int position) {
        return mTreeStateManager.getVisibleList().get(position);
    }

    private TreeNodeInfo<T> getTreeNodeInfo(int position) {
        return mTreeStateManager.getNodeInfo(getTreeId(position));
    }

    @Override
    public int getCount() {
        return mTreeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = getTreeNodeInfo(position);
        FrameLayout row;
        View child;
        if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 1) {
            row = (FrameLayout) convertView;
            child = updateView(row.getChildAt(0), info);
            if (child != row.getChildAt(0)) {
                row.removeAllViews();
                row.addView(child);
            }
        } else {
            row = new FrameLayout(mContext);
            child = getNewChildView(info);
            row.addView(child);
        }
        // This stub only pads each row by 20dp per level and shows no expand/collapse indicator
        // image, unlike the library, whose rows include one.
        row.setPadding(mIndentWidth * info.getLevel(), 0, 0, 0);
        Drawable background = getBackgroundDrawable(info);
        row.setBackgroundDrawable(background);
        row.setTag(info.getId());
        return row;
    }

    /**
     * A new row view for the node.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Binds a reused row view to the node; returns the view to show.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /**
     * The row's background; null for none.
     */
    public Drawable getBackgroundDrawable(TreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    /**
     * Expands a collapsed node with children, collapses an expanded one.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id, int position) {
        T node = (T) id;
        TreeNodeInfo<T> info = mTreeStateManager.getNodeInfo(node);
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                mTreeStateManager.collapseChildren(node);
            } else {
                mTreeStateManager.expandDirectChildren(node);
            }
        }
    }
}
