/*
 * Shows each SelectableModule as a row with its name, sizes, optional description and link, and a
 * checkbox. A SelectableModuleViewHolder kept as the row tag caches the views and the bound
 * position. One shared checkbox listener reads that position and stores the checked state back in
 * the item, so the list of SelectableModule objects holds the selection.
 */
package name.mivitec.android.cppdroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import java.util.List;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.StringUtils;

public class SelectableModuleAdapter extends ArrayAdapter<SelectableModule> {
    private LayoutInflater inflater;
    private String[] sizeTitles;
    private StringUtils fileSizeFormatter = new StringUtils();
    /**
     * Climbs two parents from the checkbox to the row view that carries the holder, which ties it
     * to the view nesting in module_list_item_with_checkbox.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SelectableModuleViewHolder holder = (SelectableModuleViewHolder)((View)buttonView.getParent().getParent()).getTag();
            SelectableModule item = getItem(holder.getPosition());
            item.setSelected(isChecked);
        }
    };

    public SelectableModuleAdapter(Context context, List<SelectableModule> moduleList) {
        super(context, 0, 0, moduleList);

        inflater = LayoutInflater.from(context);
        sizeTitles = getContext().getResources().getStringArray(R.array.filesize_titles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.module_list_item_with_checkbox, null);
            SelectableModuleViewHolder holder = new SelectableModuleViewHolder(convertView);
            holder.getSelectedCheckBox().setOnCheckedChangeListener(checkedChangeListener);

            convertView.setTag(holder);
        }

        SelectableModule listItem = getItem(position);

        SelectableModuleViewHolder holder = (SelectableModuleViewHolder)convertView.getTag();
        // Updated before setChecked below, which fires the listener. With the old position, a
        // recycled row would copy this item's state onto the item it showed before.
        holder.setPosition(position);

        holder.getTitleView().setText(listItem.getModule().getId().getDisplayString());
        holder.getPackedView().setText(fileSizeFormatter.formatSize(listItem.getModule().getPackedSize(), sizeTitles));
        holder.getUnpackedView().setText(fileSizeFormatter.formatSize(listItem.getModule().getUnpackedSize(), sizeTitles));
        holder.getDescriptionView().setText(listItem.getModule().getDescription());
        holder.getUrlView().setText(listItem.getModule().getUrl());
        holder.getDescriptionView().setVisibility(listItem.getModule().getDescription() != null && listItem.getModule().getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        holder.getUrlView().setVisibility(listItem.getModule().getUrl() != null && listItem.getModule().getUrl().length() > 0 ? View.VISIBLE : View.GONE);
        holder.getSelectedCheckBox().setChecked(listItem.getSelected());

        return convertView;
    }
}
