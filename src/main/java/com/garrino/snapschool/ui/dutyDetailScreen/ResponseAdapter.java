/*
 * Supplies the duty detail list. Position 0 always shows the duty itself and each later position
 * shows one response, so the item count is the number of responses plus one. Holders are created
 * through DutyItemType by view type and bound here, and they all share one ResponseListener and
 * one reference date.
 */
package com.garrino.snapschool.ui.dutyDetailScreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyResponseV2;

import java.util.ArrayList;
import java.util.List;

public class ResponseAdapter extends RecyclerView.Adapter {
    private static final int NB_ITEM_DESCRIPTION = 1;
    private final Context context;
    private List<DutyResponseV2> responseList = new ArrayList<>();
    private Duty duty;
    private ResponseListener mReportListener;
    /**
     * Taken once at construction, so every response row measures its post date against the same
     * instant.
     */
    private long referenceDate;

    public ResponseAdapter(Duty duty, ResponseListener reportListener, Context context) {
        this.context = context;
        this.duty = duty;
        this.referenceDate = System.currentTimeMillis();
        mReportListener = reportListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three responses there are four items, and position 2 is a response read
        // from list index 1 through getPositionInAdapter.
        return position == 0 ? DutyItemType.DESCRIPTION : DutyItemType.RESPONSE;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DutyItemType.getViewHolder(viewType, parent, mReportListener, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        if (viewType == DutyItemType.DESCRIPTION) {
            ((DescriptionViewHolder) holder).setDuty(duty);
        } else {
            ((ResponseViewHolder) holder).setResponse(responseList.get(getPositionInAdapter(position)), referenceDate, duty);
        }
    }

    private int getPositionInAdapter(int position) {
        return position - 1;
    }

    @Override
    public int getItemCount() {
        return responseList.size() + NB_ITEM_DESCRIPTION;
    }

    public void updateData(List<DutyResponseV2> response) {
        // No list means no responses; the count may change, so every row is bound again.
        responseList = response != null ? response : new ArrayList<DutyResponseV2>();
        notifyDataSetChanged();
    }

    /**
     * A null duty is stored but nothing is redrawn; otherwise only the description row at position
     * 0 is bound again.
     */
    public void updateDuty(Duty duty) {
        this.duty = duty;
        if (duty != null)
            notifyItemChanged(0);
    }


    public interface ResponseListener {
        void onReportClickListener(int type, int reportItemId, int id);

        void onBestAnswerClickListener(int itemId);

        void onBoostClickListener(View view);

        void onDutyVoteClickListener(int voteType);

        void onResponseVoteClickListener(int voteType, int responseId);
    }

}
