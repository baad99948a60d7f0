/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: a ListView
 * that passes row clicks to its AbstractTreeViewAdapter.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {

    public TreeViewList(Context context) {
        this(context, null);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        // Here attrs and defStyle go only to ListView, whereas the library's TreeViewList also
        // reads its own styled attributes from them, such as the expand and collapse indicators
        // and the indent width.
        super(context, attrs, defStyle);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = getAdapter();
                if (adapter instanceof AbstractTreeViewAdapter) {
                    AbstractTreeViewAdapter<?> tree = (AbstractTreeViewAdapter<?>) adapter;
                    tree.handleItemClick(view, tree.getTreeId(position), position);
                }
            }
        });
    }
}
