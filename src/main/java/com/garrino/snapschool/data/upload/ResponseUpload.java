/*
 * Uploads an answer to a duty. The intent carries the duty id, its title, the ResponseWSParams and
 * the image URIs. The params are sent as the JSON part, and the body is always posted against the
 * duty id; there is no edit path as in DutyUpload. copyToIntent puts the same id, title and params
 * into the completion intent, through the helper that also fills the launch intent.
 */
package com.garrino.snapschool.data.upload;

import android.content.Intent;
import android.net.Uri;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.params.ResponseWSParams;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;

import java.util.ArrayList;

import retrofit.mime.MultipartTypedOutput;

/**
 * Description d'une réponse donnée.
 */
public class ResponseUpload extends ImageUpload {

    public static final String EXTRA_RESPONSE_DUTY_TITLE = "EXTRA_RESPONSE_DUTY_TITLE";
    public static final String EXTRA_RESPONSE_DUTY_ID = "EXTRA_RESPONSE_DUTY_ID";
    public static final String EXTRA_RESPONSE_PARAMS = "EXTRA_RESPONSE_PARAMS";

    private final int responseDutyId;
    private String responseDutyTitle;
    private final ResponseWSParams responseParams;

    public ResponseUpload(Intent intent) {
        super(intent);
        // A missing id extra reads as -1 and is passed on as is.
        responseDutyId =  intent.getIntExtra( EXTRA_RESPONSE_DUTY_ID, -1 );
        // Not final, but nothing here reassigns it after construction.
        responseDutyTitle = intent.getStringExtra( EXTRA_RESPONSE_DUTY_TITLE );

        responseParams = intent.getParcelableExtra( EXTRA_RESPONSE_PARAMS );
    }

    public static Intent addArgumentsToIntent(Intent intent, int responseDutyId, String responseDutyTitle, ResponseWSParams responseParams, ArrayList<Uri> urisList) {
        ImageUpload.addArgumentsToIntent(intent, urisList);

        // Shared with copyToIntent, so launch and completion intents use the same keys and values.
        addMoreArgs( intent, responseDutyId, responseDutyTitle, responseParams );

        return intent;
    }

    private static void addMoreArgs(Intent intent, int responseDutyId, String responseDutyTitle, ResponseWSParams responseParams) {
        intent.putExtra( ResponseUpload.EXTRA_RESPONSE_DUTY_ID, responseDutyId );
        intent.putExtra( ResponseUpload.EXTRA_RESPONSE_DUTY_TITLE, responseDutyTitle );
        intent.putExtra( ResponseUpload.EXTRA_RESPONSE_PARAMS, responseParams );
    }

    @Override
    public ImageUploadType getType() {
        return ImageUploadType.RESPONSE;
    }

    @Override
    protected Object getContentParams() {
        // The params are sent as they are, without wrapping, unlike DutyUpload, which builds
        // DutyWSParams from its Duty.
        return responseParams;
    }

    @Override
    public PostDutyOrResponseWSResponse doUpload(MultipartTypedOutput content) {
        return DataProvider.DutyResponseWS.postDutyResponse(responseDutyId, content);
    }

    @Override
    public String getTitle() {
        // Title of the duty being answered, shown to the user; null if the extra was absent.
        return responseDutyTitle;
    }

    @Override
    public void copyToIntent(Intent uploadComplete) {
        addMoreArgs( uploadComplete, responseDutyId, responseDutyTitle, responseParams );
    }

}
