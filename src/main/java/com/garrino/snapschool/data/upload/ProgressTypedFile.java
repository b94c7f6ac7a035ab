/*
 * A multipart image file part that reports each chunk written to the request to a
 * ProgressUploadListener. build returns null when there is no path or no file, and otherwise takes
 * the MIME type from ImageUploadUtils. writeTo copies the file in 4096-byte chunks and calls
 * transferred with the size of each one.
 */
package com.garrino.snapschool.data.upload;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

/**
 * Image file part that tells its listener each chunk written to the request.
 */
public class ProgressTypedFile extends TypedFile {

    private static final int BUFFER_SIZE = 4096;

    private final ProgressUploadListener listener;

    private ProgressTypedFile(String mimeType, File file, ProgressUploadListener listener) {
        super(mimeType, file);
        this.listener = listener;
    }

    /**
     * @return null when there is no path or no file at that path.
     */
    public static ProgressTypedFile build(String path, ProgressUploadListener listener) {
        // The check is made here so a bad path gives null at once, instead of a failure while the
        // request is being written; callers must handle null.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return new ProgressTypedFile(ImageUploadUtils.getMimeType(path), new File(path), listener);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The listener gets one call per read. For example, a 10000-byte file usually reads as
        // 4096, 4096 and 1808, which add up to the file size.
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = new FileInputStream(file());
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Reported after the write returns, so the running total counts bytes already
                // handed to the request stream.
                listener.transferred(read);
            }
        } finally {
            // Runs even when a write throws, so the file handle is always released.
            in.close();
        }
    }
}
