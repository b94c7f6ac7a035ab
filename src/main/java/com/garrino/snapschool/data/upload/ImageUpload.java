/*
 * Base for uploads that send a JSON parameter block plus images to the web service. Subclasses
 * supply the parameters, the web call, a kind and a title. This class reads the image URIs from an
 * intent and builds a multipart body: the JSON part first, then one part per image that could be
 * opened. It sums those images' sizes and hands the total to the progress listener before the
 * subclass call sends the body. The final doUpload(Context, listener) runs both steps in order and
 * returns the web service reply.
 */
package com.garrino.snapschool.data.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.utils.MultipartUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

/**
 * Description d'un téléchargement d'image vers le ws.
 */
public abstract class ImageUpload {

    public static final String EXTRA_IMAGES_URI_LIST = "EXTRA_IMAGES_URI_LIST";

    /**
     * Set once from the intent; if the extra was never put, this is null and addImagesToContent
     * throws.
     */
    private final ArrayList<Uri> imageUriList;

    /**
     * Counted again from zero by each call to buildUploadRequest.
     */
    private long imageTotalSize = 0L;

    public ImageUpload(Intent intent ) {
        imageUriList =  intent.getParcelableArrayListExtra( EXTRA_IMAGES_URI_LIST );
    }

    public static void addArgumentsToIntent(Intent intent, ArrayList<Uri> imagesUri ) {
        intent.putParcelableArrayListExtra( EXTRA_IMAGES_URI_LIST, imagesUri );
    }

    public abstract ImageUploadType getType();

    /**
     * @return le conteneur d'informations spécifique aux requetes posée sur le ws.
     */
    protected abstract Object getContentParams();

    /**
     * @param content Contenu de la requete au ws.
     * @return Réponse du ws
     */
    protected abstract PostDutyOrResponseWSResponse doUpload(MultipartTypedOutput content);

    /**
     * @return Titre pour le requete. (Ce titre est visible par l'utilisateur)
     */
    public abstract String getTitle();

    public abstract void copyToIntent(Intent uploadComplete);

    public MultipartTypedOutput buildUploadRequest(Context context, ProgressUploadListener uploadListener) {
        MultipartTypedOutput uploadContent = buildBaseUploadContent();
        // Reset before adding images, so a second build on the same object does not add to the
        // earlier total.
        imageTotalSize = 0L;
        addImagesToContent(uploadContent, context, uploadListener);

        // The listener gets the total only after every image has been sized, so its progress
        // percentages are measured against the full body; skipped images count for nothing.
        uploadListener.setImageTotalSize(imageTotalSize);
        return uploadContent;
    }

    private MultipartTypedOutput buildBaseUploadContent() {
        MultipartTypedOutput uploadContent = new MultipartTypedOutput();
        Gson gson = new GsonBuilder().create();
        String contentParams = gson.toJson(getContentParams());
        // Built before any image is added, so the JSON parameter part precedes the image parts in
        // the body.
        return MultipartUtils.addParameter(uploadContent, new TypedString(contentParams));
    }

    private void addImagesToContent(MultipartTypedOutput uploadContainer, Context context, ProgressUploadListener uploadListener) {

        // An empty URI list yields a body with only the parameter part and a total of 0.
        int nbImage = imageUriList.size();

        for ( int i = 0; i < nbImage; i++ ) {
            // Récupération du chemin de l'image
            String path = ImageUploadUtils.getRealPathFromUri( context.getContentResolver(), imageUriList.get(i) );
            // Each URI is first resolved to a file path through the content resolver, since the
            // file part is built from a path.
            addImageToContainer( uploadContainer, path, uploadListener );
        }
    }

    private void addImageToContainer(MultipartTypedOutput uploadContent, String path, ProgressUploadListener uploadListener) {
        ProgressTypedFile typedFile = ProgressTypedFile.build(path, uploadListener);
        // build may return null; such an image is left out of both the body and the total.
        if(typedFile != null) {
            // Example: files of 300 and 200 bytes give a total of 500.
            imageTotalSize += typedFile.length();
            MultipartUtils.addImage(uploadContent, typedFile);
        }
    }

    public final PostDutyOrResponseWSResponse doUpload(Context context, ProgressUploadListener uploadListener) {
        // Potentiellement blocking
        MultipartTypedOutput uploadContent = buildUploadRequest(context, uploadListener);
        // Calls the abstract overload, which makes the subclass's web call and blocks until the
        // reply comes back.
        return doUpload(uploadContent);
    }
}
