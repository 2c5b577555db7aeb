/*
 * Builds a TV-style entry screen offering two choices, activation or login, each a focusable card
 * that runs a caller-supplied Runnable when clicked. All content is placed in design units on a
 * fixed 960x540 surface through place, and onLayout then scales and centers that surface to fit
 * whatever size the view receives. A card's look follows its focus: a focus change swaps in a new
 * CardFace, and hovering with a pointer requests focus. Explicit next-focus ids keep D-pad focus
 * on the two cards, and focusActivation lets the caller choose the starting card.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EntryChoiceView extends FrameLayout {
    /**
     * Fixed dp(960) by dp(540) container holding every element; onLayout scales and translates it
     * as a whole.
     */
    private final FrameLayout surface;
    /**
     * Kept so focusActivation can request focus on this card later.
     */
    private final FrameLayout activation;

    EntryChoiceView(Context context, Runnable activate, Runnable login) {
        super(context);
        // Clipping is off here and on the surface so the focused card's shadow glow, which spreads
        // past the card's bounds, is not cut off.
        setClipChildren(false);
        setClipToPadding(false);
        surface = new FrameLayout(context);
        surface.setClipChildren(false);
        surface.setClipToPadding(false);
        addView(surface, new LayoutParams(EvsanixUi.dp(context,960), EvsanixUi.dp(context,540)));

        TextView tag = copy("✣  Ativação MisticPlay", 10, true);
        tag.setGravity(Gravity.CENTER);
        tag.setBackground(EvsanixUi.round(context, 0xFF24272E, 16, false));
        place(surface, tag, 80, 112, 146, 27);
        place(surface, copy("Como você quer entrar?", 23, true), 80, 147, 800, 30);
        place(surface, copy("Você está a um passo da melhor experiência — com o capricho que só o MisticPlay tem.", 12, false), 80, 181, 800, 22);

        activation = card(true, activate);
        FrameLayout loginCard = card(false, login);
        place(surface, activation, 80, 216, 391, 174);
        place(surface, loginCard, 489, 216, 391, 174);
        // Ids must exist before the next-focus links below can refer to them.
        activation.setId(View.generateViewId());
        loginCard.setId(View.generateViewId());
        activation.setNextFocusRightId(loginCard.getId());
        loginCard.setNextFocusLeftId(activation.getId());
        // Pointing a direction at the card's own id keeps focus in place, so left from activation,
        // right from login, and up or down from either never leave the pair.
        activation.setNextFocusLeftId(activation.getId());
        loginCard.setNextFocusRightId(loginCard.getId());
        for (FrameLayout item : new FrameLayout[]{activation, loginCard}) {
            item.setNextFocusUpId(item.getId());
            item.setNextFocusDownId(item.getId());
        }

        // The chips run left to right with an 8-unit gap: 348, then 348+72+8=428, then
        // 428+76+8=512, ending at 611, which centers the row near the middle of the 960-unit
        // surface.
        String[] labels = {"ϟ  Rápido", "●  Seguro", "✣  Organizado"};
        int[] widths = {72, 76, 99};
        int left = 348;
        for (int i=0;i<labels.length;i++) {
            TextView item = copy(labels[i], 10, true);
            item.setGravity(Gravity.CENTER);
            GradientDrawable bg = EvsanixUi.round(context, 0xFF263642, 16, false);
            bg.setStroke(EvsanixUi.dp(context,1), 0xFF72808A);
            item.setBackground(bg);
            place(surface, item, left, 408, widths[i], 28);
            left += widths[i] + 8;
        }
        LinearLayout privacy = EvsanixUi.row(context);
        privacy.setGravity(Gravity.CENTER);
        privacy.addView(new EvsanixUi.Icon(context, "entry-lock", EvsanixUi.WHITE), new LinearLayout.LayoutParams(EvsanixUi.dp(context,13), EvsanixUi.dp(context,15)));
        privacy.addView(copy("  Seus dados servem só para conectar seu acesso.", 12, true));
        place(surface, privacy, 150, 448, 660, 24);
        // The background paints a flat dark fill, then a radial gradient centered at 40% width and
        // 70% height with a radius of 60% of the width; the shader is rebuilt on every draw, so it
        // follows the current bounds.
        setBackground(new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                c.drawColor(0xFF080D17);
                paint.setShader(new RadialGradient(getBounds().width()*.4f, getBounds().height()*.7f, getBounds().width()*.6f, new int[]{0xFF14273E,0xFF080D17}, null, Shader.TileMode.CLAMP));
                c.drawRect(getBounds(), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        });
    }

    /**
     * White text with font padding removed, so the fixed heights that place assigns fit the glyphs
     * more closely.
     */
    private TextView copy(String value, int size, boolean bold) {
        TextView text = EvsanixUi.text(getContext(), value, size, EvsanixUi.WHITE, bold);
        text.setIncludeFontPadding(false);
        return text;
    }
    /**
     * Sizes and offsets are design units converted with EvsanixUi.dp into layout params and
     * margins relative to the parent's top-left corner, so each caller passes surface or card
     * coordinates directly.
     */
    private void place(FrameLayout parent, View view, int x, int y, int width, int height) {
        LayoutParams params = new LayoutParams(EvsanixUi.dp(getContext(), width), EvsanixUi.dp(getContext(), height));
        params.leftMargin = EvsanixUi.dp(getContext(), x);
        params.topMargin = EvsanixUi.dp(getContext(), y);
        parent.addView(view, params);
    }

    private FrameLayout card(boolean activation, Runnable action) {
        FrameLayout card = new FrameLayout(getContext());
        // The tag and content description differ by card so each choice can be identified apart
        // from its visible text.
        card.setTag(activation ? "tv_entry_activate" : "tv_entry_login");
        card.setFocusable(true);
        // Focusable in touch mode so a tap or hover can focus the card and show the focused face.
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setClipChildren(false);
        card.setContentDescription(activation ? "Ver código de ativação por MAC" : "Entrar com login e senha");
        card.setBackground(new CardFace(false));
        // CardFace's focus flag is final, so each focus change installs a fresh drawable rather
        // than updating the current one.
        card.setOnFocusChangeListener((view, focus) -> view.setBackground(new CardFace(focus)));
        // Hovering with a pointer moves focus to the card
        card.setOnHoverListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocus();
            // Returning false leaves the hover event unconsumed.
            return false;
        });
        card.setOnClickListener(view -> action.run());

        FrameLayout icon = new FrameLayout(getContext());
        GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFED9BE6, activation ? 0xFFDA9CEA : 0xFF63CEF4});
        iconBg.setCornerRadius(EvsanixUi.dp(getContext(),13));
        icon.setBackground(iconBg);
        place(card, icon, 18, 16, 42, 42);
        place(icon, new EvsanixUi.Icon(getContext(), activation ? "entry-shield" : "entry-person", EvsanixUi.WHITE), 10, 9, 23, 24);

        TextView badge = copy(activation ? "COMPREI DE UM REVENDEDOR" : "TENHO MEU PROVEDOR", 9, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(EvsanixUi.round(getContext(), 0xFF7764B6, 11, false));
        place(card, badge, 18, 67, activation ? 167 : 136, 20);
        place(card, copy(activation ? "Ver código de ativação" : "Entrar com login e senha", 15, true), 18, 98, 355, 23);
        TextView body = copy(activation ? "Pegue seu MAC e envie ao seu revendedor. Ele libera o seu acesso na hora." : "Servidor, usuário e senha do seu provedor. Seu conteúdo aparece organizado em segundos.", 12, false);
        body.setLineSpacing(EvsanixUi.dp(getContext(),2),1f);
        place(card, body, 18, 126, 355, 42);
        TextView arrow = copy("›", 30, true);
        arrow.setGravity(Gravity.CENTER);
        place(card, arrow, 347, 24, 24, 34);
        return card;
    }

    void focusActivation() { activation.requestFocus(); }

    // Scales the fixed 960x540 design surface to fit the view and centers it
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed,left,top,right,bottom);
        // The smaller ratio keeps the whole surface visible: if dp(960) is 1920 and dp(540) is
        // 1080, a 1280x1080 view gives min(0.667, 1) = 0.667, and the translation below is (1080 -
        // 1080*0.667)/2 = 180 vertically and 0 horizontally.
        float scale = Math.min((right-left)/(float)EvsanixUi.dp(getContext(),960), (bottom-top)/(float)EvsanixUi.dp(getContext(),540));
        // A top-left pivot keeps scaling from shifting the origin, so the translations alone do
        // the centering.
        surface.setPivotX(0f);
        surface.setPivotY(0f);
        surface.setScaleX(scale);
        surface.setScaleY(scale);
        surface.setTranslationX(((right-left)-surface.getMeasuredWidth()*scale)/2f);
        surface.setTranslationY(((bottom-top)-surface.getMeasuredHeight()*scale)/2f);
    }
    /**
     * Draws one card in a fixed focus state: an optional glow pass, then a diagonal gradient fill,
     * then a border whose width and color depend on focus.
     */
    private final class CardFace extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean focused;
        CardFace(boolean value) { focused = value; }
        @Override public void draw(Canvas canvas) {
            RectF area = new RectF(getBounds());
            float radius = EvsanixUi.dp(getContext(),27);
            if (focused) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                // The gradient fill drawn afterwards uses opaque colors over the same rounded
                // rect, so only the shadow spilling outside the card stays visible.
                paint.setColor(0x806DA3FF);
                paint.setShadowLayer(EvsanixUi.dp(getContext(),14),0f,EvsanixUi.dp(getContext(),3),0xFF9BAFFF);
                canvas.drawRoundRect(area,radius,radius,paint);
                // Cleared so the fill and border passes cast no shadow.
                paint.clearShadowLayer();
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(EvsanixUi.WHITE);
            paint.setShader(new LinearGradient(0f,0f,area.width(),area.height(),focused?0xFF29496B:0xFF183B51,0xFF102C40,Shader.TileMode.CLAMP));
            canvas.drawRoundRect(area,radius,radius,paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(EvsanixUi.dp(getContext(),focused?2:1));
            paint.setColor(focused?EvsanixUi.WHITE:0xFF647E99);
            // The stroke is centered on the path, so insetting by 1 dp keeps the border's outer
            // edge near the bounds instead of half of it falling outside.
            area.inset(EvsanixUi.dp(getContext(),1),EvsanixUi.dp(getContext(),1));
            canvas.drawRoundRect(area,radius,radius,paint);
            paint.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        /**
         * Translucent because the rounded corners leave the corners of the bounds unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
