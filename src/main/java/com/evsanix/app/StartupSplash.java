/*
 * Full-screen view that paints the app background and draws the brand logo centered, recomputing
 * the logo's size on every draw. refreshBrand and both progress setters only request a redraw.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Tela de abertura que desenha a logomarca centralizada sobre o fundo do app. */
public final class StartupSplash extends View {
    public static final long DURATION_MS = 900L;
    private final BrandDrawable logo;

    public StartupSplash(Context context) {
        super(context);
        logo = new BrandDrawable(context.getResources());
        setBackgroundColor(EvsanixUi.BG);
        // Being clickable makes the splash consume touches instead of letting them reach views
        // beneath it.
        setClickable(true);
        setContentDescription("Abrindo MisticPlay");
    }

    public void refreshBrand() {
        invalidate();
    }
    public void setContentProgress(float value) {
        invalidate();
    }
    public void setProgress(float value) {
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is three fifths of the view or 300dp, whichever is smaller, and height keeps the
        // logo's aspect ratio. For a 1000px view at density 3 with a 200x100 logo, width is 600
        // and height 300.
        int width = Math.min(getWidth() * 3 / 5, EvsanixUi.dp(getContext(), 300));
        int height = width * logo.getIntrinsicHeight() / logo.getIntrinsicWidth();
        logo.setBounds((getWidth() - width) / 2, (getHeight() - height) / 2,
            (getWidth() + width) / 2, (getHeight() + height) / 2);
        logo.draw(canvas);
    }
}
