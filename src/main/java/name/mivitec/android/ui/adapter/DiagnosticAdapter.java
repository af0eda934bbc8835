package name.mivitec.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import name.mivitec.android.ui.R;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.diag.Diagnostic;

public class DiagnosticAdapter extends ArrayAdapter<Diagnostic> {

    public interface FixSelectedListener {
        void onFixSelected(Diagnostic diagnostic, int index);
    }

	/**
	 * position is rewritten on every bind, so the fix button's handlers, which find this holder
	 * through the row tag, read the item a recycled row currently shows.
	 */
	public static class DiagnosticViewHolder {
		View itemView;
		int position;
		ImageView severityIcon;
		TextView fileText;
		TextView lineText;
		TextView columnText;
		TextView messageText;
        Button fixButton;
	
		public DiagnosticViewHolder(View row) {
			this.itemView = row;
			severityIcon = (ImageView)row.findViewById(R.id.Diagnostic_severity);
			fileText = (TextView)row.findViewById(R.id.Diagnostic_file);
			lineText = (TextView)row.findViewById(R.id.Diagnostic_line);
			columnText = (TextView)row.findViewById(R.id.Diagnostic_column);
			messageText = (TextView)row.findViewById(R.id.Diagnostic_message);
            fixButton = (Button)row.findViewById(R.id.Diagnostic_fixButton);
		}				
	}
	
	private LayoutInflater inflater;	
    /**
     * Both arrays are indexed by the diagnostic's severity and have five entries; index 0 carries
     * no icon or color. Example: severity 2 selects ic_warning_white_18dp tinted rgb(255, 150, 0).
     */
    private int[] severityIcons = new int[] {0, R.drawable.ic_info_white_18dp, R.drawable.ic_warning_white_18dp, R.drawable.ic_error_white_18dp, R.drawable.ic_new_releases_white_18dp};
    private int[] severityColors = new int[] {0, Color.rgb(0x66, 0xCC, 0xFF), Color.rgb(255, 150, 0), Color.rgb(205, 84, 78), Color.rgb(205, 30, 30)};

    private FixSelectedListener listener;

    public void setListener(FixSelectedListener listener) {
        this.listener = listener;
    }

    private Theme theme;

    public void setTheme(Theme theme) {
        this.theme = theme;

    }

	public DiagnosticAdapter(Context context, List<Diagnostic> objects) {
		super(context, 0, objects);
		
		inflater = LayoutInflater.from(context);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        if (convertView == null) {
        	row = inflater.inflate(R.layout.diagnostic_item, null);
        	DiagnosticViewHolder holder = new DiagnosticViewHolder(row);

            holder.fixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFixClicked(view);
                }
            });

            ((Activity)getContext()).registerForContextMenu(holder.fixButton);

            // This is set after registering, because registerForContextMenu installs the Activity
            // as the button's menu listener and this call replaces it with the adapter's own.
            holder.fixButton.setOnCreateContextMenuListener(contextMenuListener);

	        row.setTag(holder);	        
        }
        else
        {
        	row = convertView;
        }
        
        Diagnostic item = getItem(position);
        DiagnosticViewHolder holder = (DiagnosticViewHolder)row.getTag();        
        holder.position = position;

        // A severity below 0 or above 4 throws on the first array access, and the icon is cleared
        // instead.
        try {
           holder.severityIcon.setImageResource(severityIcons[item.getSeverity()]);
           holder.severityIcon.setColorFilter(severityColors[item.getSeverity()]);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            holder.severityIcon.setImageBitmap(null);
        }

        holder.fileText.setText(item.getLocation().getFile());
        holder.lineText.setText(String.valueOf(item.getLocation().getLine()));
        holder.columnText.setText(String.valueOf(item.getLocation().getColumn()));
        holder.messageText.setText(item.getSpelling());

        // The button is shown only when the diagnostic has at least one fix, so a tap never
        // reaches showFixes with a null or empty fix array.
        holder.fixButton.setVisibility(item.getFixes() != null && item.getFixes().length > 0 ? Button.VISIBLE : Button.GONE);

        // theme is read without a null check, so setTheme must be called before the list draws its
        // first row.
        holder.fileText.setTextColor(theme.getTokenKindColor(HighlightTokenKind.PREPROCESSOR));
        holder.lineText.setTextColor(theme.getTokenKindColor(HighlightTokenKind.NUMBER));
        holder.columnText.setTextColor(theme.getTokenKindColor(HighlightTokenKind.NUMBER));
        holder.messageText.setTextColor(theme.getTextColor());
        
        return row;
	}

    private void onFixClicked(View buttonView) {
        // The row's holder is found two parents above the button, so the button must stay nested
        // that deep in diagnostic_item.
        DiagnosticViewHolder holder = (DiagnosticViewHolder)((View)buttonView.getParent().getParent()).getTag();
        // The count check skips a tap whose stored position is past the end after the list shrank.
        if(getCount() > holder.position) {
            Diagnostic diagnostic = getItem(holder.position);
            showFixes(buttonView, diagnostic);
        }
    }

    /**
     * The diagnostic of the row whose menu is built, set by the context menu builder from the
     * button's row (showFixes sets it too).
     */
    private Diagnostic pendingDiagnostic;

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.clear();
            // the row's own diagnostic, also when the menu opens by a long press
            pendingDiagnostic = getItem(((DiagnosticViewHolder) ((View) view.getParent().getParent()).getTag()).position);

            // Each item carries the diagnostic and its own fix index in an Intent, so the click
            // listener needs no other state; three fixes give items with FIX_INDEX 0, 1 and 2.
            if (pendingDiagnostic != null && pendingDiagnostic.getFixes() != null)
            {
                for (int i = 0; i < pendingDiagnostic.getFixes().length; i++)
                {
                    MenuItem fixMenuItem = contextMenu.add(pendingDiagnostic.getFixes()[i].getMessage());
                    Intent fixIntent = new Intent();
                    fixIntent.putExtra("DIAGNOSTIC", pendingDiagnostic);
                    fixIntent.putExtra("FIX_INDEX", i);
                    fixMenuItem.setIntent(fixIntent);

                    fixMenuItem.setOnMenuItemClickListener(fixMenuClickListener);
                }
            }
        }
    };

    private MenuItem.OnMenuItemClickListener fixMenuClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A missing FIX_INDEX reads as 0.
            Diagnostic diagnostic = (Diagnostic) menuItem.getIntent().getSerializableExtra("DIAGNOSTIC");
            int fixIndex = menuItem.getIntent().getIntExtra("FIX_INDEX", 0);
            applyFix(diagnostic, fixIndex);

            // If the menu is dismissed with no selection, this stays set until the next menu.
            pendingDiagnostic = null;

            return true;
        }
    };

    private void showFixes(View buttonView, Diagnostic diagnostic) {
        // One fix is applied at once without a menu; two or more open the button's context menu,
        // which contextMenuListener builds.
        if(diagnostic.getFixes().length == 1) {
            applyFix(diagnostic, 0);
        }
        else {
            pendingDiagnostic = diagnostic;
            buttonView.showContextMenu();
        }
    }

    private void applyFix(Diagnostic diagnostic, int index) {
        // With no listener set, a chosen fix is dropped.
        if(listener != null) listener.onFixSelected(diagnostic, index);
    }

}
