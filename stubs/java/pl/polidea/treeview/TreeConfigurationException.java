/*
 * Stand-in for tree-view-list-android (pl.polidea.treeview), which is not served: thrown when a
 * node cannot be placed in the tree.
 */
package pl.polidea.treeview;

public class TreeConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TreeConfigurationException(String detailMessage) {
        super(detailMessage);
    }
}
