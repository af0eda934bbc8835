/*
 * Stand-in for the tree list library pl.polidea.treeview (not served): builds a tree from nodes
 * given in display order with their levels; a node's parent is the last node added one level up.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    private final List<T> lastAtLevel = new ArrayList<T>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /** Removes every node. */
    public void clear() {
        manager.clear();
        lastAtLevel.clear();
    }

    /** Adds id after the nodes added so far, at level (0 for a root). */
    public void sequentiallyAddNextNode(T id, int level) {
        manager.addChild(level > 0 ? lastAtLevel.get(level - 1) : null, id);
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        lastAtLevel.add(id);
    }
}
