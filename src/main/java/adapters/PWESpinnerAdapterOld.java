/*
 * Spinner adapter that builds its views in code from a list of strings, with item 0 replaced by a
 * hint when the spinner is closed. Every call creates new views, and the given convertView is not
 * reused.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PWESpinnerAdapterOld extends BaseAdapter implements SpinnerAdapter {


    private ArrayList<String> list;
    private final Context activity;
    private String hint;

    public PWESpinnerAdapterOld(Context activity, ArrayList<String> list, String hint) {
        this.list = list;
        this.activity = activity;
        this.hint = hint;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Each dropdown row is a centred TextView inside a padded LinearLayout with a fixed
        // background colour; position 0 is listed with its own text here.
        LinearLayout layout = new LinearLayout(activity);

        layout.setPadding(10, 10, 10, 10);

        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(activity);

        layout.setBackgroundColor(Color.parseColor("#ffffff"));
        tv.setPadding(5, 5, 5, 5);
        tv.setTextSize(16);
        // setWidth takes pixels, so the 220 and 200 widths do not scale with screen density, while
        // setTextSize uses scaled units.
        tv.setWidth(220);
        tv.setText(list.get(position));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#808080"));
        layout.addView(tv);
        return layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(8, 5, 8, 5);
        tv.setTextSize(14);
        tv.setWidth(200);

        // When position 0 is the selection, the closed spinner shows the hint instead of list item
        // 0, so item 0's own text never appears there.
        if (position == 0) {
            tv.setHint(hint);
        } else {
            tv.setText(list.get(position));

        }
        tv.setHintTextColor(Color.parseColor("#808080"));
        tv.setTextColor(Color.parseColor("#808080"));
        return tv;

    }

}
