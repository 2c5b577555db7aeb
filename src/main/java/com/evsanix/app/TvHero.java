/*
 * Rotating featured banner that shows one playlist entry at a time, with backdrop, cover, title,
 * kind, a watch button and previous/next controls. select alone changes index and repaints, and
 * the 5-second tick, the arrow buttons and horizontal swipes all go through it. Each selection
 * shows the playlist logo first, then asks an optional resolver on a single background thread for
 * richer artwork. That artwork is posted back to the main thread and dropped if a newer selection
 * or close happened meanwhile. Attaching and detaching resume and pause the rotation, and close
 * stops it for good.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

/** Destaque com backdrop, deslize e troca automática pausável. */
final class TvHero extends FrameLayout {
    /**
     * Private copy of the source list; it must not be empty, because select divides by its size.
     */
    private final List<PlaylistParser.Entry> items;
    private final PosterLoader art;
    private final Consumer<PlaylistParser.Entry> open;
    private final ImageView backdrop;
    private final ImageView cover;
    private final TextView title;
    private final TextView kind;
    private final TextView indicator;
    private final LinearLayout content;
    private final ExecutorService artWorker = Executors.newSingleThreadExecutor();
    /**
     * Optional lookup of richer artwork, called on artWorker rather than on the main thread.
     */
    private Function<PlaylistParser.Entry, ProviderInfo.Details> resolver;
    private Future<?> artTask;
    /**
     * Incremented on every lookup and on close; a result is applied only if its captured value
     * still matches, so a slow lookup for an earlier item cannot overwrite the current one.
     */
    private int artGeneration;
    private int index;
    /**
     * X of the last ACTION_DOWN, shared by onInterceptTouchEvent and onTouchEvent to measure a
     * swipe.
     */
    private float downX;
    private boolean paused;
    private boolean closed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Skips advancing while the banner or one of its children holds focus, but the loop
            // keeps rescheduling.
            if (!paused && !closed && !hasFocus()) select(index + 1);
            // Re-posting every 5 seconds forms the rotation loop; pause removes the pending post.
            if (!closed && !paused) handler.postDelayed(this, 5_000L);
        }
    };

    TvHero(Context context, List<PlaylistParser.Entry> source, PosterLoader posters,
           Consumer<PlaylistParser.Entry> onOpen) {
        super(context);
        items = new ArrayList<>(source);
        art = posters;
        open = onOpen;
        setMinimumHeight(EvsanixUi.dp(context, 220));

        backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.85f);
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View scrim = new View(context);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {EvsanixUi.BG, 0xDD101635, 0x22101635}));
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        content = EvsanixUi.column(context);
        content.setPadding(EvsanixUi.dp(context, 20), EvsanixUi.dp(context, 16),
            EvsanixUi.dp(context, 20), EvsanixUi.dp(context, 16));

        LinearLayout main = EvsanixUi.row(context);
        main.setGravity(Gravity.CENTER_VERTICAL);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout info = EvsanixUi.column(context);
        info.setPadding(EvsanixUi.dp(context, 18), 0, 0, 0);
        kind = EvsanixUi.text(context, "", 11, EvsanixUi.MUTED, false);
        title = EvsanixUi.text(context, "", 25, EvsanixUi.WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(kind);
        info.addView(title);
        TextView watch = EvsanixUi.button(context, "▶ Assistir", true);
        watch.setTag("tv_hero_watch");
        // Opens whichever entry index points to at the time of the click.
        watch.setOnClickListener(v -> open.accept(items.get(index)));
        info.addView(watch, new LinearLayout.LayoutParams(
            EvsanixUi.dp(context, 140), EvsanixUi.dp(context, 48)));
        main.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        main.addView(cover, new LinearLayout.LayoutParams(
            EvsanixUi.dp(context, 112), EvsanixUi.dp(context, 164)));
        content.addView(main);

        LinearLayout nav = EvsanixUi.row(context);
        nav.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        TextView previous = EvsanixUi.button(context, "‹", false);
        TextView next = EvsanixUi.button(context, "›", false);
        previous.setContentDescription("Destaque anterior");
        next.setContentDescription("Próximo destaque");
        previous.setOnClickListener(v -> select(index - 1));
        next.setOnClickListener(v -> select(index + 1));
        indicator = EvsanixUi.text(context, "", 12, EvsanixUi.MUTED, false);
        indicator.setGravity(Gravity.CENTER);
        nav.addView(previous, new LinearLayout.LayoutParams(
            EvsanixUi.dp(context, 48), EvsanixUi.dp(context, 40)));
        nav.addView(indicator, new LinearLayout.LayoutParams(
            EvsanixUi.dp(context, 70), EvsanixUi.dp(context, 40)));
        nav.addView(next, new LinearLayout.LayoutParams(
            EvsanixUi.dp(context, 48), EvsanixUi.dp(context, 40)));
        content.addView(nav);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fills the views for the first entry, which needs art and items assigned above.
        select(0);
    }

    void setArtworkResolver(Function<PlaylistParser.Entry, ProviderInfo.Details> fetch) {
        resolver = fetch;
        resolveArt();
    }

    private void resolveArt() {
        if (resolver == null || closed) return;
        // cancel(true) interrupts a running lookup; the generation check covers results that still
        // arrive.
        if (artTask != null) artTask.cancel(true);
        final int generation = ++artGeneration;
        final PlaylistParser.Entry entry = items.get(index);
        artTask = artWorker.submit(() -> {
            try {
                ProviderInfo.Details details = resolver.apply(entry);
                // Views may be touched only on the main thread, so results go through the
                // main-looper handler.
                handler.post(() -> {
                    if (closed || generation != artGeneration || details == null) return;
                    // The backdrop prefers the provider backdrop and falls back to the cover; with
                    // neither, the playlist logo stays.
                    if (!details.backdrop.isEmpty()) art.loadBackdrop(backdrop, details.backdrop);
                    else if (!details.cover.isEmpty()) art.loadBackdrop(backdrop, details.cover);
                    if (!details.cover.isEmpty()) art.load(cover, details.cover);
                });
            } catch (Exception ignored) {
                // Sem detalhes, a arte da playlist continua visível.
            }
        });
    }

    private void select(int requested) {
        // Wraps in both directions: with 5 items, requested -1 gives ((-1 % 5) + 5) % 5 = 4, and
        // requested 5 gives 0.
        index = ((requested % items.size()) + items.size()) % items.size();
        PlaylistParser.Entry item = items.get(index);
        title.setText(item.name);
        kind.setText(ContentKind.label(ContentKind.of(item)));
        indicator.setText((index + 1) + " / " + items.size());
        art.loadBackdrop(backdrop, item.logo);
        art.load(cover, item.logo);
        resolveArt();
        // Fades the text column from 0.3 to 1 over 240 ms, or at once when tv_reduce_motion is
        // set.
        content.setAlpha(0.3f);
        content.animate().alpha(1).setDuration(
            Profiles.preferences(getContext())
                .getBoolean("tv_reduce_motion", false) ? 0 : 240
        ).start();
    }

    // Deslize horizontal troca o destaque; toques curtos seguem para os botões.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > EvsanixUi.dp(getContext(), 45)) return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float delta = event.getX() - downX;
            // A left swipe shows the next item and a right swipe the previous one. Example: at
            // 45dp = 135px, down at 300 and up at 150 give delta -150 and index + 1.
            if (Math.abs(delta) > EvsanixUi.dp(getContext(), 45)) select(index + (delta < 0 ? 1 : -1));
        }
        // Returning true keeps the rest of the gesture, through ACTION_UP, coming to this view.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resume();
    }

    @Override protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }

    void pause() {
        paused = true;
        // Removing the pending tick stops the rotation; the paused flag also keeps a tick already
        // running from re-posting.
        handler.removeCallbacks(tick);
        content.animate().cancel();
    }
    void resume() {
        if (closed) return;
        paused = false;
        // Removes any pending tick first, so repeated resume calls never run two loops.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 5_000L);
    }
    void close() {
        pause();
        closed = true;
        // Bumping the generation makes results already posted be ignored, and since closed stays
        // true, later resume calls do nothing.
        artGeneration++;
        if (artTask != null) artTask.cancel(true);
        artWorker.shutdownNow();
    }
}
