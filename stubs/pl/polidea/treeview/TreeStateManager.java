/*
 * Stand-in for the tree list library pl.polidea.treeview (not served): the nodes of a tree and
 * which of them are expanded.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {
    void clear();

    /** Adds id as the last child of parent, or as a root when parent is null. */
    void addChild(T parent, T id);

    /** Nodes shown in order: roots and the children of expanded nodes. */
    List<T> getVisibleList();

    TreeNodeInfo<T> getNodeInfo(T id);

    void toggle(T id);

    void registerDataSetObserver(DataSetObserver observer);
}
