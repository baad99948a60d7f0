/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: the tree's
 * structure and which nodes are expanded. A null node stands for the invisible root above the
 * top-level nodes.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {

    TreeNodeInfo<T> getNodeInfo(T id);

    List<T> getChildren(T id);

    T getParent(T id);

    /**
     * Adds newChild under parent, after afterChild (or first when afterChild is null).
     */
    void addAfterChild(T parent, T newChild, T afterChild);

    int getLevel(T id);

    /**
     * Collapses id and everything below it; with null, every node.
     */
    void collapseChildren(T id);

    void expandDirectChildren(T id);

    /**
     * The nodes shown now (all of whose ancestors are expanded), in display order.
     */
    List<T> getVisibleList();

    int getVisibleCount();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
