/*
 * Stand-in for the tree list library pl.polidea.treeview (not served): a tree kept in memory.
 * New nodes start expanded.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree as a map from id to node plus an ordered list of roots, rebuilds the visible list
 * on each call by walking the expanded nodes, and notifies observers after every change.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final List<T> children = new ArrayList<T>();
        int level;
        boolean expanded = true;
    }

    private final List<T> roots = new ArrayList<T>();
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    @Override
    public void clear() {
        roots.clear();
        nodes.clear();
        changed();
    }

    @Override
    public void addChild(T parent, T id) {
        Node<T> node = new Node<T>();
        if (parent == null) {
            roots.add(id);
        } else {
            nodes.get(parent).children.add(id);
            node.level = nodes.get(parent).level + 1;
        }
        nodes.put(id, node);
        changed();
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(roots, visible);
        return visible;
    }

    private void addVisible(List<T> ids, List<T> visible) {
        for (T id : ids) {
            visible.add(id);
            if (nodes.get(id).expanded) {
                addVisible(nodes.get(id).children, visible);
            }
        }
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = nodes.get(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public void toggle(T id) {
        Node<T> node = nodes.get(id);
        node.expanded = !node.expanded;
        changed();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    private void changed() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }
}
