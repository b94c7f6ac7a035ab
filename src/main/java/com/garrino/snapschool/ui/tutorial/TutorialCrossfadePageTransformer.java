/*
 * Turns the tutorial pager's slide into a crossfade with parallax. transformPage pins each page in
 * place and, while it is mid-scroll, fades it and passes it to the text and image helpers. Those
 * helpers shift individual child views by a page-width ratio times the scroll position. Pages are
 * told apart by their view id, which TutorialFragment sets to the page's layout id.
 */
package com.garrino.snapschool.ui.tutorial;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garrino.snapschool.R;

public class TutorialCrossfadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        final int pageWidth = page.getWidth();

        // Shifting by -position times the width cancels the pager's own horizontal movement, so
        // pages overlap instead of sliding. For example, at position 0.5 on a 1000 px page the
        // page moves by -500 px. Pages at exactly -1 or 1 are left untouched.
        if (position != -1 && position != 1) {
            ViewCompat.setTranslationX(page, pageWidth * -position);
        }

        // only pages being scrolled (non-integer position) are faded and shifted
        if (position != (int) position) {
            // Alpha falls from 1 at the center to 0 one page away; at -0.25 it is 0.75.
            ViewCompat.setAlpha(page, 1 - Math.abs(position));
            transformPageText(page, position, pageWidth);
            transformPageImage(page, position, pageWidth);
        }
    }

    private void transformPageText(View page, float position, int pageWidth) {
        final View textHead = page.findViewById(R.id.heading);
        final View textContent = page.findViewById(R.id.content);
        final View separator = page.findViewById(R.id.separator);
        final View textContentMembers = page.findViewById(R.id.content_members);
        final View textContentDutyAnswer = page.findViewById(R.id.content_duty_answer);

        setUpViewTransformation(textHead, pageWidth, position);
        setUpViewTransformation(textContent, pageWidth, position);
        // A smaller ratio moves a view less, so the separator gets half the parallax of the text.
        setUpViewTransformation(separator, pageWidth / 2, position);
        setUpViewTransformation(textContentDutyAnswer, pageWidth, position);
        setUpViewTransformation(textContentMembers, pageWidth, position);
    }

    private void transformPageImage(View page, float position, int pageWidth) {
        // Matches the id TutorialFragment assigned from the layout resource. The final page has no
        // case, so only its text moves.
        switch (page.getId()) {
            case R.layout.fragment_tutorial01:
                transformPage1Image(page, position, pageWidth);
                break;
            case R.layout.fragment_tutorial02:
                transformPage2Image(page, position, pageWidth);
                break;

            case R.layout.fragment_tutorial03:
                transformPage3Image(page, position, pageWidth);
                break;

            case R.layout.fragment_tutorial04:
                transformPage4Image(page, position, pageWidth);
                break;
            default:
                break;
        }
    }


    private void transformPage1Image(View page, float position, int pageWidth) {
        final View tutorialStep1snap = page.findViewById(R.id.tutorial_01_snap);
        final View tutorialStep1Bubble = page.findViewById(R.id.tutorial_01_bubble);

        setUpViewTransformation(tutorialStep1snap, pageWidth / 4, position);
        setUpViewTransformation(tutorialStep1Bubble, pageWidth, position);
    }

    private void transformPage2Image(View page, float position, int pageWidth) {
        final View tutorialStep2Sheet = page.findViewById(R.id.tutorial_02_sheet);
        final View tutorialStep2Bubble = page.findViewById(R.id.tutorial_02_bubble);
        final View tutorialStep2Mobile = page.findViewById(R.id.tutorial_02_mobile);

        setUpViewTransformation(tutorialStep2Sheet, pageWidth / 4, position);
        setUpViewTransformation(tutorialStep2Bubble, pageWidth, position);
        setUpViewTransformation(tutorialStep2Mobile, pageWidth / 2, position);
    }

    private void transformPage3Image(View page, float position, int pageWidth) {
        final View tutorialStep3HandLeft = page.findViewById(R.id.tutorial_03_handleft);
        final View tutorialStep3HandRight = page.findViewById(R.id.tutorial_03_handright);

        // The negative ratio sends the left hand the opposite way from the right hand, so the two
        // spread apart or come together.
        setUpViewTransformation(tutorialStep3HandLeft, - pageWidth / 4, position);
        setUpViewTransformation(tutorialStep3HandRight, pageWidth / 4, position);
    }

    private void transformPage4Image(View page, float position, int pageWidth) {
        final View tutorialStep4Boy = page.findViewById(R.id.tutorial_04_boy);
        final View tutorialStep4HandBoy= page.findViewById(R.id.tutorial_04_hand_boy);
        final View tutorialStep4Mobile = page.findViewById(R.id.tutorial_04_mobile);

        // The ratio is a quarter width whose sign depends on the scroll direction, then scaled by
        // position. For example, width 800 at position -0.5 gives ratio 200 and an offset of -100;
        // either direction yields a leftward or zero shift.
        setUpViewTransformation(tutorialStep4Boy, computePostionBoy(pageWidth, position), position);
        setUpViewTransformation(tutorialStep4HandBoy, computePostionBoy(pageWidth, position), position);
        setUpViewTransformation(tutorialStep4Mobile, computePostionMobileBoy(pageWidth, position), position);
    }

    /**
     * Views missing from a page's layout are null and skipped, so one helper serves every page.
     */
    private void setUpViewTransformation(View image, float translateRatio, float position) {
        if (image != null) {
            ViewCompat.setTranslationX(image, translateRatio * position);
            ViewCompat.setAlpha(image, 1 - Math.abs(position));
        }
    }

    private float computePostionMobileBoy(float pageWidth, float position) {
        // The sign of the ratio follows the sign of position, so the product with position is
        // never negative. For example, width 800 at -0.5 gives -400 times -0.5, which is 200, so
        // the phone always shifts right or stays put.
        return position <= 0 ? -pageWidth / 2 : pageWidth / 2;
    }

    private float computePostionBoy(float pageWidth, float position) {
        return position <= 0 ? pageWidth / 4 : -pageWidth / 4;
    }
}
