/*
 * Adds the selection checkbox, found by ModuleListItem_selected, to the cached row views that
 * SelectableModuleAdapter uses.
 */
package name.mivitec.android.cppdroid.module;

import android.view.View;
import android.widget.CheckBox;

import name.mivitec.android.cppdroid.R;

/**
 * Module with selection checkbox
 */
public class SelectableModuleViewHolder extends ModuleViewHolder {
    private CheckBox selectedCheckBox;

    public CheckBox getSelectedCheckBox() {
        return selectedCheckBox;
    }

    public SelectableModuleViewHolder(View view) {
        super(view);
        selectedCheckBox = (CheckBox)view.findViewById(R.id.ModuleListItem_selected);
    }
}
