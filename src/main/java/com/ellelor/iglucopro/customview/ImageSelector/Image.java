/*
 * Holds one picture's file path and keeps Object's equals, so two instances with the same path are
 * not equal.
 */
package com.ellelor.iglucopro.customview.ImageSelector;

/**
 * One picture on the device, by its file path.
 */
public class Image {

    private String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
