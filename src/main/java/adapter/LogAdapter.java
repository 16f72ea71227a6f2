package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melveren.jrttouchtest.R;

import bitstream.TaggedString;

import java.util.ArrayList;

/**
 * A row per log line; a line whose flag is true is an error and shows in the error colour.
 */
public final class LogAdapter extends ArrayAdapter<TaggedString> {

    public LogAdapter(Context context, ArrayList<TaggedString> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        TaggedString item = getItem(position);
        view.setText(item.text);
        view.setTextColor(item.flag ? getContext().getColor(R.color.log_error_color) : Color.BLACK);
        return view;
    }
}
