/*
 * Replaces the spinner's own dropdown with a dialog built anew on each tap: a search field above a
 * list of the adapter items' text. The dialog's callbacks share two parallel lists, names and
 * positions, which filter rebuilds together on every edit. A tap maps the row back through
 * positions to the adapter index, selects it and closes the dialog.
 */
package listfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * A Spinner whose tap opens a list of its adapter's items (their text) with a search field. The
 * chosen item is selected by its position in the full adapter, as the listener expects.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            // Without an adapter there is nothing to list, so the standard spinner behaviour runs.
            return super.performClick();
        }
        // positions.get(row) is the full-adapter index of that row of names. Example: items Apple,
        // Banana and Cherry with the query "an" leave names [Banana] and positions [1], so tapping
        // row 0 selects item 1.
        final ArrayList<Integer> positions = new ArrayList<>();
        final ArrayAdapter<String> names = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        EditText search = new EditText(getContext());
        search.setHint("Search");
        ListView listView = new ListView(getContext());
        listView.setAdapter(names);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(listView);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(content).setNegativeButton("Close", null).create();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(adapter, s.toString(), names, positions);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });
        // An empty query matches every item, so the dialog opens with the full list.
        filter(adapter, "", names, positions);
        dialog.show();
        // Returning true without calling super keeps the standard dropdown from opening as well.
        return true;
    }

    private static void filter(SpinnerAdapter adapter, String query, ArrayAdapter<String> names, ArrayList<Integer> positions) {
        names.clear();
        positions.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf uses each item's toString, so items must render as their display
            // text.
            String name = String.valueOf(adapter.getItem(i));
            // Case-insensitive substring match.
            if (name.toLowerCase().contains(query.toLowerCase())) {
                names.add(name);
                positions.add(i);
            }
        }
    }
}
