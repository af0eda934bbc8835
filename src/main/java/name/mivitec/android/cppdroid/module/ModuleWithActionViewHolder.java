/*
 * Adds the action spinner, found by ModuleListItem_action, to the cached row views that
 * ModuleListAdapter uses.
 */
package name.mivitec.android.cppdroid.module;

import android.view.View;
import android.widget.Spinner;

import name.mivitec.android.cppdroid.R;

/**
 * Module with action
 */
public class ModuleWithActionViewHolder extends ModuleViewHolder {
    private Spinner actionSpinner;

    public Spinner getActionSpinner() {
        return actionSpinner;
    }

    public ModuleWithActionViewHolder(View view) {
        super(view);
        actionSpinner = (Spinner)view.findViewById(R.id.ModuleListItem_action);
    }
}
