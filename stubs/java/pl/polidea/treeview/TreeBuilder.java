/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: fills a
 * TreeStateManager from nodes given in display order with their levels.
 */
package pl.polidea.treeview;

public class TreeBuilder<T> {

    private final TreeStateManager<T> mManager;
    private T mLastAdded;
    private int mLastLevel = -1;

    public TreeBuilder(TreeStateManager<T> manager) {
        mManager = manager;
    }

    /**
     * Adds id at level: as the next sibling of the last node at that level, under the last node
     * one level up. A level deeper than one below the last added node cannot be placed.
     */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > mLastLevel + 1) {
            throw new TreeConfigurationException("Node " + id + " at level " + level
                    + " cannot follow a node at level " + mLastLevel);
        }
        T parent;
        if (level == mLastLevel + 1) {
            parent = mLastAdded;
        } else {
            parent = mLastAdded;
            for (int l = mLastLevel; l >= level; l--) {
                parent = mManager.getParent(parent);
            }
        }
        java.util.List<T> siblings = mManager.getChildren(parent);
        T after = siblings.isEmpty() ? null : siblings.get(siblings.size() - 1);
        mManager.addAfterChild(parent, id, after);
        mLastAdded = id;
        mLastLevel = level;
    }
}
