/*
 * Binds code completion items to list rows, each showing an icon chosen from the item's cursor
 * kind and the item's title. getView inflates a row only when no recycled view is given, wraps its
 * subviews in an ItemViewHolder stored as the row's tag, and later binds reuse that holder. Icon
 * resource ids come from the CursorKindIcons passed to the constructor, and filtering uses
 * whatever setFilter last supplied.
 */
package name.mivitec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import name.mivitec.android.ui.R;

public class CodeCompleteAdapter extends ArrayAdapter<CodeCompleteItem> {
	
	private LayoutInflater inflater;
	private CursorKindIcons iconMapper;

	/**
	 * Subviews are looked up once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	public static class ItemViewHolder {
		ImageView kindIcon;
		TextView messageText;
		ImageView referenceButton;
		
		public ItemViewHolder(View row) {
			kindIcon = (ImageView)row.findViewById(R.id.Autocomplete_image);
			messageText = (TextView)row.findViewById(R.id.Autocomplete_message);
			referenceButton = (ImageView)row.findViewById(R.id.Autocomplete_referenceButton);
		}
				
	}
	
	/**
	 * Holds the icon resource ids given by the caller; getIconResource groups cursor kind values
	 * onto these seven ids.
	 */
	public static class CursorKindIcons {
		private int declIcon;
		private int macroIcon;
		private int fieldIcon;
		private int methodIcon;
		private int typeIcon;
		private int namespaceIcon;
		private int templateIcon;

        public CursorKindIcons(int declIcon, int macroIcon, int fieldIcon, int methodIcon, int typeIcon, int namespaceIcon, int templateIcon) {
            this.declIcon = declIcon;
            this.macroIcon = macroIcon;
            this.fieldIcon = fieldIcon;
            this.methodIcon = methodIcon;
            this.typeIcon = typeIcon;
            this.namespaceIcon = namespaceIcon;
            this.templateIcon = templateIcon;
        }

        // maps a clang cursor kind value to an icon resource, 0 if none
        public int getIconResource(int cursorKind) {
            switch(cursorKind) {
                case 2:
                    return fieldIcon;
                case 3:
                    return namespaceIcon;
                case 4:
                    return methodIcon;
                case 5:
                    return macroIcon;
                case 6:
                case 9:
                case 10:
                    return typeIcon;
                case 8:
                case 21:
                case 24:
                case 25:
                case 26:
                    return declIcon;
                case 22:
                case 33:
                    return templateIcon;
                default:
                    return 0;
            }
        }
	}
	
	public CodeCompleteAdapter(Context context, List<CodeCompleteItem> objects, CursorKindIcons iconMapper) {
		// The resource id 0 is never inflated by this class, because getView is overridden and
		// inflates its own layout.
		super(context, 0, objects);		
		inflater = LayoutInflater.from(context);
		
		this.iconMapper = iconMapper;
	}		
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
        if (convertView == null)
        {        	
	    	// With a null parent, the layout_ attributes on the layout's root are not applied.
	    	row = inflater.inflate(R.layout.codecomplete_item, null);
        	ItemViewHolder holder = new ItemViewHolder(row);
        	// Only new rows get the listener; a recycled row keeps the one set when it was
        	// inflated.
        	holder.referenceButton.setOnClickListener(clickListener);
	        row.setTag(holder);	        
        }
        else
        {
            row = convertView;
        }
        
        CodeCompleteItem item = getItem(position);
        ItemViewHolder holder = (ItemViewHolder)row.getTag();        
        // Icon and title are set on every bind, recycled or not, so a reused row never keeps the
        // previous item's content.
        holder.kindIcon.setImageResource(iconMapper.getIconResource(item.getEntity().getCursorKind()));
        holder.messageText.setText(item.getTitle());
        
        return row;
	}
	
	/**
	 * getFilter returns this in place of ArrayAdapter's own filter, and returns null until
	 * setFilter is called.
	 */
	private Filter filter;
	
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
    @Override
    public Filter getFilter() {
        return filter;
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// just empty event handler when we click button that we dont want to handle as item click.
		}
	};

}
