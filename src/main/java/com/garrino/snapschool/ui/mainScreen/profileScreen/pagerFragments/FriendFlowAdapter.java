/*
 * Feeds a RecyclerView of users, each row with a relation icon. Pages of users arrive through
 * setData. The first non-empty page becomes the list, and later pages are merged by user id:
 * unknown users are appended and known ones replaced when their relation code differs. Each row's
 * holder gets the adapter as its listener, and a row is removed when its relation becomes
 * NOT_FRIEND; clearData empties everything for a fresh load.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.User;
import com.garrino.snapschool.data.model.UserRelationship;

import java.util.List;

public class FriendFlowAdapter extends RecyclerView.Adapter<FriendViewHolder> implements FriendRelationshipImageView.OnRelationshipStateChangedListener {

    private LayoutInflater layoutInflater;
    private List<User> friendList;

    public FriendFlowAdapter() {
        // Each row keeps its view through notifyDataSetChanged (a page load), so the answer to a tap
        // on a relation icon reaches the row of the user tapped.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the users' ids, the same key addData merges on; this is only called while
        // getItemCount is above zero, so friendList is non-null here.
        return friendList.get(position).id;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendViewHolder(buildItemView(parent));
    }

    private View buildItemView(ViewGroup viewGroup) {
        return getLayoutInflater(viewGroup).inflate(R.layout.item_friend_flow, viewGroup, false);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        holder.setFriend(position, friendList.get(position), this);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return friendList == null ? 0 : friendList.size();
    }

    private LayoutInflater getLayoutInflater(View view) {
        // The inflater is created from the first parent's context and reused for every later row.
        if(layoutInflater == null) {
            layoutInflater = LayoutInflater.from(view.getContext());
        }
        return layoutInflater;
    }

    public void setData(List<User> userList) {
        // The first non-empty page is adopted as the caller's own list object, so later appends
        // and removals change that object too. A null or empty first page leaves the list as it
        // was, and the list is redrawn either way.
        if(friendList == null || friendList.size() == 0) {
            if(userList != null && userList.size() > 0) {
                friendList = userList;
            }
        } else {
            addData(userList);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        friendList = null;
        notifyDataSetChanged();
    }

    public void addData(List<User> newUserList) {
        // addData sends no change notification itself; setData notifies after calling it. Nothing
        // happens while the list is still null.
        if(newUserList != null && friendList != null) {
            int currentItemPositionInList = -1;

            for(int i = 0; i < newUserList.size(); i++) {
                User userFromNewList = newUserList.get(i);
                // Each incoming user is found by a linear id search, so m new users over n rows
                // cost up to m×n comparisons. Example: rows [id 1 FRIEND] and page [id 1
                // NOT_FRIEND, id 2] replace row 0 and append id 2 at row 1.
                currentItemPositionInList = getUserPositionInFriendList(userFromNewList, friendList);
                if (currentItemPositionInList == -1) {
                    friendList.add(newUserList.get(i));
                } else if(isUserRelationshipNeedUpdate(userFromNewList, friendList.get(currentItemPositionInList))) {
                    friendList.set(currentItemPositionInList, userFromNewList);
                }
            }
        }
    }

    private int getUserPositionInFriendList(User user, List<User> friendList) {
        for(int i = 0; i < friendList.size(); i++) {
            if(friendList.get(i).id == user.id) {
                return i;
            }
        }
        return -1;
    }

    private boolean isUserRelationshipNeedUpdate(User user, User userFromFriendList) {
        // Only the raw int relation codes are compared, so other changed fields such as the
        // nickname do not cause a replace.
        return user.relationship != userFromFriendList.relationship;
    }

    @Override
    public void onRelationshipStateChanged(int positionList, UserRelationship newRelationShip) {
        // Only a change to NOT_FRIEND removes the row; for example, a sent invitation keeps the
        // row with its new icon.
        if(newRelationShip == UserRelationship.NOT_FRIEND) {
            removeAt(positionList);
        }
    }

    public void removeAt(int position) {
        // Positions at or past the end are ignored; notifyItemRemoved updates just that one row.
        if(position < friendList.size()) {
            friendList.remove(position);
            notifyItemRemoved(position);
        }
    }
}
