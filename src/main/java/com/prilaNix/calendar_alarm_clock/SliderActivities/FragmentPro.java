/*
 * Shows a purchase slide whose two buttons relaunch MainActivity with a buy_pro or buy_sub extra
 * and then finish the hosting activity. The buttons are looked up in the host's layout, not the
 * fragment's own view. Once the view exists, values from MainActivity.prices fill the one-time
 * button label and the subscription text, and any failure there is recorded with Crashlytics and
 * shown as a toast. As an AppIntro background-color holder, it reports a default slide color and
 * applies later color changes to its scroll container.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentPro#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentPro extends Fragment implements ISlideBackgroundColorHolder {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bound in onViewCreated and null before that, which setBackgroundColor checks.
     */
    private ScrollView layoutContainer;
    private FrameLayout con1, con2;

    /**
     * Copied from the arguments in onCreate. It stays null when the fragment has no arguments.
     */
    private String mParam1;

    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public FragmentPro() {
    }

    /**
     * Passing values through setArguments lets the framework restore them when it recreates the
     * fragment through the empty constructor.
     */
    public static FragmentPro newInstance(String param1, String param2) {
        FragmentPro fragment = new FragmentPro();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the bare constructor has no arguments, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutContainer = getView().findViewById(R.id.layout_container);
        // Both buttons are searched in the activity's view tree, so the host layout must contain
        // pro_btn and sub_btn for the setText and listener calls below.
        Button pro_btn = requireActivity().findViewById(R.id.pro_btn);
        Button sub_btn = requireActivity().findViewById(R.id.sub_btn);
        TextView sub_txtView = getView().findViewById(R.id.sub_txt);

        // Labels change only when MainActivity.prices is set, otherwise they keep their layout
        // text. The one-time label is pro_buy, then the pro_once price, then a closing
        // parenthesis.
        if (MainActivity.prices!=null) {
            try {
                pro_btn.setText(getString(R.string.pro_buy)
                        + MainActivity.prices.get("pro_once") + ")");
                sub_txtView.setText(getString(R.string.pro_sub_1) + " "
                        + MainActivity.prices.get("pro_sub")
                        + " " + getString(R.string.pro_sub_2));
            } catch (Exception e) {
                // An exception while building either label is recorded and reported with a toast,
                // so the slide still shows with its buttons wired.
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this.requireActivity(),
                        getString(R.string.pro_fail_toast), Toast.LENGTH_LONG).show();
            }
        }

        con1 = getView().findViewById(R.id.con1);
        con2 = getView().findViewById(R.id.con2);

        MainActivity.instance();
        pro_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // MainActivity handles the purchase flagged by the boolean extra. Finishing the
                // slider activity removes it from the back stack.
                Intent myIntent = new Intent(getContext(), MainActivity.class);
                myIntent.putExtra("buy_pro",true);
                startActivity(myIntent);
                requireActivity().finish();
            }
        });
        sub_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), MainActivity.class);
                myIntent.putExtra("buy_sub",true);
                startActivity(myIntent);
                requireActivity().finish();
            }
        });
    }

    @Override
    public int getDefaultBackgroundColor() {
        // The color this slide reports to AppIntro as its own background for color transitions.
        return getResources().getColor(R.color.colorPrimaryDarkSlide);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Color updates that arrive before onViewCreated has bound the container are dropped.
        if (layoutContainer !=null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
