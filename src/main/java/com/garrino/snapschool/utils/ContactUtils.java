/*
 * Opens an email composer addressed to the support address, prefilled with a localized subject and
 * a body that embeds device details. ACTION_SENDTO with a mailto: URI limits the handlers to mail
 * apps, and the intent is shown through a chooser. The two public methods differ only in their
 * subject and body resources. A null context makes either one do nothing.
 */
package com.garrino.snapschool.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrino.snapschool.R;

public class ContactUtils {

    private static final String MAIL_TO = "mailto:";
    private static final String SUPPORT_EMAIL_ADDRESS = "support@mail.example";

    public static void mailUsForSupport(final Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(MAIL_TO + SUPPORT_EMAIL_ADDRESS)); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.supportMailTitle));

            // The supportMailBody resource must accept five format arguments in this order: device
            // type, OS version, fixed app version string, language and country.
            String body = String.format(
                    context.getString(R.string.supportMailBody),
                    DeviceInfoHelper.getDeviceType(),
                    DeviceInfoHelper.getOSVersion(),
                    "2.2.5",
                    DeviceInfoHelper.getLanguage(),
                    DeviceInfoHelper.getCountry(context));

            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sendChooserTitle)));
        }
    }

    /**
     * Same flow as mailUsForSupport, but uses the idea subject and body resources.
     */
    public static void mailUsForIdea(final Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(MAIL_TO + SUPPORT_EMAIL_ADDRESS)); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.ideaMailTitle));

            // The ideaMailBody resource must take the same five arguments in the same order as the
            // support body.
            String body = String.format(
                    context.getString(R.string.ideaMailBody),
                    DeviceInfoHelper.getDeviceType(),
                    DeviceInfoHelper.getOSVersion(),
                    "2.2.5",
                    DeviceInfoHelper.getLanguage(),
                    DeviceInfoHelper.getCountry(context));

            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sendChooserTitle)));
        }
    }

}
