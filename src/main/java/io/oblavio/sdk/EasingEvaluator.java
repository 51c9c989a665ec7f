/*
 * Cubic ease-in-out evaluator for property animations: the first half of the fraction accelerates
 * from the start value and the second half decelerates into the end value.
 */
package io.oblavio.sdk;

import android.animation.TypeEvaluator;

public class EasingEvaluator implements TypeEvaluator<Number> {
    private float duration;

    public EasingEvaluator(float duration) {
        this.duration = duration;
    }

    @Override
    public Number evaluate(float fraction, Number startValue, Number endValue) {
        return easeInOutCubic(duration * fraction, startValue.floatValue(), endValue.floatValue() - startValue.floatValue(), duration);
    }

    private float easeInOutCubic(float currentTime, float startValue, float changeInValue, float duration) {

        // Duration cancels out, so any nonzero duration gives the same curve. Example with
        // duration 100: fraction 0.25 gives 0.0625 of the change, 0.5 gives half, and 0.75 gives
        // 0.9375.
        float time = (currentTime / (duration / 2));
        if (time < 1)
            return changeInValue / 2 * time * time * time + startValue;
        time -= 2;
        return changeInValue / 2 * (time * time * time + 2) + startValue;
    }
}
