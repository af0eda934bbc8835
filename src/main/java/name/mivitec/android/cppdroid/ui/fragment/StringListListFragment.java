/*
 * Edits a list of strings in a multiple-choice list view. The add button and a long press on a row
 * open a text dialog, and the delete button removes the checked rows. The items list is both the
 * adapter's backing data and what is saved under EXTRA_LIST, so each change edits items in place
 * and then calls notifyDataSetChanged. A single dialog listener serves both add and edit, told
 * apart by the position handed to the dialog, where -1 means a new item.
 */
package name.mivitec.android.cppdroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.ui.dialog.TypeTextAlertDialog;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;

public class StringListListFragment extends Fragment {

    private List<String> items;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private Button addButton;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            items = (List<String>) savedInstanceState.getSerializable("EXTRA_LIST");
        } else {
            items = (List<String>) getArguments().getSerializable("EXTRA_LIST");
        }
        // If both sources lack the list, it starts empty, so the adapter and the add path never
        // see null.
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_list_fragment, container, false);
        bindViews(view);
        setupList();
        return view;
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.ListListFragment_listView);
        addButton = (Button) view.findViewById(R.id.ListListFragment_add);
        deleteButton = (Button) view.findViewById(R.id.ListListFragment_delete);
    }

    private void setupList() {
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, items);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editItem(position);
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });
    }

    private void deleteSelected() {
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        // Walks the checked positions from highest to lowest, so each removal leaves the lower
        // indices valid. For [a, b, c, d] with rows 1 and 3 checked, d goes first and then b,
        // leaving [a, c]. Entries with a false value are rows that were unchecked, and they are
        // skipped.
        for (int i = selected.size() - 1; i >= 0; --i) {
            if (selected.valueAt(i)) {
                // keyAt returns an int, so this is List.remove(int), which removes by index and
                // not by value.
                items.remove(selected.keyAt(i));
            }
        }

        // uncheck, also the rows past the shrunken list
        listView.clearChoices();

        adapter.notifyDataSetChanged();
    }

    private void editItem(int position) {
        String value = adapter.getItem(position);
        // The row's position is given to the dialog and comes back in onSubmitted, where it
        // selects replaceItem.
        new TypeTextAlertDialog().show(getActivity(), getString(R.string.ListListFragment_edit_title), getString(R.string.ListListFragment_option), value, position, dialogListener);
    }

    private String normalize(String value) {
        return value.trim();
    }

    /**
     * Removing and then inserting at the same index keeps the item in its place.
     */
    private void replaceItem(int position, String value) {
        items.remove(position);
        items.add(position, normalize(value));
        adapter.notifyDataSetChanged();
    }

    private void addItem(String value) {
        items.add(normalize(value));
        adapter.notifyDataSetChanged();
    }

    private void showAddDialog() {
        // Position -1 marks the dialog as an add, which onSubmitted checks for.
        new TypeTextAlertDialog().show(getActivity(), getString(R.string.ListListFragment_add_title), getString(R.string.ListListFragment_option), null, -1, dialogListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list must be Serializable for this cast to work. The ArrayList created in onCreate
        // is.
        outState.putSerializable("EXTRA_LIST", (Serializable) items);
    }

    private TypeTextDialogListener dialogListener = new TypeTextDialogListener() {
        @Override
        public boolean onSubmitted(int position, String text) {
            if (text.trim().length() == 0) {
                return false;
            } else {
                if (position == -1) {
                    addItem(text);
                } else {
                    replaceItem(position, text);
                }
                return true;
            }
        }
        public void onCancelled(int position) {
        }
    };
}
