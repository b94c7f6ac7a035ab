/*
 * Lets the user toggle four notification settings with switches, and each change is sent to the
 * server as a full profile update. A switch listener builds UserWSParams from the profile stored
 * in PreferenceHelper. It adds notification settings read from the stored preferences, with only
 * the toggled flag replaced. updateProfile then subscribes on a new thread and observes on the
 * main thread. The stored preference is written only on a successful response. On a refusal or
 * error the switch is set back and a snackbar reports the outcome. fillViews runs after bindViews,
 * so the switches show the stored preferences.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.params.NotificationSettingsWSParams;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.common.BaseFragment;
import com.garrino.snapschool.ui.widget.SafeSwitchCompat;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationFragment extends BaseFragment {
	private View rootView;

	private SafeSwitchCompat friendRequest;
	private SafeSwitchCompat examResponse;
	private SafeSwitchCompat examResponseOwner;
	private SafeSwitchCompat examResponseFavorite;

	public NotificationFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching to the container, which only supplies layout
		// parameters.
		rootView = inflater.inflate(R.layout.fragment_notification, container, false);
		bindViews(rootView);
		return rootView;
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Filling after super means the values from PreferenceHelper overwrite any checked state
		// the framework restored into the switches.
		fillViews();
	}

	private void bindViews(View root) {
		// Each id must exist in fragment_notification as a SafeSwitchCompat, or the cast or the
		// listener setup fails.
		friendRequest = (SafeSwitchCompat) root.findViewById(R.id.notificationFriendRequest);
		examResponse = (SafeSwitchCompat) root.findViewById(R.id.notificationExamResponse);
		examResponseOwner = (SafeSwitchCompat) root.findViewById(R.id.notificationExamResponseOwner);
		examResponseFavorite = (SafeSwitchCompat) root.findViewById(R.id.notificationResponseFavorite);

		friendRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean newValue) {
				// For example, switching friend requests on while the other three stored flags are
				// false sends friendRequest true and the other three false. The request also
				// carries the stored email, login, study level, birthdate and city.
				UserWSParams userWSParams = buildUserWSParams()
						.setNotificationSettings(buildNotificationWSParams().setFriendRequest(newValue).build())
						.build();
				updateProfile(userWSParams, new OnProfileSentListener() {
					@Override
					public void success() {
						// The preference is written only after the server accepts the change, so
						// the next toggle's buildNotificationWSParams reads confirmed values.
						PreferenceHelper.setNotificationFriendRequest(newValue);
					}

					@Override
					public void error() {
						// Puts the switch back to its value before the tap.
						friendRequest.setCheckedSafe(!newValue, false);
					}
				});
			}
		});

		// Follows the same pattern as friendRequest: override one flag, persist it on success,
		// revert the switch on error.
		examResponse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean newValue) {
				UserWSParams userWSParams = buildUserWSParams()
						.setNotificationSettings(buildNotificationWSParams().setExamResponse(newValue).build())
						.build();
				updateProfile(userWSParams, new OnProfileSentListener() {
					@Override
					public void success() {
						PreferenceHelper.setNotificationExamResponse(newValue);
					}

					@Override
					public void error() {
						examResponse.setCheckedSafe(!newValue, false);
					}
				});
			}
		});

		examResponseOwner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean newValue) {
				UserWSParams userWSParams = buildUserWSParams()
						.setNotificationSettings(buildNotificationWSParams().setExamResponseOwner(newValue).build())
						.build();
				updateProfile(userWSParams, new OnProfileSentListener() {
					@Override
					public void success() {
						PreferenceHelper.setNotificationExamResponseOwner(newValue);
					}

					@Override
					public void error() {
						examResponseOwner.setCheckedSafe(!newValue, false);
					}
				});
			}
		});

		examResponseFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean newValue) {
				UserWSParams userWSParams = buildUserWSParams()
						.setNotificationSettings(buildNotificationWSParams().setExamResponseFavorite(newValue).build())
						.build();
				updateProfile(userWSParams, new OnProfileSentListener() {
					@Override
					public void success() {
						PreferenceHelper.setNotificationExamResponseFavorite(newValue);
					}

					@Override
					public void error() {
						examResponseFavorite.setCheckedSafe(!newValue, false);
					}
				});
			}
		});
	}

	private void fillViews() {
		// These are the same four getters that buildNotificationWSParams reads, so the screen and
		// the outgoing settings agree.
		friendRequest.setCheckedSafe(PreferenceHelper.getNotificationFriendRequest(), false);
		examResponse.setCheckedSafe(PreferenceHelper.getNotificationExamResponse(), false);
		examResponseOwner.setCheckedSafe(PreferenceHelper.getNotificationExamResponseOwner(), false);
		examResponseFavorite.setCheckedSafe(PreferenceHelper.getNotificationExamResponseFavorite(), false);
	}

	private void updateProfile(UserWSParams userWSParams, OnProfileSentListener listener) {
		// Each call starts its own request on a new thread, and nothing keeps the subscription.
		// Results are observed on the main thread because the listener changes switches and shows
		// snackbars.
		DataProvider.UserWS
				.updateUserProfile(userWSParams)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(onProfileSent(listener));
	}

	private Observer<BaseWSResponse> onProfileSent(final OnProfileSentListener listener) {
		return new Observer<BaseWSResponse>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// A thrown error is a refusal too: the switch goes back to the stored setting.
				listener.error();
				Snackbar.make(rootView, R.string.updateProfileError, Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(BaseWSResponse baseWSResponse) {
				// A response that arrives but reports no success is handled like an error: the
				// switch reverts and the error snackbar shows.
				if (baseWSResponse.isSuccess()) {
					listener.success();
					Snackbar.make(rootView, R.string.updateProfileSuccess, Snackbar.LENGTH_SHORT).show();
				} else {
					listener.error();
					Snackbar.make(rootView, R.string.updateProfileError, Snackbar.LENGTH_SHORT).show();
				}
			}
		};
	}

	private UserWSParams.Builder buildUserWSParams() {
		// Every profile field is taken from PreferenceHelper, so the update resends the stored
		// profile with only the notification settings changed.
		return new UserWSParams.Builder()
				.setEmail(PreferenceHelper.getUserMail())
				.setLogin(PreferenceHelper.getUserNickname())
				.setStudyLevel(
						new StudyLevelWSParams.Builder()
								.setPrimary(PreferenceHelper.getUserStudyLevelPrimary())
								.setSecondary(PreferenceHelper.getUserStudyLevelSecondary())
								.build())
				.setBirthdate(PreferenceHelper.getUserBirthday())
				.setLocation(PreferenceHelper.getUserCity());
	}

	private NotificationSettingsWSParams.Builder buildNotificationWSParams() {
		// Starts from all four stored flags, and each caller then overrides just the flag its
		// switch controls.
		return new NotificationSettingsWSParams.Builder()
				.setFriendRequest(PreferenceHelper.getNotificationFriendRequest())
				.setExamResponse(PreferenceHelper.getNotificationExamResponse())
				.setExamResponseOwner(PreferenceHelper.getNotificationExamResponseOwner())
				.setExamResponseFavorite(PreferenceHelper.getNotificationExamResponseFavorite());
	}

	@Override
	protected boolean needScreenTrackingId() {
		return false;
	}

	/**
	 * Lets each switch give the shared observer its own persist step and revert step.
	 */
	private interface OnProfileSentListener {
		void success();

		void error();
	}
}
