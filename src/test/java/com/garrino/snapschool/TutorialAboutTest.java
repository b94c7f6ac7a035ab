/*
 * Runs the tutorial and the About tab from the launcher against the backend. The first test reads
 * the tutorial stats from the server, pages through the tutorial with its button, and checks that
 * its end leads to the main screen and sign-in and that a relaunch skips it. The second signs in,
 * opens the About tab and checks each entry's outgoing intent: the mails and share through a
 * chooser, the outcomes of the rating dialog, the two social links and the company screen. tap
 * draws frames so the pager's scroll completes, chosen unwraps a chooser, and rate opens the
 * rating dialog and sets its stars.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.garrino.snapschool.activities.AuthenticationActivity;
import com.garrino.snapschool.activities.GarriNoActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.activities.TutorialActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Stats;
import com.garrino.snapschool.modules.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: the tutorial and the About tab, run from the launcher against the backend replacement.
 * That the first screen is the tutorial holding the server's stats is LauncherTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialAboutTest {

    @Test
    public void theTutorialShowsTheStatsOnTheirPagesThenLeadsToSignInAndIsNotShownAgain() throws Exception {
        AppRun.pointAppAtBackend();
        // The stats are fetched directly and formatted with the default NumberFormat, as the
        // expected texts need them, e.g. 12345 gives "12,345" in an English locale.
        Stats stats = DataProvider.DataWS.getTutorialStats().toBlocking().single().stats;
        NumberFormat f = NumberFormat.getInstance();
        TutorialActivity tutorial = (TutorialActivity) AppRun.launch();
        Button button = (Button) tutorial.findViewById(R.id.tutorialButton);

        String homework = tutorial.getString(R.string.tutorial_content_01, f.format(stats.nbrExams), f.format(stats.nbrResponses));
        // The stats arrive asynchronously, so the first page's text is polled for.
        AppRun.waitUntil(() -> AppRun.visibleTexts(tutorial).contains(homework));
        tap(tutorial, button);
        assertTrue(AppRun.visibleTexts(tutorial).contains(tutorial.getString(R.string.tutorial_content_02, f.format(stats.nbrMembers))));
        // Three more taps, four in all, reach the last page, whose button reads the start label.
        tap(tutorial, button);
        tap(tutorial, button);
        tap(tutorial, button);
        assertTrue(AppRun.visibleTexts(tutorial).contains(tutorial.getString(R.string.tutorial_heading_end)));
        assertEquals(tutorial.getString(R.string.tutorialStart), button.getText().toString());

        tap(tutorial, button);
        // The last tap starts the main screen, which opens authentication because nobody is signed
        // in.
        Activity main = AppRun.follow(tutorial);
        assertTrue(main instanceof MainActivity);
        assertTrue(AppRun.next(main) instanceof AuthenticationActivity);

        // A second launch goes straight to the main screen, so the tutorial is not shown again.
        Activity again = AppRun.launch();
        assertTrue(again instanceof MainActivity);
        assertTrue(AppRun.next(again) instanceof AuthenticationActivity);
    }

    @Test
    public void theAboutTabMailsSharesRatesLinksAndOpensTheCompanyPage() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("ann");
        Activity main = AppRun.launch();
        // Opens the About tab from the menu.
        main.findViewById(R.id.menu_info).performClick();
        AppRun.idle();

        // Each mail entry opens a chooser; the mail inside is checked for action, address, subject
        // and text.
        main.findViewById(R.id.aboutIdea).performClick();
        assertMail(main, chosen(main), R.string.ideaMailTitle);
        main.findViewById(R.id.aboutProblem).performClick();
        assertMail(main, chosen(main), R.string.supportMailTitle);

        main.findViewById(R.id.aboutRecommend).performClick();
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.shareApp), share.getStringExtra(Intent.EXTRA_TEXT));

        // Rate again while its dialog is added: the same dialog stays.
        main.findViewById(R.id.aboutRate).performClick();
        // The queued work runs so the dialog is added, and rate's own click on the same entry
        // keeps that one dialog.
        AppRun.idle();
        // Three stars send an idea mail through a chooser.
        rate(main, 3);
        assertMail(main, chosen(main), R.string.ideaMailTitle);
        // With no store app, four stars open nothing and the app goes on; with one, they open its page.
        shadowOf(main.getApplication()).checkActivities(true);
        rate(main, 4);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Registers an activity that views market links, so four stars now open the app's store
        // page.
        ComponentName store = new ComponentName("store.example", "store.example.Details");
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, details);
        rate(main, 4);
        assertEquals(Uri.parse("market://details?id=com.garrino.snapschool"), shadowOf(main).getNextStartedActivity().getData());
        // Restores the default so later starts are recorded whether or not they resolve.
        shadowOf(main.getApplication()).checkActivities(false);

        // Each social link opens a view intent whose host is checked.
        main.findViewById(R.id.aboutFacebook).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "www.facebook.com");
        main.findViewById(R.id.aboutTwitter).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "twitter.com");

        main.findViewById(R.id.aboutUs).performClick();
        // The company screen is a separate activity, idled before its texts are read.
        Activity company = AppRun.next(main);
        AppRun.idle();
        assertTrue(company instanceof GarriNoActivity);
        assertTrue(AppRun.visibleTexts(company).contains(company.getString(R.string.aboutUsText)));
    }

    /**
     * Each call clicks the rate entry, sets the stars on the dialog's rating bar and runs the
     * looper so the choice takes effect.
     */
    private static void rate(Activity main, int stars) {
        main.findViewById(R.id.aboutRate).performClick();
        AppRun.idle();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.star_rating_bar)).setRating(stars);
        AppRun.idle();
    }

    /**
     * The intent the next started chooser offers.
     */
    private static Intent chosen(Activity activity) {
        // Consumes the next started activity, asserts it is a chooser and returns the intent it
        // wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Checks the action, the mailto address and the subject taken from the given string resource.
     */
    private static void assertMail(Activity activity, Intent mail, int subject) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals(activity.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The session's credentials stay out of the mail.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains(PreferenceHelper.getAccessToken()));
    }

    /**
     * Compares only the action and the host, not the full URL.
     */
    private static void assertView(Intent intent, String host) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(host, intent.getData().getHost());
    }

    /**
     * Taps the view, then draws the window frame by frame so that the pager's smooth scroll runs.
     */
    private static void tap(Activity activity, View view) {
        view.performClick();
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
