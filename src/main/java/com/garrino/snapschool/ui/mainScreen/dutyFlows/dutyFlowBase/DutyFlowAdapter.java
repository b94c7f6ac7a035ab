/*
 * Feeds a RecyclerView from a list of Duty items. Each item's view type comes from its type and
 * status, and DutyFlowItemTypeAndStatus builds the matching holder from one shared row layout.
 * updateData merges by id, appending only unseen duties, and stamps a reference time that every
 * bind passes to its holder. The click listener is the hosting context when that context
 * implements DutyFlowItemClick.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;

import java.util.ArrayList;
import java.util.List;

public class DutyFlowAdapter extends RecyclerView.Adapter<DutyViewHolderBase> {
    
    private DutyFlowItemClick dutyFlowItemClickListener;
    private ArrayList<Duty> data = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Time of the last updateData; every row compares its dates against this same moment.
     */
    private long referenceDate;

    @Override
    public int getItemViewType(int position) {
        // Per-item view types make RecyclerView reuse a holder only for rows of the same kind.
        return DutyFlowItemTypeAndStatus.fromDutyTypeAndStatus(data.get(position).type, data.get(position).status);
    }

    @Override
    public DutyViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View dutyFlowItem = getInitedDutyFlowItem(viewGroup);

        return DutyFlowItemTypeAndStatus.getViewHolder(viewType, dutyFlowItem, getDutyFlowItemClickListener(viewGroup.getContext()));
    }

    private DutyFlowItemClick getDutyFlowItemClickListener(Context context){
        if (dutyFlowItemClickListener == null) {     //needed check to get the DutyFlowItemClick intance from Activity (need Context)
            // If the context does not implement the interface the field stays null, holders get no
            // listener, and the check runs again on the next creation.
            if (context instanceof DutyFlowItemClick) {
                dutyFlowItemClickListener = (DutyFlowItemClick) context;
            }
        }
        return dutyFlowItemClickListener;
    }

    private View getInitedDutyFlowItem(ViewGroup viewGroup){

        return getLayoutInflater(viewGroup).inflate(R.layout.item_duty_flow,
                viewGroup, false);
    }

    private LayoutInflater getLayoutInflater(View view){
        // Created once from the first parent's context and reused for every row.
        if(layoutInflater == null) {
            layoutInflater =  LayoutInflater.from(view.getContext());
        }
        return layoutInflater;
    }

    //Set DutyViewHolderBase by using templatePattern DutyViewHolderBase abstract class
    @Override
    public void onBindViewHolder(DutyViewHolderBase viewHolder, int i) {
        Duty duty = data.get(i);
        viewHolder.setDuty(duty, referenceDate);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void updateData(List<Duty> duties) {
        // Restamped even when duties is null, before the merge.
        referenceDate = System.currentTimeMillis();

        if(duties != null) {
            for(int i = 0; i < duties.size(); i++) {
                Duty newListDuty = duties.get(i);
                // Example: held ids [1, 2], new [2, 3]: 2 is skipped and 3 appended, giving [1, 2,
                // 3]; a known id keeps its old Duty object.
                int newDutyIndexInOldList = getDutyPositionInDutyList(newListDuty, data);
                if(newDutyIndexInOldList == -1) { // if duty is not in old list
                    data.add(newListDuty);
                }
            }
        }

        // Full refresh, since the merge does not track which positions changed.
        notifyDataSetChanged();
    }

    private int getDutyPositionInDutyList(Duty newListDuty, ArrayList<Duty> data) {
        for (int j = 0; j < data.size(); j++) {
            Duty oldListDuty = data.get(j);
            if(oldListDuty.id == newListDuty.id) {
                return j;
            }
        }
        return -1;
    }

    public void clearData(){
        // Used when the fragment resets its totals, so a reload starts from an empty list.
        data.clear();
        notifyDataSetChanged();
    }

}
