/*
 * Stand-in for the tree list library pl.polidea.treeview (not served): a list showing a tree
 * through an adapter derived from pl.polidea.treeview.AbstractTreeViewAdapter; a click on a row goes to the adapter.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Passes each row click to the adapter's onRowClicked, and copies its collapsible flag and
 * indicator drawables onto the adapter whenever the adapter or one of those settings changes.
 */
public class TreeViewList extends ListView {
    private AbstractTreeViewAdapter<?> treeAdapter;
    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;
    private boolean collapsible = true;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                treeAdapter.onRowClicked(position);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        apply();
        super.setAdapter(adapter);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        apply();
    }

    public void setCollapsedDrawable(Drawable drawable) {
        this.collapsedDrawable = drawable;
        apply();
    }

    public void setExpandedDrawable(Drawable drawable) {
        this.expandedDrawable = drawable;
        apply();
    }

    private void apply() {
        if (treeAdapter != null) {
            treeAdapter.collapsible = collapsible;
            treeAdapter.collapsedDrawable = collapsedDrawable;
            treeAdapter.expandedDrawable = expandedDrawable;
            treeAdapter.notifyDataSetChanged();
        }
    }
}
