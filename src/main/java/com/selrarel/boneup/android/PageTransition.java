/*
 * Four page-slide animations for the training flipper, each sliding along the x property across
 * the given width in 350 ms. An "in" animation ends at x = 0; an "out" animation starts there and
 * leaves by one width to the right or left.
 */
package com.selrarel.boneup.android;

import android.animation.ObjectAnimator;

enum  PageTransition {
    IN_FROM_RIGHT() {
        @Override
        ObjectAnimator createAnimator(float width) {
            // The animator is created with no target; the flipper given it through setInAnimation
            // or setOutAnimation supplies the view it animates.
            ObjectAnimator animator = ObjectAnimator.ofFloat(null,"x", width, 0);
            animator.setDuration(350);
            return animator;
        }
    },
    IN_FROM_LEFT() {
        @Override
        ObjectAnimator createAnimator(float width) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(null,"x", -width, 0);
            animator.setDuration(350);
            return animator;
        }
    },
    OUT_TO_RIGHT() {
        @Override
        ObjectAnimator createAnimator(float width) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(null,"x", 0, width);
            animator.setDuration(350);
            return animator;
        }
    },
    OUT_TO_LEFT() {
        @Override
        ObjectAnimator createAnimator(float width) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(null,"x", 0, -width);
            animator.setDuration(350);
            return animator;
        }
    };

    abstract ObjectAnimator createAnimator(float width);

}
