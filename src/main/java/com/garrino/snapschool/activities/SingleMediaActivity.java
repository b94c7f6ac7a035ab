/*
 * Shows a single media item: onCreate reads a parcelable Node from the launching intent and closes
 * the screen at once if it is missing. Otherwise it sets up the toolbar and, for nodes of type
 * "image", puts a PhotoFragment built from the node's URL into the fragment container. Callers
 * should build the intent with buildIntent so the extra key matches the one read back.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.ui.media.photo.PhotoFragment;
import com.garrino.snapschool.ui.utils.richcontent.Node;

public class SingleMediaActivity extends BaseActivity {
    public final static String EXTRA_NODE = "EXTRA_NODE";

    private Node mediaNode;

    /**
     * Stores the node under EXTRA_NODE, the key onCreate reads with getParcelableExtra, so the
     * Node must survive parcelling.
     */
    public static Intent buildIntent(final Context context, final Node mediaNode) {
        Intent intent = new Intent(context, SingleMediaActivity.class);
        intent.putExtra(EXTRA_NODE, mediaNode);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_media);

        Intent intent = getIntent();
        if (intent != null) {
            mediaNode = intent.getParcelableExtra(EXTRA_NODE);
        }

        // Finishing when there is no node keeps bindView from dereferencing a null mediaNode; this
        // covers both a missing intent and a missing extra.
        if (mediaNode != null) {
            bindView();
        } else {
            finish();
        }
    }

    private void bindView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clears the title so the toolbar shows only the up navigation.
        setTitle(null);

        // Only "image" nodes get a fragment, so any other type leaves the container empty;
        // TextUtils.equals also accepts a null type without throwing.
        if (TextUtils.equals(mediaNode.getType(), "image")) {
            switchToFragment(PhotoFragment.class, PhotoFragment.buildBundle(new Image(Uri.parse(mediaNode.getUrl()))));
        }
    }

    /**
     * Looks up a fragment already registered under the class's canonical name and creates one with
     * args only if none exists. Replace then puts it into fragmentContainer under that same tag,
     * so later lookups find it.
     */
    public void switchToFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        String key = fragmentClass.getCanonicalName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(key);

        if (fragment == null) {
            fragment = Fragment.instantiate(this, key, args);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, key)
                .commit();
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // Nothing to do here
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }
}
