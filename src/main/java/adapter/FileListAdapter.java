/*
 * Shows files as plain text rows, one per TextPair's first string, and paints the row whose
 * position equals selectedIndex in the selection colour while every other row stays transparent.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melveren.jrttouchtest.R;

import bitstream.TextPair;

import java.util.ArrayList;

/**
 * A row per file name (TextPair.first); the row at selectedIndex is highlighted, -1 for none.
 */
public final class FileListAdapter extends ArrayAdapter<TextPair> {

    /**
     * -1 matches no position, so no row is highlighted; a new value shows only once rows are drawn
     * again.
     */
    public int selectedIndex = -1;

    public FileListAdapter(Context context, ArrayList<TextPair> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).first);
        // The background is set on every call because convertView may be a recycled row that was
        // highlighted before.
        view.setBackgroundColor(position == selectedIndex ? getContext().getColor(R.color.file_selected_color) : Color.TRANSPARENT);
        return view;
    }
}
