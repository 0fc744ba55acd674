package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public abstract class AnimatorSetUtils {
    // Prepends an empty animator spanning the longest child so the set lasts as long as its slowest member.
    public static void padToLongestDuration(AnimatorSet set, ArrayList list) {
        int size = list.size();
        long j = 0;
        for (int i = 0; i < size; i++) {
            Animator animator = (Animator) list.get(i);
            long startDelay = animator.getStartDelay();
            long duration = animator.getDuration() + startDelay;
            j = Math.max(j, duration);
        }
        Animator animator2 = ValueAnimator.ofInt(0, 0);
        animator2.setDuration(j);
        list.add(0, animator2);
        set.playTogether(list);
    }
}
