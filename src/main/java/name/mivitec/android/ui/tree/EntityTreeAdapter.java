/*
 * Adapter that draws each tree row for an Entity. It inflates the row layout and picks the first
 * node builder that accepts the entity, then builds that entity's label. When an IconProvider is
 * set it also sets the row icon. Each highlight range is coloured through the Highlighter and
 * Theme as a foreground colour span. Item clicks go to the optional ClickListener.
 */
package name.mivitec.android.ui.tree;

import android.app.Activity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import name.mivitec.android.ui.R;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.Highlighter;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.index.Entity;

import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class EntityTreeAdapter extends pl.polidea.treeview.AbstractTreeViewAdapter<Entity> {
    public static interface ClickListener {
        void onNodeClicked(TreeNodeInfo<Entity> nodeInfo);
    }

    /**
     * Field initializers run after the superclass constructor, so getActivity is called only once
     * super(...) has received the activity.
     */
    private LayoutInflater inflater = getActivity().getLayoutInflater();
    private Highlighter highlighter;
    private Theme theme;
    private ClickListener clickListener;
    private IconProvider iconProvider;

    private TreeBuildConfiguration configuration;

    /**
     * Static, so all adapters share the array last assigned by a constructor. Order matters: the
     * type-specific builders come first and DefaultNodeBuilder, which accepts every entity, comes
     * last, so findNodeBuilder always finds a builder.
     */
    private static TreeNodeBuilder[] nodeBuilders;

    public void setHighlighter(Highlighter highlighter) {
        this.highlighter = highlighter;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public EntityTreeAdapter(Activity activity, TreeStateManager<Entity> manager, int numberOfLevels) {
        super(activity, manager, numberOfLevels);

        nodeBuilders = new TreeNodeBuilder[]{
                new EnumConstNodeBuilder(),
                new VariableNodeBuilder(),
                new MethodNodeBuilder(),
                new ContainerNodeBuilder(),
                new DefaultNodeBuilder()
        };
    }

    public View getNewChildView(TreeNodeInfo<Entity> info) {
        View view = inflater.inflate(R.layout.tree_item, null);
        return updateView(view, info);
    }

    /**
     * configuration and theme, and also highlighter whenever a label has highlights, must be set
     * before rows are drawn.
     */
    public View updateView(View view, TreeNodeInfo<Entity> info) {
        ImageView img = (ImageView) view.findViewById(R.id.tree_item_image);
        TextView title = (TextView) view.findViewById(R.id.tree_item_title);

        // The tree id of each node is the Entity itself.
        TreeNodeBuilder builder = findNodeBuilder(info.getId());
        NodeLabel label = builder.buildNode(info.getId(), configuration);

        if (iconProvider != null) {
            img.setImageResource(iconProvider.getIcon(info.getId()));
        }

        Editable text = new SpannableStringBuilder(label.getLabel());
        text.clearSpans();

        if (label.getHighlights() != null) {
            for (HighlightToken token: label.getHighlights()) {
                ForegroundColorSpan span = new ForegroundColorSpan(highlighter.getColor(token, theme, null));
                // The end is clamped to the start, since setSpan rejects an end before the start;
                // a token from 5 to 3 becomes an empty span at 5.
                text.setSpan(span, token.getStart(), Math.max(token.getStart(), token.getEnd()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        title.setTextColor(theme.getTextColor());
        title.setText(text);

        return view;
    }

    private TreeNodeBuilder findNodeBuilder(Entity entity) {
        for (TreeNodeBuilder builder: nodeBuilders) {
            if (builder.accepts(entity)) return builder;
        }
        return null;
    }

    /**
     * The row id is the entity's hash code, so entities with equal hash codes share an id.
     */
    public long getItemId(int position) {
        return getTreeId(position).hashCode();
    }

    public void setConfiguration(TreeBuildConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Clicks are ignored while no ClickListener is set.
     */
    @Override
    protected void handleItemClick(TreeNodeInfo<Entity> node) {
        if (clickListener != null) {
            clickListener.onNodeClicked(node);
        }
    }

    /**
     * Returns a drawable resource id that updateView passes to setImageResource.
     */
    public static interface IconProvider {
        int getIcon(Entity entity);
    }


    public void setIconProvider(IconProvider provider) {
        this.iconProvider = provider;
    }
}
