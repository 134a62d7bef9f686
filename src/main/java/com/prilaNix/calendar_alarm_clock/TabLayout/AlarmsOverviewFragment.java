/*
 * Shows calendar events and their reminders in an expandable list and keeps the list in step with
 * refresh broadcasts. On view creation it registers a receiver for the UPDATE_LIST action, sets
 * the empty and inactive messages, and fills the list from the events cached by TinyDB. Each
 * broadcast then dims the list, reloads it, notifies the adapter, or replaces or extends
 * allEventsField, which setViewText pushes into a single CustomExpandableListAdapter. Scrolling to
 * the end asks MainActivity for the next page after the last loaded reminder, and onResume
 * requests a fresh load when the feature is active.
 */
package com.prilaNix.calendar_alarm_clock.TabLayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.EditDialog;
import com.prilaNix.calendar_alarm_clock.Expandable.CustomExpandableListAdapter;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;
import com.prilaNix.calendar_alarm_clock.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

public class AlarmsOverviewFragment extends Fragment {

    /**
     * Read in onResume: when it is true and the feature is active, a refresh is requested. It is
     * set back to true after each resume and by refreshListVisibility, so a false value lasts only
     * until the next of those.
     */
    public static boolean refreshAtNextResume = true;
    /**
     * Set in onResume and read by getInstance and getScroll; it stays null until the first resume.
     */
    private static AlarmsOverviewFragment instance;
    /**
     * Row count at which the last-item log last fired. It is reset to 0 when a broadcast replaces
     * the list rather than extending it, so the log can fire again for the new list.
     */
    private int preLast;
    /**
     * Events backing the adapter, in list order; the scroll listener takes the start of the next
     * page from its last entry.
     */
    private ArrayList<CalendarEvent> allEventsField;
    private CustomExpandableListAdapter expandableListAdapter;
    private AlarmUpdateReceiver receiver;
    private SharedPreferences sp;
    private int tries = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FloatingActionButton fab = view.findViewById(R.id.floatingActionButtonPager);

        fab.setOnClickListener(view1 -> {
            Intent intent;
            // An ACTION_INSERT intent on the calendar events URI opens the app that handles new
            // calendar events, with the add_event extra carried along.
            intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra("add_event", true);
            requireActivity().startActivity(intent);
        });



        sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean fullscreen = sp.getBoolean("fullscreen", false);

        // The button is shown only when the fullscreen preference is on.
        fab.setVisibility(fullscreen ? View.VISIBLE : View.GONE);


        final ExpandableListView lv = view.findViewById(R.id.expandableListView);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last visible position counts flat rows
                // (groups plus expanded reminder rows), so it is compared with the row count. For
                // example, with 10 rows and no header or footer, a last visible position of 9
                // gives 9 >= 9, so the next page is requested.
                if (scrollState == SCROLL_STATE_IDLE &&
                        (lv.getLastVisiblePosition() - lv.getHeaderViewsCount() -
                                lv.getFooterViewsCount()) >= (lv.getCount() - lv.getHeaderViewsCount() -
                                lv.getFooterViewsCount() - 1)) {   //end reached

                    // The next page starts 1 ms after the last loaded reminder begins, so it
                    // begins past that reminder. For example, a last reminder at 5000 ms gives a
                    // start of 5001. With no list loaded yet, 0 is sent.
                    long start = (allEventsField != null ? allEventsField.get(allEventsField.size() - 1).getReminderBeginMillis() + 1 : 0);

                    MainActivity.instance().sendRefreshBroadcast(true, false, start);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Make your calculation stuff here. You have all your
                // needed info from the parameters of this function.

                // Sample calculation to determine if the last
                // item is fully visible.
                final int lastItem = firstVisibleItem + visibleItemCount;

                if(lastItem == totalItemCount)
                {
                    if(preLast!=lastItem)
                    { //to avoid multiple calls for last item

                        Log.d("Last", "Last");
                        preLast = lastItem;

                    }
                }
            }
        });


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.calendar.UPDATE_LIST");
        receiver = new AlarmUpdateReceiver();

        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver. A failed
            // registration is recorded to Crashlytics and the view still loads.
            ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The first visibility pass sees no adapter yet; setViewText(null, false) then loads the
        // cached events and runs the pass again.
        refreshListVisibility(getContext());
        setViewText(null, false);

    }


    /**
     * Takes a new event list from a broadcast, or null to load the list cached under "events" by
     * TinyDB. The parameter shadows the field, so unqualified uses below test what the caller
     * passed, while this.allEventsField is what the adapter shows.
     */
    private void setViewText(ArrayList<CalendarEvent> allEventsField, boolean sended) {
        this.allEventsField = allEventsField;

        if (allEventsField == null) {


            AppPreferences prefs = new AppPreferences(getContext());

            boolean active = prefs.getBoolean("is_active", false);

            // When the feature is off nothing is loaded: the refresh indicator is stopped and the
            // field stays null, while the list keeps its current adapter.
            if (!active) {
                MainActivity main = MainActivity.instance();
                if (main != null)
                    main.turnOffRefreshing();


                return;
            }

            List<Object> eventsW = null;

            TinyDB tinydb = new TinyDB(getContext());


            // A read failure leaves eventsW null, so the field stays null and the list is left
            // untouched.
            try {
                eventsW = tinydb.getListObject("events", CalendarEvent.class);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (eventsW != null) {
                this.allEventsField = new ArrayList<>();
                for (Object event : eventsW) {
                    this.allEventsField.add((CalendarEvent) event);
                }
            }


        }


        if (this.allEventsField != null) {
            final ExpandableListView list = getView().findViewById(R.id.expandableListView);


            // The adapter and its listeners are created only once; later calls hand the new list
            // to the same adapter.
            if (list.getAdapter() == null) {

                CustomExpandableListAdapter adapter = new CustomExpandableListAdapter(getContext(), this.allEventsField, sended, list);
                expandableListAdapter = adapter;
                list.setAdapter(adapter);


                list.setOnGroupClickListener((expandableListView, view, groupPosition, id) -> {
                    // Returning true consumes the click, so an event with no reminder rows does
                    // not expand.
                    if (expandableListAdapter.getChildrenCount(groupPosition) == 0)
                        return true;
                    else
                        return false;
                });


                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                        try {
                            view.setHapticFeedbackEnabled(true);
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                            // The flat list position counts the expanded reminder rows too, so it
                            // is turned into the position of its event (group). Any failure is
                            // recorded, and the long click is still consumed.
                            CalendarEvent event = AlarmsOverviewFragment.this.allEventsField.get(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(position)));


                            Intent intent = new Intent(requireContext(), EditDialog.class);
                            intent.putExtra("event", new Gson().toJson(event));
                            requireContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        return true;
                    }
                });

            }
            else
            {

                expandableListAdapter.setEventList(this.allEventsField);
                expandableListAdapter.notifyDataSetChanged();

            }


            // This tests the parameter, not the field. A list loaded from the cache with sended
            // false therefore leaves the list dimmed and disabled if a broadcast had set it so,
            // and a later notify or data broadcast re-enables it.
            if (allEventsField != null || sended) {

                list.setAlpha((float) 1.0);
                list.setEnabled(true);


                MainActivity main = MainActivity.instance();
                if (main != null)
                    main.turnOffRefreshing();
            }
        }

        refreshListVisibility(getContext());

        MainActivity main = MainActivity.instance();
        // Like the check above, this uses the parameter, so loading from the cache does not stop
        // the refresh indicator here.
        if (main != null && allEventsField != null)
            main.turnOffRefreshing();

    }



    @Override
    public void onResume() {

        super.onResume();
        instance = this;


        // The refresh runs only when the feature is active and the flag was not cleared since the
        // last resume or visibility pass.
        if (new AppPreferences(getContext()).getBoolean("is_active", false) && refreshAtNextResume) {
            MainActivity main = MainActivity.instance();
            if (main != null)
                main.sendRefreshBroadcast(false, false, 0);
        }
        refreshAtNextResume = true;
    }


    /**
     * Returns the field itself, which is null before the first load or when loading failed.
     */
    public List<CalendarEvent> getEventList() {
        return allEventsField;
    }

    public static AlarmsOverviewFragment getInstance() {
        return instance;
    }


    /**
     * Shows exactly one of three states: the list when the feature is active and has rows, the
     * no-entry text when it is active with no rows, or the inactive text when it is off. It also
     * restores refreshAtNextResume to true.
     */
    private void refreshListVisibility(Context context) {


        refreshAtNextResume = true;
        AppPreferences prefs = new AppPreferences(context);
        boolean active = prefs.getBoolean("is_active", false);
        ExpandableListView list = getView().findViewById(R.id.expandableListView);
        TextView inactiveText = getView().findViewById(R.id.cal_active_ex);
        TextView noEntryText = getView().findViewById(R.id.no_entry_ex);

        int adapterCount = 0;
        try {
            // The adapter seen through the list counts visible rows, so zero means nothing is
            // loaded or the list is empty.
            adapterCount = list.getAdapter() != null ? list.getAdapter().getCount() : 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        list.setVisibility(active && adapterCount > 0 ? View.VISIBLE : View.INVISIBLE);
        inactiveText.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
        noEntryText.setVisibility(active && adapterCount == 0 ? View.VISIBLE : View.INVISIBLE);

        if(noEntryText.getVisibility() == View.VISIBLE) {


            try {
                // days_span holds a value from days_array_val, and its index picks the label at
                // the same index in days_array, so both arrays must stay in the same order. For
                // example, if "91" is the third value, the third label is shown. A value missing
                // from the first array gives index -1, the lookup throws, and the text keeps its
                // earlier value.
                String defval = sp.getString("days_span", "91");

                String[] arrspan = context.getResources().getStringArray(R.array.days_array_val);
                int idval = Arrays.asList(arrspan).indexOf(defval);

                arrspan = context.getResources().getStringArray(R.array.days_array);

                defval = arrspan[idval];

                String text = context.getString(R.string.alarms_overview__no_events) + defval + this.getString(R.string.alarms_overview_no_events2);
                noEntryText.setText(text);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns the current vertical scroll position of the alarm list.
     */
    public static int getScroll() {
        // This needs instance to have been set by onResume and its activity to still be attached.
        ExpandableListView list = instance.getActivity().findViewById(R.id.expandableListView);

        return list.getScrollY();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Pairs with the registration in onViewCreated; if that registration failed, this
            // throws and the error is recorded.
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Handles UPDATE_LIST broadcasts. The extras are checked in a fixed order and only the first
     * match acts, so an intent with list_a set is never treated as a data update.
     */
    private class AlarmUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("list_a", false)) {
                ExpandableListView listView =
                        getView().findViewById(R.id.expandableListView);

                listView.setEnabled(false);
                // Half transparency with input disabled marks the list as busy until a later
                // broadcast restores it.
                listView.setAlpha((float) 0.5);

            } else if (!intent.getBooleanExtra("switch", true)) {
                // A switch extra of false only updates which of the list and message views is
                // shown.
                refreshListVisibility(context);

            } else if (intent.getBooleanExtra("view", false)) {
                ExpandableListView listView =
                        getView().findViewById(R.id.expandableListView);
                listView.setEnabled(false);
                listView.setAlpha((float) 0.5);

                // Reloads from the TinyDB cache. Because setViewText gets a null list, it leaves
                // the dimmed state for a later notify or data broadcast to clear.
                setViewText(null, false);
            } else if (intent.getBooleanExtra("notify", false)) {
                if (expandableListAdapter != null)
                    expandableListAdapter.notifyDataSetChanged();

                ExpandableListView listView =
                        getView().findViewById(R.id.expandableListView);
                listView.setEnabled(true);
                listView.setAlpha((float) 1.0);

                MainActivity main = MainActivity.instance();
                if (main != null)
                    main.turnOffRefreshing();


            } else {

                ArrayList<CalendarEvent> list = null;

                try {
                    // A missing or unreadable ce_list leaves list null, which makes setViewText
                    // fall back to the cache.
                    list = (ArrayList<CalendarEvent>) intent.getSerializableExtra("ce_list");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                boolean sended = intent.getBooleanExtra("sended", false);

                boolean animate = intent.getBooleanExtra("animate", false);

                boolean append = intent.getBooleanExtra("append", false);

                // For an appended page, the current events go in front of the new ones, so the
                // adapter gets the whole list in order; for example, 20 loaded plus 10 new gives
                // 30. Any other case, including append with nothing loaded, starts over and resets
                // preLast.
                if (append && allEventsField != null && list != null)
                    list.addAll(0, allEventsField);
                else
                    preLast = 0;

                setViewText(list, sended);
            }
        }
    }


}
