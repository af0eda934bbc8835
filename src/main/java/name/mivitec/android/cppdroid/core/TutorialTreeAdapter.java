/*
 * Renders TutorialSection nodes as rows of the tree view. Lessons show a file icon and every other
 * section shows a folder icon, tinted with the secondary light colour. The selected section is
 * drawn bold in the theme's type-token colour, and all other rows use the theme's text colour.
 * Item clicks are passed on to an optional listener. setTheme must be called before rows are
 * drawn, because updateView reads the theme without a null check.
 */
package name.mivitec.android.cppdroid.core;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;

import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class TutorialTreeAdapter extends pl.polidea.treeview.AbstractTreeViewAdapter<TutorialSection> {
    /**
     * Field initializers run after the superclass constructor returns, so this relies on
     * getActivity() being usable by then.
     */
    private LayoutInflater inflater = getActivity().getLayoutInflater();
    private TutorialSection selectedSection;
    private int highlightColor;
    private Theme theme;

    public TutorialTreeAdapter(Activity activity, TreeStateManager<TutorialSection> treeStateManager,
                               int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        this.highlightColor = activity.getResources().getColor(R.color.mySecondaryLightColor);
    }

    @Override
    public View getNewChildView(TreeNodeInfo<TutorialSection> treeNodeInfo) {
        // Inflated with no parent; the same updateView then fills both new and recycled rows.
        View view = inflater.inflate(R.layout.tutorial_tree_item, null);
        return updateView(view, treeNodeInfo);
    }

    public void setSelectedSection(TutorialSection selectedSection) {
        this.selectedSection = selectedSection;
        notifyDataSetChanged();
    }

    @Override
    public View updateView(View view, TreeNodeInfo<TutorialSection> treeNodeInfo) {
        ImageView imageView = (ImageView) view.findViewById(R.id.tree_item_image);
        // Only TutorialLesson gets the file icon. Chapters and the plain-section entries that
        // TutorialTreeBuilder adds for a chapter's own tutorial get the folder icon.
        imageView.setImageResource(treeNodeInfo.getId() instanceof TutorialLesson ?
                R.drawable.ic_insert_drive_file_white_24dp : R.drawable.ic_folder_white_24dp);
        // MULTIPLY with a white icon gives the highlight colour itself, because white times any
        // colour leaves that colour.
        imageView.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);

        TextView titleView = (TextView) view.findViewById(R.id.tree_item_title);
        titleView.setText(treeNodeInfo.getId().getTitle());

        // TutorialSection does not override equals in the code here, so this is an identity check.
        // The separate entry TutorialTreeBuilder adds for a chapter is not highlighted even when
        // it has the selected id. A null selection highlights nothing.
        if(treeNodeInfo.getId().equals(selectedSection)) {
            titleView.setTextColor(theme.getTokenKindColor(HighlightTokenKind.TYPE));
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        } else {
            titleView.setTextColor(theme.getTextColor());
            // Rows are reused, so a row drawn bold earlier must have its colour and typeface reset
            // explicitly.
            titleView.setTypeface(null, Typeface.NORMAL);
        }

        return view;
    }

    @Override
    public long getItemId(int i) {
        // Uses the node's hashCode, which TutorialSection does not override here, so ids are tied
        // to object identity and change when the tree is rebuilt from new objects.
        return getTreeId(i).hashCode();
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public static interface TreeItemClickListener {
        void onTreeItemClick(TreeNodeInfo<TutorialSection> treeNodeInfo);
    }

    /**
     * Optional; clicks are ignored while it is null.
     */
    private TreeItemClickListener clickListener;

    public void setClickListener(TreeItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void handleItemClick(TreeNodeInfo<TutorialSection> lessonTreeNodeInfo) {
        if(clickListener != null) {
            clickListener.onTreeItemClick(lessonTreeNodeInfo);
        }
    }
}
