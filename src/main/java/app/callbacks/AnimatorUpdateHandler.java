/*
 * Applies each animation frame in one of two ways, chosen by the constructor. Kind 0 scales the
 * activity's splash logo by the animated float. Kind 1 asks the wrapped view's parent to redraw.
 * The second View argument is not stored.
 */
package app.callbacks;

import android.animation.ValueAnimator;
import android.view.View;

import a0.ViewWrapper;
import f.ContainerWrapper;

import ir.brimebex.app.MainActivity;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target; // MainActivity یا ViewWrapper
    public AnimatorUpdateHandler(MainActivity a) { this.kind = 0; this.target = a; }
    public AnimatorUpdateHandler(ViewWrapper w, View ignored) { this.kind = 1; this.target = w; }
    @Override public final void onAnimationUpdate(ValueAnimator va) {
        switch (this.kind) {
            case 0: { // مقیاس لوگوی صفحهٔ شروع
        MainActivity a = (MainActivity) this.target;
        // The animator must produce Float values, as ofFloat does, or this cast fails.
        float v = (float) va.getAnimatedValue();
        a.splashLogo.setScaleX(v); a.splashLogo.setScaleY(v);
            return;
        }
            default: { // بازترسیم والد
        ViewWrapper it = (ViewWrapper) this.target;
        ((View) ((ContainerWrapper) it.wrapped).view.getParent()).invalidate();
            return;
        }
        }
    }
}
