/*
 * Helpers that split a duty's images for saving and manage the numbered spots drawn on them. An
 * image with id 0 counts as new: its URI is collected for upload and its local file is checked for
 * existence. Images with a nonzero id only contribute their id. Spots from all images share one
 * numbering, which the spot functions use to sort, find, relabel and allocate the next spot.
 */
package com.garrino.snapschool.utils

import android.content.ContentResolver
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.garrino.snapschool.data.model.Duty
import com.garrino.snapschool.data.model.Image
import com.garrino.snapschool.data.model.Spot
import com.garrino.snapschool.data.upload.ImageUploadUtils
import com.garrino.snapschool.ui.assetsEdition.SpotView
import java.io.File

/**
 * Only nonzero ids are kept, so ids 0, 5 and 7 give [5, 7].
 */
fun getImagesToKeep(allImages: List<Image>): IntArray {
    return allImages
            .filter { image -> image.id != 0 }
            .map { image -> image.id }
            .toIntArray()

}

fun getImagesToUpload(allImages: List<Image>): List<Uri> {
    return allImages.filter { image -> image.id == 0 }.map { image -> image.uri }

}


fun getUrisOfImages(allImages: List<Image>): List<Uri> {
    return allImages.map { image -> image.uri }
}

fun allPicturesExist(contentResolver: ContentResolver, images: List<Image>): Boolean {
    // Images with a nonzero id pass without a file check, so only new images must resolve to an
    // existing local file.
    return images.all { image -> image.id != 0 || pictureExist(contentResolver, image.uri) }
}

fun pictureExist(contentResolver: ContentResolver, uri: Uri): Boolean {
    val path = ImageUploadUtils.getRealPathFromUri(contentResolver, uri)
    val file = File(path)
    return file.exists()

}

fun getAllSpots(duty: Duty): List<Spot> {
    return duty.images
            .filter { image -> image.hasSpots() }
            .flatMap { image -> image.spots }
            .sortedBy { spot -> spot.number }

}

/**
 * Sets the text of every spot with this number in every image; a null list changes nothing, and
 * the map is run only for that side effect.
 */
fun updateSpotDescription(spotNumber: Int, spotDescription: String, images: List<Image>?) {
    images?.filter { image -> image.hasSpots() && image.spots.any { spot -> spot.number == spotNumber } }
            ?.map { image ->
                image.spots.filter { spot -> spot.number == spotNumber }
                        .map { spot -> spot.text = spotDescription }

            }
}

fun invertSpotViewScale(view: View, scale: Float) {
    if (view is ViewGroup) {
        // Scaling direct SpotView children by the inverse of the parent's scale cancels it, so
        // scale 2 gives 0.5 and the markers keep their on-screen size.
        val appliedScale = 1 / scale

        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is SpotView) {
                child.scaleX = appliedScale
                child.scaleY = appliedScale
            }


        }

    }
}

fun getNextSpotNumber(images: List<Image>): Int {
    // Returns the highest spot number plus one, or 1 when no image has spots; numbers 1 and 3 give
    // 4.
    return images
            .filter { image -> image.hasSpots() }
            .flatMap { image -> image.spots }
            .map { spot -> spot.number }
            .maxOrNull()?.plus(1) ?: 1
}

fun getSpotByNumber(image: Image, number: Int): Spot {
    // first() throws NoSuchElementException when no spot has this number.
    return image.spots.filter { spot -> spot.number == number }.first()
}
