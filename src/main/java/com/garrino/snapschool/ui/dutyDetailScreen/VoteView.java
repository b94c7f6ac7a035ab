/*
 * Displays a score of likes minus dislikes between up and down buttons, and keeps the user's vote
 * only as the buttons' tint: a tinted button means that vote is cast. setVote sets the score and
 * tints from the given counts. onClick then changes them locally, adjusts the score and passes the
 * new vote type to the listener.
 */
package com.garrino.snapschool.ui.dutyDetailScreen;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class VoteView extends FrameLayout implements View.OnClickListener {
    /**
     * Vote codes, matched against the voted value given to setVote and passed to the listener.
     */
    public static final int VOTE_TYPE_UNVOTE = 0;
    public static final int VOTE_TYPE_LIKE = 1;
    public static final int VOTE_TYPE_DISLIKE = 2;

    private ImageButton downVote;
    private ImageButton upVote;
    private TextView rankView;
    /**
     * The score shown, kept so that clicks can adjust it without fresh counts.
     */
    private int rankValue;
    private Listener listener;

    public VoteView(Context context) {
        this(context, null);
    }

    public VoteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public VoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        bindView();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_vote_action, this, true);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void bindView() {
        downVote = (ImageButton) findViewById(R.id.downVote);
        upVote = (ImageButton) findViewById(R.id.upVote);

        rankView = (TextView) findViewById(R.id.ranking);

        downVote.setOnClickListener(this);
        upVote.setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVote(int nbrLike, int nbrDis, int voted) {
        // Example: 5 likes and 7 dislikes give -2, shown in the dislike colour; zero or more uses
        // the like colour.
        rankValue = nbrLike - nbrDis;
        rankView.setText(String.valueOf(rankValue));
        rankView.setTextColor(ContextCompat.getColor(getContext(), rankValue < 0 ? R.color.dislikeColor : R.color.likeColor));

        // Any voted value other than like or dislike clears both tints.
        if (voted == VOTE_TYPE_LIKE) {
            upVote.setColorFilter(ContextCompat.getColor(getContext(), R.color.likeColor), PorterDuff.Mode.SRC_IN);
            downVote.setColorFilter(null);
        } else if (voted == VOTE_TYPE_DISLIKE) {
            upVote.setColorFilter(null);
            downVote.setColorFilter(ContextCompat.getColor(getContext(), R.color.dislikeColor), PorterDuff.Mode.SRC_IN);
        } else {
            upVote.setColorFilter(null);
            downVote.setColorFilter(null);
        }
    }

    @Override
    public void onClick(View v) {
        ImageButton clicked = (ImageButton) v;
        int voteType;

        // A tinted button means its vote is already cast, so clicking it withdraws the vote:
        // withdrawing from up takes one off the score and withdrawing from down adds one.
        if (clicked.getColorFilter() != null) {
            // la ca unvote
            voteType = VOTE_TYPE_UNVOTE;
            clicked.setColorFilter(null);
            rankValue = v.getId() == R.id.upVote ? rankValue - 1 : rankValue + 1;
        } else if (v.getId() == R.id.upVote) {
            voteType = VOTE_TYPE_LIKE;
            upVote.setColorFilter(ContextCompat.getColor(getContext(), R.color.likeColor), PorterDuff.Mode.SRC_IN);
            // Switching from a dislike adds two in all, one for the like and one for dropping the
            // dislike; a score of 3 with down tinted becomes 5.
            rankValue++;
            if (downVote.getColorFilter() != null) {
                rankValue++;
                downVote.setColorFilter(null);
            }
        } else {
            voteType = VOTE_TYPE_DISLIKE;
            downVote.setColorFilter(ContextCompat.getColor(getContext(), R.color.dislikeColor), PorterDuff.Mode.SRC_IN);
            // Mirrors the like case: switching from a like takes two off the score, so 3 becomes
            // 1.
            rankValue--;
            if (upVote.getColorFilter() != null) {
                rankValue--;
                upVote.setColorFilter(null);
            }
        }

        rankView.setText(String.valueOf(rankValue));
        rankView.setTextColor(ContextCompat.getColor(getContext(), rankValue < 0 ? R.color.dislikeColor : R.color.likeColor));

        // With no listener set, the click still changes the shown score and tints.
        if (listener != null)
            listener.onVoteListener(voteType);

    }

    public interface Listener {
        void onVoteListener(int voteType);
    }
}
