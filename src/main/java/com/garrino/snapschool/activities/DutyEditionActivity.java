/*
 * Edits a duty before it is posted or changed: its images with their numbered spots, the texts of
 * the form, level, subject and expiry date. The image strip and the pager share duty.images; an
 * observer on the strip rebuilds the spot rows, which are always saved into the images before
 * being rebuilt. Validation reads the form into the duty, checks the pictures and spot texts
 * locally, asks the ws to pre-validate, then lets the user post as is or boosted, and hands the
 * duty to UploadService. The duty is kept in the instance state, so edits survive recreation.
 */
package com.garrino.snapschool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.data.model.StudyDescription;
import com.garrino.snapschool.data.model.Subject;
import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.upload.DutyUpload;
import com.garrino.snapschool.modules.LocaleHelper;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.common.PictureRetrieverListener;
import com.garrino.snapschool.ui.dutyEditionScreen.EditableImageRecyclerAdapter;
import com.garrino.snapschool.ui.dutyEditionScreen.ImagePagerAdapter;
import com.garrino.snapschool.ui.utils.UiText;
import com.garrino.snapschool.ui.widget.HeaderDialog;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.garrino.snapschool.ui.widget.ListDialogInputWithImage;
import com.garrino.snapschool.ui.widget.SpotWithTextView;
import com.garrino.snapschool.ui.widget.StudyInputWithImage;
import com.garrino.snapschool.ui.widget.SubjectInputWithImage;
import com.garrino.snapschool.ui.widget.TimestampInputWithImage;
import com.garrino.snapschool.ui.widget.ValidateDutyDialog;
import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Form of a duty to post or to edit: its images (with their spots), title, exercise, description,
 * level, subject and expiry date. Validation checks it with the ws, then hands it to UploadService.
 */
public class DutyEditionActivity extends BaseActivity implements PictureRetrieverListener, SpotWithTextView.Listener {

    private static final String EXTRA_DUTY = "EXTRA_DUTY";
    private static final String STATE_DUTY = "STATE_DUTY";
    /**
     * Request code of the photo view; results with this code are handled only if PictureRetriever
     * does not claim it first in onActivityResult.
     */
    private static final int CODE_PHOTO_VIEW = 3;

    private Duty duty;
    private PictureRetriever pictureRetriever;
    private EditableImageRecyclerAdapter imageAdapter;
    private ImagePagerAdapter pagerAdapter;
    private LinearLayout spotsContainer;
    /**
     * The spots shown by the rows of spotsContainer, in the same order.
     */
    private List<Spot> shownSpots = new ArrayList<>();
    private InputWithImage title, exercise, description;
    private StudyInputWithImage level;
    private SubjectInputWithImage subject;
    private TimestampInputWithImage expiry;
    private View validateButton;
    private Subscription preValidateSubscription;

    /**
     * New duty with the pictures of the device.
     */
    public static Intent buildLaunchIntent(Context context, ArrayList<Uri> pictureUris) {
        Duty duty = new Duty();
        for (Uri uri : pictureUris) {
            duty.images.add(new Image(uri));
        }
        return buildLaunchIntent(context, duty);
    }

    /**
     * New duty on a recognised page: its image is already on the ws, so it is kept by its id.
     */
    public static Intent buildLaunchIntent(Context context, Uri targetImageUri, String targetId) {
        Duty duty = new Duty();
        // targetId must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // otherwise. The image starts with no spots.
        duty.images.add(new Image(Integer.parseInt(targetId), targetImageUri, new ArrayList<Spot>()));
        return buildLaunchIntent(context, duty);
    }

    /**
     * Edition of an existing duty.
     */
    public static Intent buildLaunchIntent(Context context, Duty duty) {
        return new Intent(context, DutyEditionActivity.class).putExtra(EXTRA_DUTY, duty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty_edition);

        // After recreation the saved duty, with the form values readForm put in it, wins over the
        // intent's original.
        duty = savedInstanceState != null ? (Duty) savedInstanceState.getParcelable(STATE_DUTY) : (Duty) getIntent().getParcelableExtra(EXTRA_DUTY);
        pictureRetriever = new PictureRetriever(this);
        // Called with a null bundle on a first launch as well.
        pictureRetriever.onRestoreInstanceState(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.duty_edition_title);

        // Images come first so the spot rows exist before the form is filled.
        bindImages();
        bindForm();

        validateButton = findViewById(R.id.editionValidate);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    private void bindImages() {
        pagerAdapter = new ImagePagerAdapter(this, duty.images);
        ((ViewPager) findViewById(R.id.editionImagePager)).setAdapter(pagerAdapter);

        // The strip edits the same list object the pager was given, so additions and removals are
        // visible to both without copying.
        imageAdapter = new EditableImageRecyclerAdapter(duty.images, this, pictureRetriever, true);
        // Both adapters show duty.images: the strip adds and removes, the pager and the spots follow.
        imageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onImagesChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onImagesChanged();
            }
        });
        RecyclerView imageList = (RecyclerView) findViewById(R.id.editionImageList);
        imageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imageList.setAdapter(imageAdapter);

        spotsContainer = (LinearLayout) findViewById(R.id.editionSpots);
        showSpots();
    }

    private void bindForm() {
        title = (InputWithImage) findViewById(R.id.editionTitle);
        exercise = (InputWithImage) findViewById(R.id.editionExercise);
        description = (InputWithImage) findViewById(R.id.editionDescription);
        level = (StudyInputWithImage) findViewById(R.id.editionLevel);
        subject = (SubjectInputWithImage) findViewById(R.id.editionSubject);
        expiry = (TimestampInputWithImage) findViewById(R.id.editionExpiry);

        title.setText(duty.title);
        exercise.setText(duty.excerciceName);
        description.setText(duty.description);
        // 0 means no expiry date, the same value readForm writes back when the field is empty.
        if (duty.expirationDate > 0) {
            expiry.setSavedDate(String.valueOf(duty.expirationDate));
        }
        // Labels are matched with the loaded lists, which then report the chosen items.
        subject.setText(duty.subject.label);
        subject.setDataSetListener(new ListDialogInputWithImage.OnDataSetListener<Subject>() {
            @Override
            public void onDataSet(Subject item) {
                // Clearing the choice stores an empty Subject instead of null, so
                // duty.subject.label stays readable.
                duty.subject = item != null ? item : new Subject();
            }
        });
        level.setText(duty.studyLevel.primary.label);
        level.setDataSetListener(new ListDialogInputWithImage.OnDataSetListener<StudyDescription>() {
            @Override
            public void onDataSet(StudyDescription item) {
                // Choosing the level that is already set keeps the secondary level; only a
                // different primary resets it.
                if (item != null && item.id != duty.studyLevel.primary.id) {
                    duty.studyLevel.primary = item;
                    // A secondary level belongs to the primary one it was chosen under.
                    duty.studyLevel.secondary.id = -1;
                    duty.studyLevel.secondary.label = null;
                }
                // The subjects are those of the level.
                subject.setDependentData(item != null ? duty : null);
            }
        });
        // The levels offered are those of the user's country.
        level.setDependentData(LocaleHelper.toLocale(PreferenceHelper.getUserCountry()));
    }

    private void onImagesChanged() {
        // The typed spot texts must be saved first, because showSpots discards the rows and
        // refills them from the spots' stored text.
        saveSpotTexts();
        pagerAdapter.notifyDataSetChanged();
        showSpots();
    }

    /**
     * One row per spot of the images, in number order.
     */
    private void showSpots() {
        // Rows are dropped and rebuilt from the spots currently in duty.images, and shownSpots is
        // replaced in the same step so the row order matches.
        spotsContainer.removeAllViews();
        shownSpots = DutyImageUtilsKt.getAllSpots(duty);
        for (Spot spot : shownSpots) {
            SpotWithTextView row = new SpotWithTextView(this);
            row.setNumber(spot.number);
            row.setText(spot.text);
            row.setListener(this);
            spotsContainer.addView(row);
        }
    }

    /**
     * Copies the texts typed in the spot rows into the spots of the images.
     */
    private void saveSpotTexts() {
        for (int i = 0; i < spotsContainer.getChildCount(); i++) {
            String text = ((SpotWithTextView) spotsContainer.getChildAt(i)).getText();
            // The text goes to the spot with that number in duty.images; if the image holding it
            // was removed, no image has that spot.
            DutyImageUtilsKt.updateSpotDescription(shownSpots.get(i).number, text, duty.images);
        }
    }

    @Override
    public void onDeleteSpotClick(int spotNumber) {
        // Texts are saved before removal, so the remaining rows keep what was typed.
        saveSpotTexts();
        for (Spot spot : shownSpots) {
            if (spot.number == spotNumber) {
                for (Image image : duty.images) {
                    // The spot is removed from whichever image holds it, and only that image's
                    // page in the pager is refreshed.
                    if (image.hasSpots() && image.getSpots().remove(spot)) {
                        pagerAdapter.refresh(image);
                    }
                }
            }
        }
        showSpots();
    }

    public void startPhotoViewActivity(ArrayList<Image> images, int index) {
        // Saving first means the images passed to the photo view carry the current spot texts.
        saveSpotTexts();
        startActivityForResult(PhotoViewActivity.buildIntent(this, images, index, true), CODE_PHOTO_VIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pictureRetriever.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == CODE_PHOTO_VIEW && resultCode == RESULT_OK) {
            // The images come back with their spots; the rows are rebuilt from them, not saved.
            ArrayList<Image> images = data.getParcelableArrayListExtra(PhotoViewActivity.EXTRA_PHOTO_LIST);
            // The rows are removed before the strip changes, so if clear or addImageList notify
            // the observer, saveSpotTexts finds no rows and cannot write the old texts over the
            // returned ones.
            spotsContainer.removeAllViews();
            imageAdapter.clear();
            imageAdapter.addImageList(images);
        } else {
            // A cancelled photo view, or any other request code, goes to BaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the image strip's adapter.
        imageAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPictureSelected(ArrayList<Uri> uris) {
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(new Image(uri));
        }
        imageAdapter.addImageList(images);
    }

    private void readForm() {
        duty.title = title.getSaveValue();
        duty.excerciceName = exercise.getSaveValue();
        duty.description = description.getSaveValue();
        // An empty expiry field stores 0; otherwise the saved value must parse as a long.
        duty.expirationDate = expiry.isEmpty() ? 0 : Long.parseLong(expiry.getSaveValue());
        // Spot texts live in the rows until saved, so reading the form includes them.
        saveSpotTexts();
    }

    private void validate() {
        readForm();
        // Checks run in order: the pictures must still exist on the device, then every spot needs
        // a text, and only then is the ws asked.
        if (!DutyImageUtilsKt.allPicturesExist(getContentResolver(), duty.images)) {
            showSnackbar(getString(R.string.duty_edition_missing_picture));
        } else if (!allSpotsHaveText()) {
            showSnackbar(getString(R.string.missing_description_for_spots));
        } else {
            // Disabled while the pre-validation request runs, so a second tap cannot start
            // another; both outcomes enable it again.
            validateButton.setEnabled(false);
            preValidateSubscription = DataProvider.DutyWS.preValidateDuty(new DutyWSParams(duty))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseWSResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            validateButton.setEnabled(true);
                            // Any failure, not only a ws error, shows the throwable's message.
                            showSnackbar(e.getMessage());
                        }

                        @Override
                        public void onNext(BaseWSResponse response) {
                            validateButton.setEnabled(true);
                            if (response.isSuccess()) {
                                showValidateDialog();
                            } else {
                                showSnackbar(UiText.getErrorMessage(response));
                            }
                        }
                    });
        }
    }

    private boolean allSpotsHaveText() {
        // A duty with no spots passes; a null or empty text on any spot fails.
        for (Spot spot : DutyImageUtilsKt.getAllSpots(duty)) {
            if (TextUtils.isEmpty(spot.text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts the duty as it is, or boosted (the boost-coloured button, hidden when already boosted).
     */
    private void showValidateDialog() {
        final ValidateDutyDialog dialog = new ValidateDutyDialog();
        dialog.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        dialog.setImage(R.drawable.ic_badge_boost, false);
        dialog.setMessage(getString(R.string.duty_edition_validate_message));
        dialog.setButtons(getString(R.string.duty_edition_post),
                duty.type == Duty.DUTY_TYPE_BOOSTED ? null : getString(R.string.duty_edition_boost),
                new HeaderDialog.DialogButtonClickListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        dialog.dismiss();
                        upload();
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        dialog.dismiss();
                        // The boost is set on the duty just before upload, so DutyUpload sends it
                        // as a boosted duty.
                        duty.type = Duty.DUTY_TYPE_BOOSTED;
                        upload();
                    }
                });
        dialog.setOnCancelListener(new ValidateDutyDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                // Nothing is sent; the form stays as it is.
            }
        });
        dialog.show(getSupportFragmentManager(), HeaderDialog.TAG);
    }

    private void upload() {
        // The upload runs in the service after this screen closes; its result is not reported
        // here.
        startService(DutyUpload.addArgumentsToIntent(new Intent(this, UploadService.class), duty));
        finish();
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form's current values are copied into the duty before it is parceled, so onCreate
        // can restore them.
        readForm();
        outState.putParcelable(STATE_DUTY, duty);
        pictureRetriever.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (preValidateSubscription != null) {
            // Cancels a pending pre-validation so its callbacks no longer touch the button or the
            // views.
            preValidateSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getSnackbarContainer() {
        return findViewById(R.id.coordinatorLayout);
    }
}
