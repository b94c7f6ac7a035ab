/*
 * Merges up to three friend-list replies into one user list, in argument order: friends first,
 * then invitations, then requests.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.User;

import java.util.ArrayList;
import java.util.List;

public class FriendsWSResponse extends BaseWSResponse {

    public List<User> user = new ArrayList<>();

    public FriendsWSResponse(FriendsWSResponse friendsWSResponse, FriendsWSResponse friendsWSResponseInvitation, FriendsWSResponse friendsWSResponseRequest) {

        // A source is skipped when it or its user list is null, so any of the three may be absent.
        // Users found in more than one source are added again each time.
        if(friendsWSResponse != null && friendsWSResponse.user != null) {
            user.addAll(friendsWSResponse.user);
        }
        if(friendsWSResponseInvitation != null && friendsWSResponseInvitation.user != null) {
            user.addAll(friendsWSResponseInvitation.user);
        }
        if(friendsWSResponseRequest != null && friendsWSResponseRequest.user != null) {
            user.addAll(friendsWSResponseRequest.user);
        }
    }

}
