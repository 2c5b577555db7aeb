/*
 * Supplies the app's dark theme colours and small factories that build styled text, rows, columns,
 * rounded backgrounds and buttons for remote-driven screens. Sizes given in dp go through dp() to
 * become pixels. button() chains text(), round() and remoteTarget(), so every button gets the same
 * look and the same focus ring. Icon draws one filled polygon, picked by a word in its name and
 * scaled to whatever size the view is laid out at.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Cores e construtores de views do tema escuro do MisticPlay. */
final class EvsanixUi {
    static final int BG = 0xFF101635;
    static final int CARD = 0xFF1D284C;
    static final int WHITE = 0xFFFFFFFF;
    static final int MUTED = 0xFFB4BCD8;
    static final int ACCENT = 0xFFA98BFF;

    private EvsanixUi() {}

    /**
     * Scales a dp value by the screen density and rounds to the nearest pixel: at density 2.0, 14
     * dp gives 28 px, and at 1.5, 1 dp gives 2, because 1.5 rounds up.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The size goes through setTextSize(int), so it is read as scaled pixels.
     */
    static TextView text(Context context, String value, int size, int colour, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(colour);
        text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return text;
    }

    static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Interactive rows and cards get a thin outline; chips and badges draw their own stroke. */
    static GradientDrawable round(Context context, int colour, int radius, boolean outline) {
        // The radius is in dp and is converted here; when an outline is drawn it is always 1 dp
        // wide.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(colour);
        shape.setCornerRadius(dp(context, radius));
        if (outline) shape.setStroke(dp(context, 1), 0x33FFFFFF);
        return shape;
    }

    static TextView button(Context context, String label, boolean primary) {
        // Primary buttons put background-coloured text on an accent fill with no outline; the
        // others put white text on the card colour with the outline, so one action in a row stands
        // out as the main one.
        TextView button = text(context, label, 15, primary ? BG : WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        button.setBackground(round(context, primary ? ACCENT : CARD, 10, !primary));
        remoteTarget(button, 10);
        return button;
    }

    /** Focus shows as a white ring in the foreground, so the caller's background stays. */
    static void remoteTarget(View view, int radius) {
        // Calling this replaces any focus listener set earlier on the view, and a focus listener
        // set later would replace the ring.
        view.setFocusable(true);
        view.setClickable(true);
        // The ring is built once per view with a transparent fill and is reused on every focus
        // change.
        GradientDrawable ring = round(view.getContext(), 0, radius, false);
        ring.setStroke(dp(view.getContext(), 2), WHITE);
        view.setOnFocusChangeListener((v, focused) -> v.setForeground(focused ? ring : null));
    }

    /** Um ícone simples: uma forma sólida por nome, na cor dada. */
    static final class Icon extends View {
        /**
         * Each row lists x,y pairs as fractions of the view's width and height, which onDraw
         * closes into one polygon.
         */
        private static final float[][] SHAPES = {
            {0.5f, 0, 0.95f, 0.2f, 0.85f, 0.7f, 0.5f, 1, 0.15f, 0.7f, 0.05f, 0.2f},
            {0.6f, 0, 0.15f, 0.6f, 0.45f, 0.6f, 0.35f, 1, 0.85f, 0.4f, 0.55f, 0.4f},
            {0.25f, 0, 0.75f, 0, 0.75f, 1, 0.25f, 1},
            {0.1f, 0.4f, 0.3f, 0.4f, 0.3f, 0.1f, 0.7f, 0.1f, 0.7f, 0.4f, 0.9f, 0.4f, 0.9f, 1, 0.1f, 1},
            {0.3f, 0, 0.7f, 0, 0.7f, 0.45f, 1, 0.6f, 1, 1, 0, 1, 0, 0.6f, 0.3f, 0.45f},
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] shape;

        Icon(Context context, String name, int colour) {
            super(context);
            paint.setColor(colour);
            // The first word found wins, in the order bolt, phone, lock, person; a name with none
            // of them gets row 0.
            int index = name.contains("bolt") ? 1 : name.contains("phone") ? 2
                : name.contains("lock") ? 3 : name.contains("person") ? 4 : 0;
            shape = SHAPES[index];
        }

        @Override protected void onDraw(Canvas canvas) {
            Path path = new Path();
            // Points are scaled to the current size on every draw, so the icon follows layout
            // changes; each row must hold an even count of numbers.
            for (int i = 0; i < shape.length; i += 2) {
                float x = shape[i] * getWidth(), y = shape[i + 1] * getHeight();
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
