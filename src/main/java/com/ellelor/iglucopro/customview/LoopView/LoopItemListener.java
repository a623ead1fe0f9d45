/*
 * Set on LoopView through setListener and called once each time a settle animation ends.
 */
package com.ellelor.iglucopro.customview.LoopView;

/**
 * Told the index of the item the wheel has settled on.
 */
public interface LoopItemListener {
    void onItemSelected(int index);
}
