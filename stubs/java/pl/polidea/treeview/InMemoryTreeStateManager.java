/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: a
 * TreeStateManager that keeps the tree in memory.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded = true;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    private final Node<T> mRoot = new Node<T>(null, null, -1);
    private final Map<T, Node<T>> mNodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();
    private List<T> mVisibleCache;

    private Node<T> getNode(T id) {
        if (id == null) {
            return mRoot;
        }
        Node<T> node = mNodes.get(id);
        if (node == null) {
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return node;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        boolean visible = true;
        for (Node<T> p = node.parent; p != null && p != mRoot; p = p.parent) {
            if (!p.expanded) {
                visible = false;
                break;
            }
        }
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), visible, node.expanded);
    }

    @Override
    public synchronized List<T> getChildren(T id) {
        List<T> list = new ArrayList<T>();
        for (Node<T> child : getNode(id).children) {
            list.add(child.id);
        }
        return list;
    }

    @Override
    public synchronized T getParent(T id) {
        Node<T> parent = getNode(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public synchronized void addAfterChild(T parent, T newChild, T afterChild) {
        if (mNodes.containsKey(newChild)) {
            throw new NodeAlreadyInTreeException(String.valueOf(newChild));
        }
        Node<T> p = getNode(parent);
        Node<T> node = new Node<T>(newChild, p, p.level + 1);
        int index = afterChild == null ? 0 : p.children.indexOf(getNode(afterChild)) + 1;
        p.children.add(index, node);
        mNodes.put(newChild, node);
        changed();
    }

    @Override
    public synchronized int getLevel(T id) {
        return getNode(id).level;
    }

    @Override
    public synchronized void collapseChildren(T id) {
        Node<T> node = getNode(id);
        setExpanded(node, false);
        if (node == mRoot) {
            mRoot.expanded = true;
        }
        changed();
    }

    private void setExpanded(Node<T> node, boolean expanded) {
        node.expanded = expanded;
        for (Node<T> child : node.children) {
            setExpanded(child, expanded);
        }
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        getNode(id).expanded = true;
        changed();
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (mVisibleCache == null) {
            List<T> list = new ArrayList<T>();
            addVisible(mRoot, list);
            mVisibleCache = list;
        }
        return mVisibleCache;
    }

    private void addVisible(Node<T> node, List<T> list) {
        if (!node.expanded) {
            return;
        }
        for (Node<T> child : node.children) {
            list.add(child.id);
            addVisible(child, list);
        }
    }

    @Override
    public synchronized int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    private void changed() {
        mVisibleCache = null;
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(mObservers)) {
            observer.onChanged();
        }
    }

    public static class NodeNotInTreeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NodeNotInTreeException(String id) {
            super("The tree does not contain the node " + id);
        }
    }

    public static class NodeAlreadyInTreeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NodeAlreadyInTreeException(String id) {
            super("The node " + id + " is already in the tree");
        }
    }
}
