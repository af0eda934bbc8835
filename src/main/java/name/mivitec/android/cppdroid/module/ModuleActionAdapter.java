/*
 * Adapter that shows ModuleAction values as rows of the module_action layout, each with an icon
 * and a title. The closed view hides the title, leaving only the icon, while the drop-down list
 * shows both; both paths share bindView, which reuses convertView and the view holder cached in
 * its tag.
 */
package name.mivitec.android.cppdroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Map;

import name.mivitec.android.cppdroid.R;

public class ModuleActionAdapter extends ArrayAdapter<ModuleAction> {
    private LayoutInflater inflater;
    private Map<ModuleAction, Integer> iconIds, titleIds;

    public ModuleActionAdapter(Context context, ModuleAction[] actions, Map<ModuleAction, Integer> iconIds, Map<ModuleAction, Integer> titleIds) {
        // Resource and text-view ids of 0 are passed because bindView inflates and fills its own
        // rows instead of using ArrayAdapter's default view.
        super(context, 0, 0, actions);
        this.iconIds = iconIds;
        this.titleIds = titleIds;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, View.GONE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, View.VISIBLE);
    }

	private View bindView(int position, View convertView, ViewGroup parent, int labelVisibility){
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.module_action, null);
            ModuleActionViewHolder holder = new ModuleActionViewHolder(convertView);
            convertView.setTag(holder);
        }

        final ModuleAction action = getItem(position);
        final ModuleActionViewHolder holder = (ModuleActionViewHolder)convertView.getTag();
        // Each shown action needs an entry in both maps, because the looked-up Integer is unboxed
        // to an int resource id.
        holder.getImageView().setImageResource(iconIds.get(action));
        holder.getTitleView().setText(titleIds.get(action));
        holder.getTitleView().setVisibility(labelVisibility);

        return convertView;
	}
}
