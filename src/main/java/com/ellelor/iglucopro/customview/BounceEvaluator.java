/*
 * Adds a sine swing, peaking at mid-animation in the direction of travel, to an ease-out curve
 * 1-(1-f)².
 */
package com.ellelor.iglucopro.customview;

import android.animation.TypeEvaluator;

/**
 * Moves a float from start to end, overshooting the end and settling back onto it, for the popup
 * buttons that slide in and out. The amplitude is the height of the swing in the animated unit.
 */
public class BounceEvaluator implements TypeEvaluator<Float> {
    private float amplitude = 0;

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    // The swing is 0 at both ends, so the animation still starts at start and stops exactly at end.
    @Override
    public Float evaluate(float fraction, Float start, Float end) {
        float eased = 1 - (1 - fraction) * (1 - fraction);
        // Example with start 0, end 100 and amplitude 20: fraction 0.5 gives 75+20=95, and
        // fraction 0.8 gives about 96+11.8=107.8, which is past the end. When start equals end,
        // signum is 0 and there is no swing.
        float swing = amplitude * (float) Math.sin(Math.PI * fraction) * Math.signum(end - start);
        return start + (end - start) * eased + swing;
    }
}
