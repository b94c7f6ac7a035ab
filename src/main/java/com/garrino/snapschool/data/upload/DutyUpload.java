/*
 * Uploads a duty. The intent carries the image URIs and the Duty itself. The duty is sent as
 * DutyWSParams JSON, and the web call either edits the existing duty or posts a new one, depending
 * on its id.
 */
package com.garrino.snapschool.data.upload;

import android.content.Intent;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.util.ArrayList;

import retrofit.mime.MultipartTypedOutput;

/**
 * Description d'une question posée.
 */
public class DutyUpload extends ImageUpload {
    public static final String EXTRA_DUTY_PARAMS = "EXTRA_DUTY_PARAMS";

    private final Duty duty;

    public DutyUpload(Intent intent) {
        super( intent );
        // Reads back what addArgumentsToIntent stored; the image URIs were already read by the
        // super constructor.
        duty =  intent.getParcelableExtra( EXTRA_DUTY_PARAMS );
    }

    public static Intent addArgumentsToIntent(Intent intent, Duty duty ) {
        // Only the images that getImagesToUpload picks from duty.images become URIs. They are
        // copied into an ArrayList because the intent extra takes one.
        ImageUpload.addArgumentsToIntent( intent, new ArrayList<>(DutyImageUtilsKt.getImagesToUpload(duty.images)) );
        intent.putExtra( DutyUpload.EXTRA_DUTY_PARAMS, duty );
        return intent;
    }

    @Override
    public ImageUploadType getType() {
        return ImageUploadType.DUTY;
    }

    @Override
    protected Object getContentParams() {
        return new DutyWSParams(duty);
    }

    @Override
    public PostDutyOrResponseWSResponse doUpload(MultipartTypedOutput content) {
        // An id of -1 marks a duty not yet on the server, so it is posted; any other id edits that
        // duty. For example, id 42 calls editDutyImmediate(42, content).
        return (duty.id != -1) ? DataProvider.DutyWS.editDutyImmediate(duty.id, content) : DataProvider.DutyWS.postDuty(content);
    }

    @Override
    public String getTitle(){
        return duty.title;
    }

    @Override
    public void copyToIntent(Intent uploadComplete) {
        // The completion intent gets the duty under UploadService.EXTRA_UPLOADED_DUTY rather than
        // under this class's own key.
        uploadComplete.putExtra( UploadService.EXTRA_UPLOADED_DUTY, duty );
    }
}
