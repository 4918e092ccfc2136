/*
 * Supplies the rows for a list of auto-transfer choices. Each row is inflated from the
 * autotransfer_selection layout and pairs the label in values with the icon resource in icons at
 * the same position.
 */
package com.elsavo.photosync.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavo.photosync.R;

public class AutoTransferArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * values and icons are parallel arrays indexed by list position. icons must be at least as
     * long as values, or getView throws for the later rows.
     */
    private final String[] values;
    private final int[] icons;

    public AutoTransferArrayAdapter(Context context, String[] values, int[] icons) {
        super(context, R.layout.autotransfer_selection, values);
        this.context = context;
        this.values = values;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used. Passing false for
        // attachToRoot leaves attaching the row to the list.
        View rowView = inflater.inflate(R.layout.autotransfer_selection, parent, false);
        TextView textView = rowView.findViewById(R.id.textDialog);
        ImageView imageView = rowView.findViewById(R.id.selection_icon);

        imageView.setImageResource(icons[position]);
        textView.setText(values[position]);

        return rowView;
    }
}
