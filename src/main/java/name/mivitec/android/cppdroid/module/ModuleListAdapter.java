/*
 * Shows each ModuleListItemWithAction as a row with its name, packed and unpacked sizes, optional
 * description and link, and a spinner of that item's available actions. Rows are recycled: a
 * ModuleWithActionViewHolder stored as the row tag caches the views and remembers which position
 * the row shows. One shared listener uses that position to write the chosen action back into the
 * item. The icon and title maps are built once and passed to every row's ModuleActionAdapter.
 */
package name.mivitec.android.cppdroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.StringUtils;

public class ModuleListAdapter extends ArrayAdapter<ModuleListItemWithAction> {
    private LayoutInflater inflater;
    private String[] sizeTitles;
    private StringUtils fileSizeFormatter = new StringUtils();

    private Map<ModuleAction, Integer> iconsByAction;
    private Map<ModuleAction, Integer> titlesByAction;

    /**
     * Finds the row by climbing three parents from the selected spinner item view, so it depends
     * on the view nesting in module_list_item_with_action. Changing that layout means changing
     * this chain as well.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ModuleAction action = (ModuleAction)parent.getAdapter().getItem(position);
            ModuleWithActionViewHolder holder = (ModuleWithActionViewHolder)((View)view.getParent().getParent().getParent()).getTag();
            ModuleListItemWithAction item = getItem(holder.getPosition());
            item.setAction(action);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    public ModuleListAdapter(Context context, List<ModuleListItemWithAction> moduleList) {
        super(context, 0, 0, moduleList);

        inflater = LayoutInflater.from(context);
        // Unit labels passed to formatSize for both size columns.
        sizeTitles = getContext().getResources().getStringArray(R.array.filesize_titles);

        // Each of the four actions gets both an icon and a title; both maps go unchanged into
        // every ModuleActionAdapter.
        iconsByAction = new HashMap<ModuleAction, Integer>();
        iconsByAction.put(ModuleAction.INSTALL, R.drawable.action_install);
        iconsByAction.put(ModuleAction.UPDATE, R.drawable.action_update);
        iconsByAction.put(ModuleAction.REMOVE, R.drawable.action_remove);
        iconsByAction.put(ModuleAction.NO_ACTION, R.drawable.action_no);

        titlesByAction = new HashMap<ModuleAction, Integer>();
        titlesByAction.put(ModuleAction.INSTALL, R.string.Module_action_install);
        titlesByAction.put(ModuleAction.UPDATE, R.string.Module_action_update);
        titlesByAction.put(ModuleAction.REMOVE, R.string.Module_action_remove);
        titlesByAction.put(ModuleAction.NO_ACTION, R.string.Module_action_no_action);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is given, so the listener is attached once per
        // row and not on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.module_list_item_with_action, null);
            ModuleWithActionViewHolder holder = new ModuleWithActionViewHolder(convertView);
            holder.getActionSpinner().setOnItemSelectedListener(itemSelectedListener);

            convertView.setTag(holder);
        }

        ModuleListItemWithAction listItem = getItem(position);

        ModuleWithActionViewHolder holder = (ModuleWithActionViewHolder)convertView.getTag();
        // Set before the spinner is rebound, so a selection event caused by setSelection below
        // writes to the item now shown, not to the one this recycled row showed before.
        holder.setPosition(position);

        holder.getTitleView().setText(listItem.getModule().getId().getDisplayString());
        holder.getPackedView().setText(fileSizeFormatter.formatSize(listItem.getModule().getPackedSize(), sizeTitles));
        holder.getUnpackedView().setText(fileSizeFormatter.formatSize(listItem.getModule().getUnpackedSize(), sizeTitles));
        holder.getDescriptionView().setText(listItem.getModule().getDescription());
        holder.getUrlView().setText(listItem.getModule().getUrl());
        // A null or empty description or link is hidden with GONE, so it takes no space in the
        // row.
        holder.getDescriptionView().setVisibility(listItem.getModule().getDescription() != null && listItem.getModule().getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        holder.getUrlView().setVisibility(listItem.getModule().getUrl() != null && listItem.getModule().getUrl().length() > 0 ? View.VISIBLE : View.GONE);

        // spinner
        ModuleActionAdapter moduleActionAdapter = new ModuleActionAdapter(getContext(), listItem.getAvailableActions(), iconsByAction, titlesByAction);
        // A new action adapter is built on every bind because each item has its own available
        // actions. The item's stored action is then looked up in this adapter to place the
        // spinner.
        holder.getActionSpinner().setAdapter(moduleActionAdapter);

        int selectedPosition = moduleActionAdapter.getPosition(listItem.getAction());
        holder.getActionSpinner().setSelection(selectedPosition);

        return convertView;
    }
}
