/*
 * Builds a per-property description of an animation from an animator resource or from a list of
 * ObjectAnimators. For each animator it records the property's value holders in propertyValues,
 * and an AnimationTiming with delay, duration, interpolator and repeat settings in timings, both
 * keyed by property name. Equality, hashing and toString use timings only.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

public final class MotionSpec {
    public final SimpleArrayMap timings = new SimpleArrayMap();
    public final SimpleArrayMap propertyValues = new SimpleArrayMap();

    /**
     * Returns null when the resource inflates to nothing or when any exception occurs, after
     * logging a warning with the id in hex. This includes the IllegalArgumentException that
     * createFromAnimators throws for a child that is not an ObjectAnimator.
     */
    public static MotionSpec createFromResource(Context context, int id) {
        try {
            Animator animatorLoadAnimator = AnimatorInflater.loadAnimator(context, id);
            if (animatorLoadAnimator instanceof AnimatorSet) {
                // A set is flattened to its direct children only, and a single animator is wrapped
                // in a one-element list.
                return createFromAnimators(((AnimatorSet) animatorLoadAnimator).getChildAnimations());
            }
            if (animatorLoadAnimator != null) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(animatorLoadAnimator);
                return createFromAnimators(arrayList);
            }
            return null;
        } catch (Exception e) {
            Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(id), e);
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException at the first element that is not an ObjectAnimator, so no
     * spec is returned. Two animators with the same property name overwrite each other, and the
     * later one's values and timing win in both maps.
     */
    public static MotionSpec createFromAnimators(ArrayList list) {
        MotionSpec motionSpec = new MotionSpec();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Animator animator = (Animator) list.get(i);
            if (!(animator instanceof ObjectAnimator)) {
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
            }
            ObjectAnimator objectAnimator = (ObjectAnimator) animator;
            String propertyName = objectAnimator.getPropertyName();
            PropertyValuesHolder[] values = objectAnimator.getValues();
            SimpleArrayMap simpleArrayMap = motionSpec.propertyValues;
            simpleArrayMap.put(propertyName, values);
            String propertyName2 = objectAnimator.getPropertyName();
            long startDelay = objectAnimator.getStartDelay();
            long duration = objectAnimator.getDuration();
            TimeInterpolator timeInterpolator = objectAnimator.getInterpolator();
            // The three framework interpolator types are swapped for the shared instances in
            // Interpolators, with null treated like AccelerateDecelerate. Any other interpolator
            // is kept as is.
            if ((timeInterpolator instanceof AccelerateDecelerateInterpolator) || timeInterpolator == null) {
                timeInterpolator = Interpolators.defaultInterpolator;
            } else if (timeInterpolator instanceof AccelerateInterpolator) {
                timeInterpolator = Interpolators.accelerateInterpolator;
            } else if (timeInterpolator instanceof DecelerateInterpolator) {
                timeInterpolator = Interpolators.decelerateInterpolator;
            }
            AnimationTiming timing = new AnimationTiming();
            timing.repeatCount = 0;
            timing.repeatMode = 1;
            timing.delay = startDelay;
            timing.duration = duration;
            timing.interpolator = timeInterpolator;
            timing.repeatCount = objectAnimator.getRepeatCount();
            timing.repeatMode = objectAnimator.getRepeatMode();
            motionSpec.timings.put(propertyName2, timing);
        }
        return motionSpec;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MotionSpec) {
            // Two specs with equal timings compare equal even when their property values differ,
            // and hashCode follows the same rule.
            return this.timings.equals(((MotionSpec) obj).timings);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.timings.hashCode();
    }

    @Override
    public final String toString() {
        return "\n" + MotionSpec.class.getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + this.timings + "}\n";
    }
}
