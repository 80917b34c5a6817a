/*
 * Animates a view's layout height between 0 and its content height over 300 ms, writing one height
 * per animator frame. Both directions go through the shared animate helper, which drives a
 * ValueAnimator and writes each value into the layout params, while the listener passed in decides
 * what happens at start and end. In both directions the height goes back to WRAP_CONTENT at the
 * end, so later content changes resize the view normally.
 */
package com.norvivia.provisioner.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Expands a view from a height of 0 to its measured height, and collapses it back.
 */
public class ViewAnimation {

    private static final long DURATION = 300;

    public interface AnimListener {

        void onStart();

        void onFinish();
    }

    public static void expand(final View view, final AnimListener animListener) {

        // Measures at the parent's current width with unbounded height, so getMeasuredHeight gives
        // the height the content wants; a parent not yet laid out has width 0 here.
        int width = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Set to 0 before the view becomes visible so it does not show at full size before the
        // first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        animate(view, 0, view.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animListener.onStart();
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to its own height, so that rows shown later still fit
                setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                animListener.onFinish();
            }
        });
    }

    public static void collapse(final View view) {

        // Starts from the height of the last measure pass, which is what the view shrinks from.
        animate(view, view.getMeasuredHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    private static void animate(final View view, int from, int to, AnimatorListenerAdapter listener) {

        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight(view, (Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(listener);
        animator.setDuration(DURATION);
        animator.start();
    }

    private static void setHeight(View view, int height) {

        view.getLayoutParams().height = height;
        view.requestLayout();
    }
}
