/*
 * Inflates one tutorial page from a layout id passed as an argument. Where the layout has them, it
 * fills the members and homework text views with counts from the hosting TutorialActivity's Stats.
 */
package com.garrino.snapschool.ui.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.TutorialActivity;
import com.garrino.snapschool.data.model.Stats;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TutorialFragment extends Fragment {
    static final String LAYOUT_ID = "layoutid";

    TextView numberMember;
    TextView numberHomework;

    public static TutorialFragment newInstance(int layout) {
        TutorialFragment pane = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layout);
        pane.setArguments(args);
        return  pane;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int id = getArguments().getInt(LAYOUT_ID, -1);

        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(id, container, false);

        // The layout id doubles as the view id so the page transformer can tell which page it is
        // animating.
        rootView.setId(id);

        numberMember = (TextView) rootView.findViewById(R.id.content_members);
        numberHomework = (TextView) rootView.findViewById(R.id.content_duty_answer);

        // Assumes the host is TutorialActivity; its stats may be null, which fillContent handles.
        Stats stats = ((TutorialActivity) getActivity()).getStats();

        fillContent(stats);

        return rootView;
    }

    public void fillContent(Stats stats){
        final NumberFormat f = NumberFormat.getInstance();

        // Groups digits in threes, so 1234567 prints as 1,234,567 in a locale that uses a comma
        // separator.
        if (f instanceof DecimalFormat) {
            ((DecimalFormat)f).setGroupingSize(3);
        }

        // Either view may be absent from a page's layout; each is filled only if it was found.
        if (numberHomework != null){
            if (stats != null){
                numberHomework.setText(getString(R.string.tutorial_content_01, f.format(stats.nbrExams), f.format(stats.nbrResponses)));
                numberHomework.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the view's space in the page while stats are
                // missing.
                numberHomework.setVisibility(View.INVISIBLE);
            }

        }

        if (numberMember != null){
            if (stats != null){
                numberMember.setText(getString(R.string.tutorial_content_02, f.format(stats.nbrMembers)));
                numberMember.setVisibility(View.VISIBLE);
            } else {
                numberMember.setVisibility(View.INVISIBLE);
            }

        }
    }



}
