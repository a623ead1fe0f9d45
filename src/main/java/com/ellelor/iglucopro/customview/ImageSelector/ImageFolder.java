/*
 * Holds a folder's name, its list of pictures and whether a camera cell comes first; the scanner
 * fills the list in place.
 */
package com.ellelor.iglucopro.customview.ImageSelector;

import java.util.ArrayList;

/**
 * A named group of pictures (one directory, or all of them), newest first.
 */
public class ImageFolder {

    private String name;
    /**
     * getImages returns this list itself, so callers add pictures straight into it.
     */
    private ArrayList<Image> images = new ArrayList<>();
    private boolean useCamera;

    public ImageFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * Whether the grid shows a camera cell before the pictures.
     */
    public boolean isUseCamera() {
        return useCamera;
    }

    public void setUseCamera(boolean useCamera) {
        this.useCamera = useCamera;
    }
}
