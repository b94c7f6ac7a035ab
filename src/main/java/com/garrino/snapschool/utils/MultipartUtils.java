/*
 * Appends parts to a Retrofit multipart body under fixed part names and returns the same output,
 * so calls can be chained.
 */
package com.garrino.snapschool.utils;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedOutput;

public class MultipartUtils {

    private static final String PARAMETER_REQUEST_KEY = "parameter";
    /**
     * Each image reuses this name, so several images become several parts sharing the key.
     */
    private static final String IMAGE_REQUEST_KEY = "file[]";

    public static MultipartTypedOutput addParameter(MultipartTypedOutput output, TypedOutput parameter) {
        output.addPart(PARAMETER_REQUEST_KEY, parameter);
        return output;
    }

    public static MultipartTypedOutput addImage(MultipartTypedOutput output, TypedOutput image) {
        output.addPart(IMAGE_REQUEST_KEY, image);
        return output;
    }

}
