/*
 * Adapter for an ExpandableListView in which each group is a Filter (a study level) and its
 * children are subjects to tick. Child 0 of each group is a synthetic "all" row, and child n is
 * subject n-1; NB_GROUP_HEADER is that offset. groupHeaders holds one synthetic Subject per group,
 * built in setFiltersGroups and checked when all of the group's subjects are.
 * ItemViewHolder.toggle flips a row's check and writes the new state back into the Filter, keeping
 * the header in step. The list passed to setFiltersGroups is held by reference, so
 * getFiltersGroups returns it with the edits applied.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Filter;
import com.garrino.snapschool.data.model.Subject;

import java.util.ArrayList;

public class FilterAdapter extends BaseExpandableListAdapter {

    /**
     * Number of synthetic rows placed before the subjects in each group.
     */
    public static final int NB_GROUP_HEADER = 1;

    private final LayoutInflater layoutInflater;

    private ExpandableListView expandableListView;

    private ArrayList<Filter> filtersGroups = new ArrayList<>();
    /**
     * Runs parallel to filtersGroups by index and is rebuilt only in setFiltersGroups.
     */
    private ArrayList<Subject> groupHeaders = new ArrayList<>();

    public int lastExpandedPosition = -1;

    public FilterAdapter(Context context) {

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {

        return filtersGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Example: a group with 4 subjects has 5 children.
        return filtersGroups.get(groupPosition).subjects.size() + NB_GROUP_HEADER;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return filtersGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Child 0 returns null, not the header Subject. Child 3 maps to subjects index 2.
        return childPosition == 0 ? null : filtersGroups.get(groupPosition).subjects.get(childPosition - NB_GROUP_HEADER);
    }

    @Override
    public long getGroupId(int groupPosition) {

        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return 0;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        Filter filterGroup = (Filter) getGroup(groupPosition);

        // A recycled group view already carries its holder as a tag, so only a fresh inflate
        // creates a new one.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_filter_group, parent, false);
            convertView.setTag(new GroupViewHolder(convertView));
        }

        holder = (GroupViewHolder) convertView.getTag();

        holder.bind(filterGroup);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is not reused: every call inflates a fresh row and attaches a new holder as
        // its tag, where callers can fetch it from the view.
        convertView = layoutInflater.inflate(R.layout.item_filter_subject, parent, false);
        convertView.setTag(new ItemViewHolder(convertView));

        final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

        Filter filterGroup = filtersGroups.get(groupPosition);

        if (childPosition == 0) {

            // The "all" row draws from groupHeaders, not from the Filter's subjects.
            holder.bindSubject(groupHeaders.get(groupPosition));

        } else {
            holder.bindSubject(filterGroup.subjects.get(childPosition - NB_GROUP_HEADER));
        }

        return convertView;
    }

    private Subject buildHeaderSubject(Filter group) {
        Subject headerSubject = new Subject();
        headerSubject.label = layoutInflater.getContext().getString(R.string.searchFilterAll);
        // Checked only if every subject was selected when the headers were built.
        headerSubject.isSelected = group.isAllSubjectsSelected();
        return headerSubject;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    public class ItemViewHolder {

        private final CheckedTextView subject;

        public ItemViewHolder(View rootView) {

            subject = (CheckedTextView) rootView.findViewById(R.id.subject);
        }

        public void bindSubject(Subject subjectData) {

            subject.setText(subjectData.label);
            subject.setChecked(subjectData.isSelected);
        }

        public void toggle(int groupPosition, int childPosition) {
            // The view is flipped first, and the model then copies the view's new checked state.
            subject.toggle();
            // Find corresponding group and update related data
            Filter filter = filtersGroups.get(groupPosition);
            if (childPosition == 0) {
                // The "all" button needs to be treated
                groupHeaders.get(groupPosition).isSelected = subject.isChecked();
                // Passes the new state of the "all" row to the Filter so that it can apply it to
                // the group's subjects.
                filter.toggleAll(subject.isChecked());

            } else {
                // Classic subject tick
                filter.subjects.get(childPosition - NB_GROUP_HEADER).isSelected = subject.isChecked();
                // "All" is represented by the group header, so keep it in sync
                groupHeaders.get(groupPosition).isSelected = filter.isAllSubjectsSelected();
            }
        }

    }

    private class GroupViewHolder {

        private final TextView title;
        private final TextView nbFilters;

        public GroupViewHolder(View rootView) {

            title = (TextView) rootView.findViewById(R.id.levelTitle);
            nbFilters = (TextView) rootView.findViewById(R.id.nbFilters);
        }

        public void bind(Filter filterGroup) {

            title.setText(filterGroup.studyLevel.label);

            // The formatter receives the selected count and the total number of subjects.
            String nbFiltersText = layoutInflater.getContext().getString(R.string.nbFilterFormatter, filterGroup.getNbSelected(), filterGroup.subjects.size());

            nbFilters.setText(nbFiltersText);
        }
    }

    public ArrayList<Filter> getFiltersGroups() {

        return filtersGroups;
    }

    public void setFiltersGroups(ArrayList<Filter> filtersGroups) {

        // Stored without copying, so later edits change the caller's list.
        this.filtersGroups = filtersGroups;
        // Headers are rebuilt before the notify call so that child 0 of each group finds its
        // matching entry.
        buildGroupHeaders();
        notifyDataSetChanged();
    }

    private void buildGroupHeaders() {
        // Build groupHeaders
        groupHeaders.clear();
        for (Filter group: filtersGroups) {
            groupHeaders.add(buildHeaderSubject(group));
        }
    }
}
