/*
 * Tells duty uploads from response uploads, e.g. for notification action buttons.
 */
package com.garrino.snapschool.data.upload;

public enum ImageUploadType {
    DUTY, RESPONSE
}
