/*
 * Builds intents for callers to start: one that views the URL stored in a string resource, and
 * plain-text share intents built from either a string resource id or a literal.
 */
package com.garrino.snapschool.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrino.snapschool.R;

public class SnapSchoolIntentUtils {

    public static Intent getOurApplicationsIntent(Context ctx){
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
        googlePlayIntent.setData(Uri.parse(ctx.getString(R.string.garrino_url)));
        return googlePlayIntent;
    }

    /**
     * Resolves the resource id to text, then delegates to the String overload.
     */
    public static Intent getShareIntent(Context ctx, int idShareText){
        return  getShareIntent(ctx.getString(idShareText));

    }

    public static Intent getShareIntent(String shareText){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The text/plain type lets any app that accepts plain text receive the share.
        sendIntent.setType("text/plain");
        return sendIntent;
    }
}
