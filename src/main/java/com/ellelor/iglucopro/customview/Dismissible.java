/*
 * Declares a single dismiss operation for implementers to provide.
 */
package com.ellelor.iglucopro.customview;

public interface Dismissible {
    void dismiss();
}
