/*
 * Shows the result of recognising a picture: the target image, a title with the count of linked
 * duties, and a list of those duties. From here the user can open a duty's details, start a new
 * duty from the same image and target id, or report a wrong recognition. Reporting sets RESULT_OK
 * and closes the screen. All inputs come from three intent extras written by buildIntent and read
 * once in onCreate.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.DutyFlowAdapter;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.DutyFlowItemClick;
import com.garrino.snapschool.ui.utils.UiImage;
import com.garrino.snapschool.ui.widget.HeaderDialog;

import java.util.ArrayList;
import java.util.List;

public class RecoResultActivity extends BaseActivity implements DutyFlowItemClick {

    private static final String EXTRA_DUTIES = "EXTRA_DUTIES";
    private static final String EXTRA_TARGET_URL = "EXTRA_TARGET_URL";
    private static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";

    private TextView title;
    private DutyFlowAdapter adapter;
    private ImageView targetPicture;
    private ArrayList<Duty> duties;
    private String targetUrl;
    private String targetId;


    /**
     * The duty list goes in as a serializable extra, and onCreate reads it back with an unchecked
     * cast.
     */
    public static Intent buildIntent(Context context, ArrayList<Duty> duties, String targetUrl, String targetId){
        Intent intent = new Intent(context, RecoResultActivity.class);
        intent.putExtra(EXTRA_DUTIES, duties);
        intent.putExtra(EXTRA_TARGET_URL, targetUrl);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are filled only when the intent has extras; fillView runs in either case.
        if(getIntent() != null && getIntent().getExtras() != null){
            duties = (ArrayList<Duty>) getIntent().getExtras().get(EXTRA_DUTIES);
            targetUrl = getIntent().getExtras().getString(EXTRA_TARGET_URL);
            targetId = getIntent().getExtras().getString(EXTRA_TARGET_ID);
        }
        fillView();
    }

    private void fillView() {

        // The content view is set here rather than in onCreate, so every findViewById below must
        // come after it.
        setContentView(R.layout.activity_reco_result);

        initActionBar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new DutyFlowAdapter();
        recyclerView.setAdapter(adapter);
        title = (TextView) findViewById(R.id.resultsFoundTitle);
        targetPicture = (ImageView) findViewById(R.id.targetImage);

        findViewById(R.id.reportWrongReco).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWrongRecoDialog();
            }
        });

        findViewById(R.id.addDuty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDuty();
            }
        });

        displayTargetImage(targetUrl);

        updateDuties(duties);
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title leaves the toolbar showing only the Up arrow.
        getSupportActionBar().setTitle("");
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
    }

    @Override
    protected boolean needMoney() {
        return false;
    }


    private void displayTargetImage(String targetUrl){
        // Converts 260 by 300 dp to pixels, with the int cast dropping fractions; at a density of
        // 2.0 this gives 520 by 600 pixels for the crop.
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics());
        int desiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

        // The placeholder drawable stays in the view until the image at the target address loads.
        UiImage.glideMeCrop(Uri.parse(targetUrl), targetPicture, desiredWidth, desiredHeight,
                ContextCompat.getDrawable(this, R.drawable.ic_duty_image_placeholder));
    }


    private void showWrongRecoDialog() {
        final HeaderDialog dialog = new HeaderDialog();

        dialog.setColor(ContextCompat.getColor(this, R.color.wrongRecoDialog));
        dialog.setImage(R.drawable.wrong_reco_dialog_image, true);
        dialog.setMessage(getString(R.string.wrong_recognition_message));
        // Report tracks an analytics action, closes the dialog, sets RESULT_OK and finishes;
        // cancel only closes the dialog and keeps this screen.
        dialog.setButtons(getString(R.string.buttonReport), getString(android.R.string.cancel),
                new HeaderDialog.DialogButtonClickListener() {
                    @Override
                    public void onPositiveBtnClick() {


                        AnalyticsTrackers.trackAction(RecoResultActivity.this, R.string.ga_ScreenRecoResults, R.string.ga_ActionWrongReco);

                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        dialog.dismiss();
                    }
                });
        dialog.show(getSupportFragmentManager(), HeaderDialog.TAG);
    }

    private void addDuty() {
        // Opens duty creation with the recognised image and its target id, and leaves this screen
        // open underneath.
        AnalyticsTrackers.trackAction(this, R.string.ga_ScreenRecoResults, R.string.ga_ActionNewHomework);
        startActivity(DutyEditionActivity.buildLaunchIntent(this, Uri.parse(targetUrl), targetId));
    }

    private void updateDuties(List<Duty> duties){
        adapter.updateData(duties);
        // The title's format string gets the number of duties; for three duties it is filled with
        // 3.
        title.setText(getString(R.string.linked_duties_title, duties.size()));
    }

    @Override
    public void onDutyFlowItemClicked(Duty duty) {
        AnalyticsTrackers.trackAction(this, R.string.ga_ScreenRecoResults, R.string.ga_ActionRelatedHomework);
        // Unlike the main screen, details are opened with a plain start and not for a result, and
        // the duty is passed under the EXTRA_Duty key.
        startActivity(new Intent(this, DutyDetailActivity.class).putExtra("EXTRA_Duty", duty));
    }

}
