/*
 * Lists TutorialCode entries by title, using the same row for the closed view and the drop-down
 * view. Each title is colored with the theme's background and text colors. A private holder stored
 * as the row tag caches the title view.
 */
package name.mivitec.android.cppdroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.ui.editor.Theme;

public class TutorialCodeAdapter extends ArrayAdapter<TutorialCode> {
    private LayoutInflater inflater;
    private Theme theme;

    /**
     * Must be called before any row is bound, because bindView reads theme without a check and a
     * null theme throws there.
     */
    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public TutorialCodeAdapter(Context context, List<TutorialCode> tutorialCodes) {
        super(context, 0, 0, tutorialCodes);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView);
    }

    /**
     * Shared by getView and getDropDownView, so both show the same themed row. Colors are
     * reapplied on every bind, so recycled rows pick up a changed theme.
     */
    private View bindView(int position, View convertView)
    {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tutorial_code, null);
            convertView.setTag(new TutorialCodeViewHolder(convertView));
        }

        TutorialCode tutorialCode = getItem(position);
        TutorialCodeViewHolder holder = (TutorialCodeViewHolder)convertView.getTag();

        holder.titleView.setText(tutorialCode.getTitle());
        holder.titleView.setBackgroundColor(theme.getBackgroundColor());
        holder.titleView.setTextColor(theme.getTextColor());

        return convertView;
    }

    private static class TutorialCodeViewHolder {
        private TextView titleView;
        public TutorialCodeViewHolder(View view) {
            titleView = (TextView)view.findViewById(R.id.TutorialCode_title);
        }
    }
}
