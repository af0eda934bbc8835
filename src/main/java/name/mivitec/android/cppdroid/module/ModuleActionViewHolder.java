/*
 * Caches the image and title views of one module_action row, found once in the constructor, so
 * ModuleActionAdapter can rebind recycled rows without searching the view tree again.
 */
package name.mivitec.android.cppdroid.module;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import name.mivitec.android.cppdroid.R;

public class ModuleActionViewHolder {
    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    private ImageView imageView;
    private TextView titleView;

    public ModuleActionViewHolder(View view) {
        imageView = (ImageView) view.findViewById(R.id.ModuleAction_image);
        titleView = (TextView) view.findViewById(R.id.ModuleAction_title);
    }
}
