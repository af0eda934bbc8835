/*
 * Caches the five text views of a module row, each looked up once by id from the inflated view,
 * plus the list position the row currently shows. Adapters set that position on every bind, so
 * listeners on recycled rows can find their item.
 */
package name.mivitec.android.cppdroid.module;

import android.view.View;
import android.widget.TextView;

import name.mivitec.android.cppdroid.R;

public class ModuleViewHolder {
    private TextView titleView;

    private TextView packedView;
    private TextView unpackedView;
    private TextView descriptionView;
    private TextView urlView;

    /**
     * Not set by the constructor; it stays 0 until an adapter binds the row.
     */
    private int position;
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    public TextView getPackedView() {
        return packedView;
    }

    public TextView getUnpackedView() {
        return unpackedView;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public TextView getUrlView() {
        return urlView;
    }

    public TextView getTitleView() {
        return titleView;
    }


    public ModuleViewHolder(View view) {
        titleView = (TextView)view.findViewById(R.id.ModuleListItem_title);
        packedView = (TextView)view.findViewById(R.id.ModuleListItem_packed);
        unpackedView = (TextView)view.findViewById(R.id.ModuleListItem_unpacked);
        descriptionView = (TextView)view.findViewById(R.id.ModuleListItem_description);
        urlView = (TextView)view.findViewById(R.id.ModuleListItem_url);
    }
}
