/*
 * Shows a list of reminder offsets in minutes, one inflated row per entry with its text and a
 * delete button, and uses the caller's list as its backing data. Deletion is handed to a
 * ListListener when one is set; otherwise the row is removed from that list directly. Every
 * notifyDataSetChanged reports the new size to the listener. The default reminder from preferences
 * is highlighted and cannot be deleted.
 */
package com.prilaNix.calendar_alarm_clock;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilaNix.calendar_alarm_clock.Processing.Tools;

import java.util.List;

import net.grandcentrix.tray.AppPreferences;

/*
Custom Adapter for the reminder list ( view)
It inflates the Layout for the list items and handles the delete button clicks
 */
public class EditDialogReminderAdapter extends ArrayAdapter<Integer> {

    private ListListener listener;
    private final Context context;
    private final List<Integer> values;
    private AppPreferences appPreferences;

    public interface ListListener {
        void onListSizeChange(int size);
        void onRemoveItem(View v, List<Integer> values, int index);
    }

    // Constructor
    public EditDialogReminderAdapter(Context context, List<Integer> values) {
        // getView below inflates its own row layout, so the base adapter's resource is not used
        // for rows.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        appPreferences = new AppPreferences(context);
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.edit_dialog_reminder_row, parent, false);

        TextView txt = rowView.findViewById(R.id.reminder_row_txt);
        int rem = values.get(position);
        txt.setText(Tools.getReminderTxtFromMinutesNoWeeks(rem, context));

        ImageButton button = rowView.findViewById(R.id.delete_reminder_row);


        // The first entry of the default reminder can't be deleted and is highlighted
        int def = appPreferences.getInt("def_rem", -1);
        // Only the first of a run of equal default entries is pinned, because the check looks only
        // at the entry right before. With default 10 and list [10, 10, 30], position 0 is
        // highlighted with no delete button, while position 1 sees a 10 before it and stays
        // deletable.
        if (rem == def && !(position > 0 && values.get(position - 1) == def)) {
            button.setVisibility(View.GONE);
            txt.setTextColor(context.getResources().getColor(R.color.colorAccentBright));
            txt.setTypeface(null, Typeface.BOLD);
        }
        else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemoveItem(rowView, values, position);
                    } else {
                        // Without a listener the removal happens here on the caller's list, so it
                        // shrinks too, and notifyDataSetChanged redraws the rows.
                        values.remove(position);
                        EditDialogReminderAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
        return rowView;
    }

    // Remember to notify the listener
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listener != null)
            listener.onListSizeChange(values.size());
    }

    //Setters for the Listener
    public void setListener(ListListener listListener) {
        listener = listListener;
    }

    public List<Integer> getList() {
        return values;
    }

}
