package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public abstract class AnimatorSetUtils {
    // Prepends an empty animator spanning the longest child so the set lasts as long as its slowest member.
    public static void padToLongestDuration(AnimatorSet set, ArrayList list) {
        int size = list.size();
        long longest = 0;
        for (int i = 0; i < size; i++) {
            Animator animator = (Animator) list.get(i);
            long startDelay = animator.getStartDelay();
            long duration = animator.getDuration() + startDelay;
            longest = Math.max(longest, duration);
        }
        Animator spacer = ValueAnimator.ofInt(0, 0);
        spacer.setDuration(longest);
        list.add(0, spacer);
        set.playTogether(list);
    }
}
