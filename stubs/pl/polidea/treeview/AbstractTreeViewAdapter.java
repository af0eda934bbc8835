/*
 * Stand-in for the tree list library pl.polidea.treeview (not served): the adapter of a
 * TreeViewList. Subclasses make and bind the view of each node; each row wraps it with an
 * indent by level and an expand indicator.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import name.mivitec.android.ui.R;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    private final Activity activity;
    private final TreeStateManager<T> manager;
    private final int numberOfLevels;
    Drawable collapsedDrawable;
    Drawable expandedDrawable;
    boolean collapsible = true;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager, int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
        this.numberOfLevels = numberOfLevels;
        manager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    /** The node shown at position. */
    public T getTreeId(int position) {
        return manager.getVisibleList().get(position);
    }

    /** A new view for the node. */
    public abstract View getNewChildView(TreeNodeInfo<T> info);

    /** Binds the node to a view that getNewChildView made before. */
    public abstract View updateView(View view, TreeNodeInfo<T> info);

    /** Called when the node's row is clicked. */
    protected void handleItemClick(TreeNodeInfo<T> info) {
    }

    /** Expands or collapses a node with children, then hands the click on. */
    void onRowClicked(int position) {
        TreeNodeInfo<T> info = manager.getNodeInfo(getTreeId(position));
        if (collapsible && info.isWithChildren()) {
            manager.toggle(info.getId());
        }
        handleItemClick(info);
    }

    @Override
    public int getCount() {
        return manager.getVisibleList().size();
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
        TreeNodeInfo<T> info = manager.getNodeInfo(getTreeId(position));
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.tree_list_item_wrapper, null);
        FrameLayout frame = (FrameLayout) row.findViewById(R.id.treeview_list_item_frame);
        if (frame.getChildCount() == 0) {
            frame.addView(getNewChildView(info));
        } else {
            updateView(frame.getChildAt(0), info);
        }
        ImageView indicator = (ImageView) row.findViewById(R.id.treeview_list_item_image);
        indicator.setImageDrawable(info.isWithChildren() ? (info.isExpanded() ? expandedDrawable : collapsedDrawable) : null);
        int indent = (int) (16 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(Math.min(info.getLevel(), numberOfLevels) * indent, 0, 0, 0);
        return row;
    }
}
