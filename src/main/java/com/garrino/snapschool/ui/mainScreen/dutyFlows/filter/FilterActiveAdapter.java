/*
 * Shows the filters that are currently active as a list of tappable rows, built from the
 * FilterManager singleton. The rows come from three sources: the not-answered flag, the
 * nearly-expired flag, and the selected subjects of each Filter group. refreshData rebuilds the
 * row list from FilterManager. Tapping a row clears that filter in FilterManager and then rebuilds
 * the list, so the row disappears. Code that changes FilterManager elsewhere must call
 * notifyFiltersChanged, because the adapter keeps its own snapshot.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Filter;
import com.garrino.snapschool.data.model.Subject;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.FilterManager;

import java.util.ArrayList;

public class FilterActiveAdapter extends RecyclerView.Adapter<FilterActiveAdapter.FilterActiveHolder> {

    private Context context;
    /**
     * The Filter list read from FilterManager at the last refresh. The click handler clears
     * Subject flags in this list and then writes it back through setFilters.
     */
    private ArrayList<Filter> filters;
    /**
     * Rows in display order: the not-answered row first, then nearly-expired, then filter rows in
     * the order of filters.
     */
    private ArrayList<FilterActive> displayedFilters;

    public FilterActiveAdapter(Context context) {
        this.context = context;
        // The list is filled here so that getItemCount has data before any notify call.
        refreshData();
    }

    @Override
    public FilterActiveAdapter.FilterActiveHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_active, parent, false);
        return new FilterActiveHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FilterActiveHolder holder, int position) {

        // The listener captures the row object as it was at bind time, so a tap removes exactly
        // what the row showed.
        final FilterActive filterActive = displayedFilters.get(position);

        holder.label.setText(filterActive.getLabel());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (filterActive instanceof FilterNotAnswered) {

                    FilterManager.getInstance().setNotAnswered(false);

                } else if (filterActive instanceof FilterNearlyExpired) {

                    FilterManager.getInstance().setNearlyExpired(false);

                } else if (filterActive instanceof FilterItem) {

                    for (Filter f : filters) {

                        // The row's Filter was taken from this same list at refresh, so the match
                        // finds its group.
                        if (f.equals(((FilterItem) filterActive).filter)) {

                            for (Subject s : f.subjects) {

                                // A null subject marks a whole-group row, so every subject in the
                                // group is cleared. Otherwise only the first equal subject is
                                // cleared, and the loop stops there.
                                if (((FilterItem) filterActive).subject == null) {

                                    s.isSelected = false;

                                } else if (s.equals(((FilterItem) filterActive).subject)) {

                                    s.isSelected = false;
                                    break;
                                }
                            }
                        }
                    }

                    FilterManager.getInstance().setFilters(filters);

                }
                // Runs for every row type so that the tapped row leaves the list.
                notifyFiltersChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return displayedFilters.size();
    }

    private void refreshData() {

        // Created on the first call, which comes from the constructor, and reused after that.
        if (displayedFilters == null) {
            displayedFilters = new ArrayList<>();
        }

        displayedFilters.clear();

        if (FilterManager.getInstance().isNotAnswered()) {
            displayedFilters.add(new FilterNotAnswered(context));
        }

        if (FilterManager.getInstance().isNearlyExpired()) {
            displayedFilters.add(new FilterNearlyExpired(context));
        }

        filters = FilterManager.getInstance().getFilters();

        for (Filter f : filters) {

            // Groups with nothing selected give no row. Example: a group with 3 subjects and 2
            // selected gives two rows, "Level - A" and "Level - B"; with all 3 selected it gives
            // one row, "Level".
            if (f.getNbSelected() > 0) {

                if (f.isAllSubjectsSelected()) {

                    displayedFilters.add(new FilterItem(context, f));

                } else {

                    for (Subject s : f.subjects) {

                        if (s.isSelected) {

                            displayedFilters.add(new FilterItem(context, f, s));
                        }
                    }
                }
            }
        }
    }

    public void notifyFiltersChanged() {

        refreshData();
        notifyDataSetChanged();
    }

    public class FilterActiveHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public FilterActiveHolder(View view) {
            super(view);

            label = (TextView) view.findViewById(R.id.label);
        }
    }

    /**
     * Base class for a row; the context lets subclasses read their labels from string resources.
     */
    private abstract class FilterActive {
        protected Context context;

        public FilterActive(Context context) {
            this.context = context;
        }

        public abstract String getLabel();
    }

    /**
     * A subject-filter row. A null subject means the whole group is selected.
     */
    private class FilterItem extends FilterActive {

        public Filter filter;
        public Subject subject;

        FilterItem(Context context, @NonNull Filter filter) {
            super(context);
            this.filter = filter;
        }

        FilterItem(Context context, @NonNull Filter filter, @NonNull Subject subject) {
            super(context);
            this.filter = filter;
            this.subject = subject;
        }

        @Override
        public String getLabel() {
            return subject == null ? filter.studyLevel.label : filter.studyLevel.label + " - " + subject.label;
        }
    }

    private class FilterNotAnswered extends FilterActive {

        public FilterNotAnswered(Context context) {
            super(context);
        }

        @Override
        public String getLabel() {
            return context.getString(R.string.notAnswered);
        }
    }

    private class FilterNearlyExpired extends FilterActive {

        public FilterNearlyExpired(Context context) {
            super(context);
        }

        @Override
        public String getLabel() {
            return context.getString(R.string.nearlyExpired);
        }
    }

}
