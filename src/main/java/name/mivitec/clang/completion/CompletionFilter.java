/*
 * Android Filter that narrows a fixed list of code completion items by substring and loads the
 * result into an ArrayAdapter. filterItems runs the matching synchronously and only returns the
 * list, while Filter's standard filter call runs performFiltering off the UI thread and then
 * publishResults, which clears and refills the adapter.
 */
package name.mivitec.clang.completion;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.ui.adapter.CodeCompleteItem;

public class CompletionFilter extends Filter {

    private ArrayAdapter<CodeCompleteItem> adapter;
    private List<CodeCompleteItem> items;
    private boolean filtering = false;

    public CompletionFilter(List<CodeCompleteItem> items, ArrayAdapter<CodeCompleteItem> adapter) {
        this.items = items;
        this.adapter = adapter;
    }

    /**
     * Calls performFiltering directly on the caller's thread, bypassing publishResults, so the
     * adapter is left untouched.
     */
    public List<CodeCompleteItem> filterItems(CharSequence constraint) {
        return (List<CodeCompleteItem>) this.performFiltering(constraint).values;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // The constraint must be non-null, since toString is called on it unconditionally.
        String word = constraint.toString();
        FilterResults results = new FilterResults();

        List<CodeCompleteItem> newItems;

        if (word.length() > 0) {
            newItems = new ArrayList<CodeCompleteItem>();
            for (CodeCompleteItem item : items) {
                // Matching is case-sensitive and ignores everything from the first '(' onward, so
                // argument lists never match: "max" matches "max(int a, int b)" but "int" does
                // not.
                if (titleWithoutArgs(item).contains(word)) {
                    newItems.add(item);
                }
            }
        } else {
            // An empty constraint returns a copy holding every item, so callers can change the
            // result without touching items.
            newItems = new ArrayList<CodeCompleteItem>(this.items);
        }
        results.values = newItems;
        results.count = newItems.size();
        return results;
    }

    private String titleWithoutArgs(CodeCompleteItem item) {
        // "foo(int)" becomes "foo"; a title with no '(' is used whole.
        int pos = item.getTitleText().indexOf('(');
        if (pos >= 0) {
            return item.getTitleText().substring(0, pos);
        } else {
            return item.getTitleText();
        }
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        this.items = new ArrayList<CodeCompleteItem>(this.items);

        // The adapter's contents are replaced as a whole, in the order performFiltering produced,
        // before views are refreshed.
        adapter.clear();
        for (CodeCompleteItem item : (List<CodeCompleteItem>) results.values) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }


}
