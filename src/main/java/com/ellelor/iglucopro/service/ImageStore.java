/*
 * download opens the address, passes the stream to FileStorage.writeStream with the media
 * directory and the name, and counts a zero-length result as failure. saveImage runs it on a fresh
 * instance and reduces the result to a boolean.
 */
package com.ellelor.iglucopro.service;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an attachment (food photo, voice memo) from its address and keeps it in the media
 * directory under the given name; the writing is FileStorage's.
 */
public class ImageStore {

    private static final String MEDIA_DIR = "GlucoCareMedia/";

    /**
     * Returns true when the file was written whole.
     */
    public static boolean saveImage(Context context, String url, String name) {
        return new ImageStore().download(context, url, name) != null;
    }

    /**
     * Returns the stored file, or null when the address could not be read.
     */
    public File download(Context context, String url, String name) {
        InputStream in = null;
        // openStream blocks on the network, and Android rejects network use on the main thread, so
        // callers must call this from a worker thread.
        try {
            in = new URL(url).openStream();
            File file = new FileStorage().writeStream(MEDIA_DIR, name, in);
            return file.length() > 0 ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
