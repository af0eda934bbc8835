/*
 * Shows a list of strings as one line of text in an edit field. onCreate takes the list under
 * EXTRA_LIST from the saved state when there is one, and otherwise from the fragment arguments.
 * onCreateView then binds the field and fills it from that list.
 */
package name.mivitec.android.cppdroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.StringUtils;

public class StringListEditTextFragment extends Fragment {

    private List<String> values;
    private EditText editText;

    private StringUtils formatter = new StringUtils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            values = (List<String>) savedInstanceState.getSerializable("EXTRA_LIST");
        } else {
            values = (List<String>) getArguments().getSerializable("EXTRA_LIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_edittext_fragment, container, false);
        bindViews(view);

        populateText();

        return view;
    }

    private void bindViews(View view) {
        editText = (EditText) view.findViewById(R.id.ListEditTextFragment_value);
    }

    /**
     * A null list leaves the field as the layout has it. Otherwise the items are passed to
     * joinStrings with a single space as separator.
     */
    private void populateText() {
        if (values != null) {
            editText.setText(formatter.joinStrings(values, " "));
        }
    }
}
