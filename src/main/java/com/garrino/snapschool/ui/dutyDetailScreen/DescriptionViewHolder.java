/*
 * Binds the first row of the duty detail list: the duty's description, asset spots, subject, study
 * level, due date, response count and badges, then a button bar chosen by who is viewing. setDuty
 * is the entry point. It stores the duty and calls initButtonsBar, which inflates either the owner
 * layout (boost and edit) or the others layout (vote and report) into a ViewStub. Clicks go to the
 * ResponseListener given by the adapter. Boost and votes are passed on directly; a report first
 * opens a bottom sheet, and the chosen option returns through onClick(DialogInterface, int) with
 * the stored duty id.
 */
package com.garrino.snapschool.ui.dutyDetailScreen;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyStatus;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.utils.UiBottomSheet;
import com.garrino.snapschool.ui.widget.AssetDescriptionView;
import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.util.List;

public class DescriptionViewHolder extends RecyclerView.ViewHolder implements DialogInterface.OnClickListener, VoteView.Listener {

    private final TextView description;
    private final TextView subject;
    private final TextView level;
    private final TextView dueDate;
    private final TextView answersCount;
    private final ViewStub buttonsStub;
    private final LinearLayout assetDescriptionContainer;
    private LinearLayout buttonsBar;
    private Context context;
    /**
     * Receives boost, report and vote events from this row; the adapter hands the same listener to
     * the response rows.
     */
    private ResponseAdapter.ResponseListener mReportListener;
    /**
     * Id of the bound duty, kept so that a report option picked later in the bottom sheet can name
     * it.
     */
    private int mDescriptionId;

    private ImageView boostBadge;
    private ImageView endedBadge;
    /**
     * The edit button's click handler reads this field at click time, not the duty passed when it
     * was set up.
     */
    private Duty duty;

    private VoteView voteView;

    /**
     * One handler serves both the report and the boost button, told apart by view id; any other id
     * does nothing.
     */
    private View.OnClickListener actionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.report:
                    // This holder is passed as the dialog listener, so the picked report option
                    // arrives in onClick(DialogInterface, int).
                    UiBottomSheet.showReportBottomSheet(getActivity(v), DescriptionViewHolder.this);
                    break;
                case R.id.boost:
                    mReportListener.onBoostClickListener(v);
                    break;
            }
        }
    };

    public DescriptionViewHolder(Context context, View itemView, ResponseAdapter.ResponseListener listener) {
        super(itemView);
        this.context = context;
        mReportListener = listener;
        description = (TextView) itemView.findViewById(R.id.description);
        subject = (TextView) itemView.findViewById(R.id.subject);
        level = (TextView) itemView.findViewById(R.id.studyLevel);
        dueDate = (TextView) itemView.findViewById(R.id.dueDate);
        answersCount = (TextView) itemView.findViewById(R.id.answersCount);
        buttonsStub = (ViewStub) itemView.findViewById(R.id.buttonsStub);
        boostBadge = (ImageView) itemView.findViewById(R.id.boostBadge);
        endedBadge = (ImageView) itemView.findViewById(R.id.endedBadge);
        assetDescriptionContainer = (LinearLayout) itemView.findViewById(R.id.assetDescriptionContainer);
    }

    public static int getLayoutResId() {
        return R.layout.item_duty_description;
    }

    public void setDuty(Duty duty) {
        this.duty = duty;

        description.setText(duty.description);
        updateAssets(duty);

        mDescriptionId = duty.id;
        if (duty.hasStudyLevel()) {
            level.setText(duty.getStudyLevel());
            level.setVisibility(View.VISIBLE);
        } else {
            level.setVisibility(View.GONE);
        }
        subject.setText(duty.subject.label);
        // expirationDate is in seconds and DateFormat.format takes milliseconds, so a value of
        // 1000 becomes 1000000 ms before it is formatted with the day-and-month pattern.
        dueDate.setText(context.getString(R.string.due_date, DateFormat.format(context.getString(R.string.day_and_month_date_format), duty.expirationDate * 1000L)));
        // The count both selects the plural form and fills the number into it, so 1 and 5 get
        // their own strings.
        answersCount.setText(context.getResources().getQuantityString(R.plurals.comments, duty.nbrResponse, duty.nbrResponse));
        boostBadge.setVisibility(duty.type == Duty.DUTY_TYPE_BOOSTED ? View.VISIBLE : View.GONE);
        endedBadge.setVisibility(duty.status == DutyStatus.FINISHED.ordinal() ? View.VISIBLE : View.GONE);

        initButtonsBar(duty);
    }

    private void initButtonsBar(Duty duty) {
        boolean isPending = duty.status == DutyStatus.PENDING.ordinal();

        if (isViewingSelfPost(duty))
            initButtonsMine(isPending, duty.type);
        else
            initButtonOthers(isPending, duty);
    }

    private void initButtonsMine(boolean isPending, int type) {
        inflateButtonBar(R.layout.include_duty_description_buttons_mine);

        Button boost = (Button) buttonsBar.findViewById(R.id.boost);
        // Boost is offered only while the duty is pending and not already boosted; otherwise the
        // button is hidden and gets no listener.
        if (isPending && type != Duty.DUTY_TYPE_BOOSTED) {
            boost.setVisibility(View.VISIBLE);
            boost.setOnClickListener(actionButtonClickListener);
        } else {
            boost.setVisibility(View.GONE);
        }

        Button edit = (Button) buttonsBar.findViewById(R.id.editDuty);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(DutyEditionActivity.buildLaunchIntent(context, duty));
            }
        });
    }

    private void initButtonOthers(boolean isPending, Duty duty) {
        inflateButtonBar(R.layout.include_duty_description_buttons_others);

        voteView = (VoteView) buttonsBar.findViewById(R.id.dutyVote);
        voteView.setListener(this);
        voteView.setVote(duty.nbrLike, duty.nbrDislike, duty.voted);

        View report = buttonsBar.findViewById(R.id.report);
        if (isPending && PreferenceHelper.userIsAuthenticated()) {
            report.setOnClickListener(actionButtonClickListener);
            report.setVisibility(View.VISIBLE);
        } else {
            report.setVisibility(View.GONE);
        }
    }


    /**
     * A ViewStub has no parent once it has inflated, so only the first call sets the layout and
     * fills buttonsBar; later calls on a recycled holder keep the bar inflated first.
     */
    private void inflateButtonBar(int resId) {
        if (buttonsStub.getParent() != null) {
            buttonsStub.setLayoutResource(resId);
            buttonsBar = (LinearLayout) buttonsStub.inflate();
        }
    }

    /**
     * True when the user is signed in and the duty has either no author or an author whose login
     * equals the stored nickname; TextUtils.equals also treats two nulls as equal.
     */
    private boolean isViewingSelfPost(Duty duty) {
        return PreferenceHelper.userIsAuthenticated() && (duty.author == null || TextUtils.equals(duty.author.login, PreferenceHelper.getUserNickname()));
    }

    /**
     * A view's context can be a ContextWrapper around the Activity, so wrappers are unwrapped
     * until an Activity turns up; returns null when none is in the chain.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The type argument 0 marks a report on the duty, while response rows pass 1; i is the
        // option picked in the sheet.
        mReportListener.onReportClickListener(0, i, mDescriptionId);
    }

    /**
     * Old asset views are removed first so a rebound holder keeps none of the previous duty's
     * spots; one AssetDescriptionView is then added per spot, in list order.
     */
    private void updateAssets(Duty duty) {
        assetDescriptionContainer.removeAllViews();

        List<Spot> spots = DutyImageUtilsKt.getAllSpots(duty);

        for (Spot spot : spots) {
            AssetDescriptionView assetDescriptionView = new AssetDescriptionView(assetDescriptionContainer.getContext());
            assetDescriptionView.setSpot(spot);
            assetDescriptionContainer.addView(assetDescriptionView);
        }
    }

    @Override
    public void onVoteListener(int voteType) {
        mReportListener.onDutyVoteClickListener(voteType);
    }


}
