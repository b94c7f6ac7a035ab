/*
 * Icon that shows and changes the signed-in user's relation to another user.
 * setImageByRelationship records the row position, relation and user id, then picks the icon,
 * content description and clickability; signed-out users see no icon. Taps send add or remove
 * requests through DataProvider with Retrofit callbacks. On success the view redraws itself for
 * the new relation and tells its listener. A long press shows the content description as a toast
 * near the icon.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.UserRelationship;
import com.garrino.snapschool.data.model.ws.params.UserFriendWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendRelationshipImageView extends AppCompatImageView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * userId, userRelationship and positionList are set by setImageByRelationship and read by the
     * tap handlers and callbacks, so a tap acts on the user last bound.
     */
    private int userId;
    private UserRelationship userRelationship;

    private OnRelationshipStateChangedListener listener;
    private int positionList;

    public FriendRelationshipImageView(Context context) {
        super(context, null, 0);
        initView();
    }

    public FriendRelationshipImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView();
    }

    public FriendRelationshipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Both listeners are set once here; updateClickListener later drops the click listener for
        // relations that have no tap action.
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setOnRelationshipStateChangedListener(OnRelationshipStateChangedListener listener) {
        this.listener = listener;
    }

    public void setImageByRelationship(int positionList, UserRelationship userRelationship, int userId) {

        this.positionList = positionList;
        this.userRelationship = userRelationship;
        this.userId = userId;

        // Authentication is checked at bind time; signed out, the icon is hidden whatever the
        // relation.
        if(PreferenceHelper.userIsAuthenticated()) {
            switch (this.userRelationship) {
                case NOT_FRIEND:
                    setImageAsNotFriend();
                    break;
                case FRIEND:
                    setImageResource(R.drawable.ic_relation_delete);
                    setContentDescription(getContext().getString(R.string.descriptionFriendRemove));
                    break;
                case INVITATION:
                    // Invitation sent
                    setImageResource(R.drawable.ic_relation_invitation_waiting);
                    setContentDescription(getContext().getString(R.string.descriptionFriendWait));
                    break;
                case REQUEST:
                    // Received invitation
                    setImageResource(R.drawable.ic_relation_request_waiting);
                    setContentDescription(getContext().getString(R.string.descriptionFriendAccept));
                    break;
                // Any other relation hides the icon and, through updateClickListener's default
                // branch, drops the tap handler; the early return skips the VISIBLE below.
                default:
                    updateClickListener();
                    setVisibility(View.INVISIBLE);
                    return;
            }
            updateClickListener();
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    private void setImageAsNotFriend() {
        setImageResource(R.drawable.ic_relation_request_add);
        setContentDescription(getContext().getString(R.string.descriptionFriendAccept));
    }

    private void updateClickListener() {
        // Only relations with an action stay clickable; INVITATION, a sent request awaiting an
        // answer, gets no tap handler.
        switch (this.userRelationship) {
            case NOT_FRIEND:
            case FRIEND:
            case REQUEST:
                setOnClickListener(this);
                setClickable(true);
                break;
            default:
                setOnClickListener(null);
                setClickable(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Authentication is checked again on tap; when signed out, MainActivity is asked to show
        // its not-authenticated prompt.
        if(PreferenceHelper.userIsAuthenticated()) {
            switch (userRelationship) {
                // NOT_FRIEND sends an invitation and the icon becomes waiting; REQUEST accepts a
                // received one through the same add call and becomes FRIEND; FRIEND removes the
                // friend.
                case NOT_FRIEND:
                    acceptFriend(userRelationship);
                    break;
                case INVITATION:
                    break;
                case FRIEND:
                    removeFriend();
                    break;
                case REQUEST:
                    addFriend(UserRelationship.FRIEND);
                    break;
                default:
                    setVisibility(View.INVISIBLE);
            }
        } else if(getContext() instanceof MainActivity) {
            ((MainActivity)getContext()).displayNotAuthenticated();
        }
    }

    private void removeFriend() {
        DataProvider.UserWS.removeFriend(userId, new Callback<BaseWSResponse>() {
            @Override
            public void success(BaseWSResponse baseResponse, Response response) {
                // The icon is redrawn before the listener runs; in the friend list that listener
                // removes this row.
                setImageByRelationship(positionList, UserRelationship.NOT_FRIEND, userId);

                if(listener != null) {
                    listener.onRelationshipStateChanged(positionList, UserRelationship.NOT_FRIEND);
                }

                Snackbar snackbar = Snackbar.make(getRootView(), R.string.friendRemoved, Snackbar.LENGTH_SHORT)
                        .setAction("Ok", new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The Snackbar's Ok action re-sends the add call, which sets the
                                // relation to INVITATION, not back to FRIEND.
                                addFriend(UserRelationship.INVITATION);
                            }
                        });

                snackbar.show();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void acceptFriend(UserRelationship currentRelationship) {
        addFriend(UserRelationship.INVITATION);
    }

    private void addFriend(final UserRelationship newRelation) {
        // Sending and accepting use the same request; newRelation only decides what the view shows
        // after success.
        UserFriendWSParams bodyParams = new UserFriendWSParams(userId);

        DataProvider.UserWS.addFriend(bodyParams, new Callback<BaseWSResponse>() {
            @Override
            public void success(BaseWSResponse baseResponse, Response response) {
                // The relation is not read from the response; the icon takes newRelation as given.
                setImageByRelationship(positionList, newRelation, userId);

                if(listener != null) {
                    listener.onRelationshipStateChanged(positionList, newRelation);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the icon is left unchanged and Retrofit's error message is shown.
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onLongClick(View view) {
        String contentDesc = getContentDescription().toString();
        if(!TextUtils.isEmpty(contentDesc)) {
            int[] pos = new int[2];
            getLocationInWindow(pos);
            Toast t = Toast.makeText(getContext(), contentDesc, Toast.LENGTH_SHORT);
            // The toast is placed at the icon's window position, moved left by 12 per two
            // characters of description and up by 128. Example: a 10-character description at x
            // 300, y 500 gives offsets 240 and 372; 11 characters still give 60 to the left, due
            // to integer division.
            t.setGravity(Gravity.TOP|Gravity.LEFT, pos[0] - (contentDesc.length() / 2) * 12, pos[1] - 128);
            t.show();
        }
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Implemented by FriendFlowAdapter and wrapped by FriendViewHolder; positionList is the row
     * that the change applies to.
     */
    public interface OnRelationshipStateChangedListener {
        void onRelationshipStateChanged(int positionList, UserRelationship newRelationShip);
    }
}
