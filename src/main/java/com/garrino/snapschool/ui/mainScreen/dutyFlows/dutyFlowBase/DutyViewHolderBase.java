/*
 * Binds one Duty to a row of the item_duty_flow layout, with subclasses supplying colors and extra
 * badges. The constructor looks up every view once, tints the title, date and author from the
 * subclass color hooks, and sets a row click that reports the bound duty. setDuty fills every
 * field for each bind, setting each optional view to shown or hidden, because holders are reused
 * across rows. Subclasses show their badge after calling setDuty; the base class never changes
 * badge visibility, so reuse relies on RecyclerView giving a holder only rows of its own view
 * type.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.ui.utils.UiImage;
import com.garrino.snapschool.ui.utils.UiText;

// TemplatePattern

abstract class DutyViewHolderBase extends RecyclerView.ViewHolder {

    /**
     * Replaced on each bind; the click handler reads it at click time, so a reused holder reports
     * the duty it shows now.
     */
    public Duty duty;

    private final TextView dutyTitle;
    private final TextView dutyDescription;
    private final TextView dutyPostDate;
    private final TextView dutyNbComments;
    private final TextView dutyExpirationDate;
    private final TextView dutyAuthor;
    private final ImageView dutyImage;
    private final ImageView dutyFavorite;
    private final TextView studyLevel;
    private final TextView subject;
    /**
     * Left visible to subclasses, which show them; this class never sets their visibility.
     */
    ImageView boostBadge;
    ImageView endedBadge;

    DutyViewHolderBase(final DutyFlowItemClick dutyFlowItemClickListener, View itemView) {
        super(itemView);
        dutyAuthor = ((TextView) itemView.findViewById(R.id.authorName));
        dutyPostDate = ((TextView) itemView.findViewById(R.id.dutyPostDate));
        dutyNbComments = ((TextView) itemView.findViewById(R.id.dutyNbComments));
        dutyExpirationDate = ((TextView) itemView.findViewById(R.id.dutyExpirationDate));
        dutyTitle = ((TextView) itemView.findViewById(R.id.dutyTitle));
        dutyDescription = ((TextView) itemView.findViewById(R.id.dutyDescription));
        studyLevel = ((TextView) itemView.findViewById(R.id.studyLevel));
        subject = (TextView) itemView.findViewById(R.id.subject);

        dutyImage = (ImageView) itemView.findViewById(R.id.dutyImage);
        dutyFavorite = (ImageView) itemView.findViewById(R.id.dutyFav);
        boostBadge = (ImageView) itemView.findViewById(R.id.dutyBoostBadge);
        endedBadge = (ImageView) itemView.findViewById(R.id.endedBadge);

        // Before Lollipop a frame drawable is set as the image background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackground(dutyImage, ContextCompat.getDrawable(itemView.getContext(), android.R.drawable.dialog_holo_light_frame));
        }

        // Abstract methods are called from the constructor, before subclass fields are
        // initialised, so overrides must return constants as the current ones do.
        initItemViewStyle(ContextCompat.getColor(itemView.getContext(), getTitleColorResId()),
                ContextCompat.getColor(itemView.getContext(), getSubColorResId()));

        //ClickListener on the whole Item
        if (dutyFlowItemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null before the first bind, so such a click is ignored.
                    if (duty != null) {
                        dutyFlowItemClickListener.onDutyFlowItemClicked(duty);
                    }
                }
            });
        }
    }

    private void initItemViewStyle(int titleColor, int subColor) {
        // Only the title, post date and author are recoloured; the date and author icons are
        // tinted with the same subColor.
        dutyTitle.setTextColor(titleColor);
        dutyPostDate.setTextColor(subColor);
        UiImage.changeIconColor(dutyPostDate.getCompoundDrawables(), subColor);
        dutyAuthor.setTextColor(subColor);
        UiImage.changeIconColor(dutyAuthor.getCompoundDrawables(), subColor);
    }

    protected abstract int getTitleColorResId();

    protected abstract int getMatterColorResId();

    protected abstract int getSubColorResId();

    /**
     * Every optional view below is set to shown or hidden in both branches, so values from a
     * previous row never leak into the next.
     */
    public void setDuty(Duty duty, long referenceDate) {

        this.duty = duty;

        //Description
        dutyDescription.setText(duty.getDescription());

        //DutyTitle
        UiText.polishTitle(dutyTitle, duty);

        //PostDate
        UiText.setPostDate(dutyPostDate, duty, referenceDate);

        //CommentsNumber
        UiText.setCommentNumber(dutyNbComments, duty.nbrResponse);

        //ExpirationDate
        UiText.setExpirationDate(dutyExpirationDate, duty.expirationDate);

        //Favorite
        if (duty.favorite) {
            dutyFavorite.setVisibility(View.VISIBLE);
        } else {
            dutyFavorite.setVisibility(View.GONE);
        }

        //Subject
        if(duty.subject != null) {
            // The subject label is shown in upper case; a null subject hides the view.
            subject.setText(duty.subject.label.toUpperCase());
            subject.setVisibility(View.VISIBLE);
        } else {
            subject.setVisibility(View.GONE);
        }

        //StudyLevel
        if (duty.hasStudyLevel()) {
            studyLevel.setText(duty.getStudyLevel().toUpperCase());
            studyLevel.setVisibility(View.VISIBLE);
        } else {
            studyLevel.setVisibility(View.GONE);
        }

        //Author
        if(duty.author != null) {
            dutyAuthor.setVisibility(View.VISIBLE);
            UiText.setAuthor(dutyAuthor, duty);

            // Friends get an icon at the start of the author text; otherwise drawables are
            // cleared, removing an icon left from an earlier bind.
            if (duty.author.isFriend) {
                dutyAuthor.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_friends_duty_list), null, null, null);
            } else {
                dutyAuthor.setCompoundDrawables(null, null, null, null);
            }
        } else {
            dutyAuthor.setVisibility(View.GONE);
        }

        //Image
        UiImage.glideMe(duty.getFirstImageUrl(), dutyImage, ContextCompat.getDrawable(dutyImage.getContext(), R.drawable.ic_duty_image_placeholder));
    }
}
