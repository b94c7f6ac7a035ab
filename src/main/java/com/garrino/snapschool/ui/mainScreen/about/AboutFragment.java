/*
 * Builds an about screen whose rows each start an outward action: one of two contact mails,
 * opening one of two fixed social pages, a share chooser for recommending the app, a star rating
 * dialog, or another activity. onCreateView inflates the layout and then wires every row through
 * bindViews, so the listeners live exactly as long as the inflated view. Each handler reads
 * getContext() when it is clicked rather than capturing a context at bind time. The social links
 * share one launcher that turns any launch failure into a toast instead of a crash.
 */
package com.garrino.snapschool.ui.mainScreen.about;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.GarriNoActivity;
import com.garrino.snapschool.ui.widget.StarRatingDialog;
import com.garrino.snapschool.utils.ContactUtils;
import com.garrino.snapschool.utils.SnapSchoolIntentUtils;

public class AboutFragment extends Fragment {

    /**
     * The simple class name, available to callers that need a string tag for this fragment.
     */
    public static final String TAG = AboutFragment.class.getSimpleName();

    private static final String FACEBOOK_URL = "https://www.facebook.com/example.page/";
    private static final String TWITTER_URL = "https://twitter.com/example_account";

    public AboutFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty Bundle so getArguments() returns a non-null, empty bundle rather than
     * null.
     */
    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would give the view two parents.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        bindViews(root);
        return root;
    }

    /**
     * Every id looked up here must exist in fragment_about, since a null lookup would throw on
     * setOnClickListener.
     */
    private void bindViews(View root) {
        View idea = root.findViewById(R.id.aboutIdea);
        idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtils.mailUsForIdea(getContext());
            }
        });

        View problem = root.findViewById(R.id.aboutProblem);
        problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtils.mailUsForSupport(getContext());
            }
        });

        View followFacebook = root.findViewById(R.id.aboutFacebook);
        followFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNativeWebView(FACEBOOK_URL);
            }
        });

        View followTwitter = root.findViewById(R.id.aboutTwitter);
        followTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNativeWebView(TWITTER_URL);
            }
        });

        View recommend = root.findViewById(R.id.aboutRecommend);
        recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SnapSchoolIntentUtils.getShareIntent(getContext(), R.string.shareApp);
                // createChooser shows the system picker with the share title on every click, even
                // when the user has set a default app for the intent.
                startActivity(Intent.createChooser(intent, getContext().getString(R.string.share)));
            }
        });

        View rate = root.findViewById(R.id.aboutRate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using the child fragment manager ties the dialog to this fragment rather than to
                // the hosting activity.
                StarRatingDialog.showDialog(getChildFragmentManager(), new StarRatingDialog.MailOrStoreRatingListener(getContext()));
            }
        });

        View aboutUs = root.findViewById(R.id.aboutUs);
        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GarriNoActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * With flags 0, Intent.parseUri turns a plain https string into an ACTION_VIEW intent on that
     * address, so whichever installed app handles the link opens it in its own task. Any
     * exception, such as a parse error or no app able to handle the link, is caught and shown as a
     * long toast.
     */
    private void launchNativeWebView(String uri) {
        try {
            startActivity(Intent.parseUri(uri, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(getContext(), "Url error", Toast.LENGTH_LONG).show();
        }
    }
}
