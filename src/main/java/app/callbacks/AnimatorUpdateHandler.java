/*
 * Applies each animation frame: kind 0 scales the activity's splash logo by the animated float.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import ir.brimebex.app.MainActivity;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final MainActivity target;
    public AnimatorUpdateHandler(MainActivity a) { this.kind = 0; this.target = a; }
    @Override public final void onAnimationUpdate(ValueAnimator va) {
        switch (this.kind) {
            case 0: { // مقیاس لوگوی صفحهٔ شروع
        MainActivity a = this.target;
        // The animator must produce Float values, as ofFloat does, or this cast fails.
        float v = (float) va.getAnimatedValue();
        a.logoView.setScaleX(v); a.logoView.setScaleY(v);
            return;
        }
        }
    }
}
