/*
 * Queries MediaStore for the path of every picture, newest added first, and groups the paths into
 * folders off the calling thread. scan starts a thread that runs loadFolders and hands its list to
 * the callback. loadFolders adds each picture to the all-pictures folder and to the folder named
 * after its parent directory, using the same Image object in both.
 */
package com.ellelor.iglucopro.customview.ImageSelector;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellelor.iglucopro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the device's pictures through MediaStore on a worker thread. The folders reach the
 * callback on that thread: first one with every picture, then one per directory.
 */
public class ImageScanner {

    public interface ImageScanCallback {
        void onScanned(ArrayList<ImageFolder> imageFolders);
    }

    public static void scan(final Context context, final ImageScanCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onScanned(loadFolders(context));
            }
        }).start();
    }

    private static ArrayList<ImageFolder> loadFolders(Context context) {
        ImageFolder all = new ImageFolder(context.getString(R.string.imageselector_all_images));
        all.setUseCamera(true);
        // Insertion order is kept, and rows arrive newest first, so folders are listed by their
        // newest picture.
        LinkedHashMap<String, ImageFolder> folders = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields a list with only the empty all-pictures folder.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null) {
                        continue;
                    }
                    Image image = new Image(path);
                    all.getImages().add(image);
                    // Folders are keyed by the directory's own name only, so /a/Camera and
                    // /b/Camera end up in one folder.
                    String dir = new File(path).getParentFile().getName();
                    if (!folders.containsKey(dir)) {
                        folders.put(dir, new ImageFolder(dir));
                    }
                    folders.get(dir).getImages().add(image);
                }
            } finally {
                cursor.close();
            }
        }
        ArrayList<ImageFolder> result = new ArrayList<>();
        result.add(all);
        result.addAll(folders.values());
        return result;
    }
}
