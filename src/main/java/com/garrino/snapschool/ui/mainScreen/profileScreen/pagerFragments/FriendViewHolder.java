/*
 * Holds one friend-list row made of a nickname, a study-level label and a relation icon. setFriend
 * fills the row from a User and wraps the adapter's listener. The wrapper writes relation changes
 * back into that User and reports them with the row's current layout position instead of the
 * position recorded when the row was bound.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.User;
import com.garrino.snapschool.data.model.UserRelationship;

public class FriendViewHolder extends RecyclerView.ViewHolder {

    private final TextView nickname;
    private final TextView studyLevel;
    private final FriendRelationshipImageView userRelation;
    private int positionList;

    public FriendViewHolder(View itemView) {
        super(itemView);

        nickname = (TextView)itemView.findViewById(R.id.nickname);
        studyLevel = (TextView)itemView.findViewById(R.id.studyLevel);
        userRelation = (FriendRelationshipImageView)itemView.findViewById(R.id.friendRelationship);
    }

    public void setFriend(int positionList, final User user, final FriendRelationshipImageView.OnRelationshipStateChangedListener listener) {
        // The bind-time position is handed to the icon; the wrapper below replaces the icon's
        // reported position with getLayoutPosition.
        this.positionList = positionList;
        nickname.setText(user.login);
        studyLevel.setText(user.studyLevel.toLabel());
        // fromInt turns the stored int code into the enum for the icon; the wrapper writes back
        // value(), so the two must map to each other.
        userRelation.setImageByRelationship(this.positionList, UserRelationship.fromInt(user.relationship), user.id);
        // The row's user keeps its new relation for the next binding, and the adapter gets the row's
        // position as now laid out, which moves when rows above it are removed.
        userRelation.setOnRelationshipStateChangedListener(new FriendRelationshipImageView.OnRelationshipStateChangedListener() {
            @Override
            public void onRelationshipStateChanged(int positionList, UserRelationship newRelationShip) {
                user.relationship = newRelationShip.value();
                listener.onRelationshipStateChanged(getLayoutPosition(), newRelationShip);
            }
        });
    }
}
