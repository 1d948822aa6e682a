/*
 * Renders a looping carousel of quotes in which the current page slides out to the left while the
 * next slides in from the right. Drawing happens in a logical coordinate space about 1000×500
 * units that is scaled to the view's pixel size. bind() stores new data, restarts the loop when
 * the content differs, then lays out, requests images and schedules the timer. One Runnable keeps
 * rescheduling itself and calls advanceIndex to move cur/nxt/flipping forward by elapsed
 * wall-clock time, and onDraw calls advanceIndex again so each frame matches the clock. drawPage
 * builds a CardLayout per quote index lazily in one of three arrangements, caches it and paints
 * it, while attach, detach and visibility callbacks start or stop the timer and the image
 * requests.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.a;
import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.BitmapCache;
import unnamed.CardLayout;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FontLoader;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.ListFactory;
import unnamed.Logger;
import unnamed.QuoteData;
import unnamed.QuoteItem;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.StringUtils;
import unnamed.TextBlock;
import unnamed.AnalyticsLogger;
import unnamed.ClampUtils;

/**
 * View que dibuja en código la app de citas: las citas rotan en bucle con una animación de deslizamiento,
 * con tarjeta de esquinas redondeadas, sombra y cita en itálica.
 *
 * El layout se recalcula en función de que tenga / no imagen y del modo de layout. Las
 * imágenes se cargan vía Glide; mientras llegan no se dibuja nada en su lugar (sin placeholders).
 */
public final class QuoteAppView extends View {

    /**
     * Replaced wholesale by bind(); the loop and layout read quotes, layoutStyle, imageColumn,
     * delayMs and hasData from it.
     */
    public QuoteData data = new QuoteData();
    /**
     * Computed layouts keyed by quote index; cleared by updateLayout and by bind when the content
     * changes, so entries never outlive a size or content change.
     */
    public final HashMap<Integer, CardLayout> layoutCache = new HashMap<>();
    /**
     * Pixels per logical unit, applied with canvas.scale in onDraw; also used to pick the pixel
     * size of the quote-mark bitmap.
     */
    public float scale = 1f;
    /**
     * Width of the view in logical units, i.e. pixel width divided by scale; 0 until the view has
     * a size.
     */
    public float viewW;         // dp lógicos
    public float viewH;
    public int shownIndex = -1; // última página cuyas requests de imagen volvieron a dispararse
    /**
     * Index of the page on screen; while flipping it is the page sliding out.
     */
    public int cur;
    /**
     * Index of the page sliding in; only meaningful while flipping is true.
     */
    public int nxt;
    /**
     * True during the FLIP_MS slide, false while a page rests for delayMs.
     */
    public boolean flipping;
    /**
     * Start time of the current phase on the elapsedRealtime clock; 0 means not started yet, and
     * advanceIndex then seeds it with the current time.
     */
    public long lastTick;      // ↴ se acumula el avance, no la fracción, para evitar el drift
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by every text block; drawTextBlock sets typeface, size, colour and alignment before
     * each draw.
     */
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from titlePaint for measuring; wrapText depends on measureTextWidth having
     * already set its typeface and size.
     */
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix shaderMatrix = new Matrix();
    public final RectF tempRect = new RectF();
    /**
     * Typefaces keyed only by font resource id, so the first weight/italic passed for an id
     * decides the fallback returned for it later.
     */
    public final java.util.HashMap<Integer, Typeface> typefaceCache = new java.util.HashMap<>();
    /**
     * Bitmaps by URL that drawPage reads; releaseImage and releaseAllImages drop entries.
     */
    public final java.util.HashMap<String, Bitmap> imageCache = new java.util.HashMap<>();
    /**
     * Requests in flight by URL; an entry here stops loadImages from starting a second request for
     * the same URL.
     */
    public final java.util.HashMap<String, RequestTarget> pendingLoads = new java.util.HashMap<>();
    /**
     * Final field set at the end of the constructor; Java leaves it false when super() calls back
     * into onVisibilityChanged, which lets that method tell the early call apart.
     */
    public final boolean isReady;

    // ── Loop de la carta ──
    private static final long FLIP_MS = 300;
    /**
     * Cap on phase changes handled in one advanceIndex call, so a long stall does not loop through
     * thousands of past flips.
     */
    private static final int MAX_ADVANCE_STEPS = 64;
    /**
     * Self-rescheduling tick: it checks the same conditions as scheduleAdvance, so it stops on its
     * own once the view is hidden, detached or has fewer than two quotes.
     */
    public final Runnable advanceRunnable = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop; onAttachedToWindow, onVisibilityChanged
            // or bind start it again through scheduleAdvance.
            if (!data.hasData || getVisibility() != VISIBLE || !isAttachedToWindow() || data.quotes.size() < 2) return;
            long now = SystemClock.elapsedRealtime();
            advanceIndex(now);
            invalidate();
            if (flipping) postOnAnimation(this);                 // voltea cada frame hasta asentarse
            else postDelayed(this, Math.max(0L, data.delayMs - (now - lastTick)));  // espera el delay, recorta el extra
        }
    };

    // Constantes inmutables
    public static final int TITLE_COLOR = Color.parseColor("#31343e");
    /**
     * Grey of the opening-quote bitmap that drawPage loads.
     */
    public static final int QUOTE_MARK_COLOR = Color.parseColor("#bfbfbf");
    public static final int CARD_COLOR = Color.parseColor("#f3f4f6");
    public static final int MUTED_COLOR = Color.parseColor("#9ca3af");
    public static final int AUTHOR_COLOR = Color.parseColor("#6b7280");
    /**
     * Horizontal skew factor for the quote mark, tan(-12°) ≈ -0.2126; with a negative factor,
     * points above the centre shift right, so the top of the mark leans right.
     */
    public static final float SKEW_TANGENT = (float) Math.tan(Math.toRadians(-12.0));

    /** Coordenada de una bezier cúbica de 0 a 1 con puntos de control x1, x2, evaluada en p. */
    public static float bezierEase(float p, float x1, float x2) {
        // The Bernstein form with endpoints 0 and 1; for example p=0.5, x1=x2=0.25 gives 0.09375 +
        // 0.09375 + 0.125 = 0.3125.
        float u = 1f - p;
        return 3f * u * u * p * x1 + 3f * u * p * p * x2 + p * p * p;
    }

    /**
     * The three constructors all end up here; the two shorter ones pass defStyleAttr 0.
     */
    public QuoteAppView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        // onVisibilityChanged puede llegar desde el constructor de View, antes de inicializar los campos
        isReady = true;
    }

    public QuoteAppView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public QuoteAppView(Context context) {
        this(context, null, 0);
    }

    public final void bind(QuoteData data) {
        // Equal data keeps cur, lastTick and the cached layouts, so binding the same content again
        // does not restart the carousel.
        boolean sameQuotes = data.equals(this.data);
        this.data = data;
        if (!sameQuotes) {                       // cambió el contenido/asignación → recomenzar el loop
            layoutCache.clear();
            releaseAllImages();
            // lastTick restarts at the current time, so the first page gets a full delayMs before
            // the first flip.
            cur = 0; nxt = 0; flipping = false; lastTick = SystemClock.elapsedRealtime();
            shownIndex = -1;
        }
        // The same message goes to logcat, AnalyticsLogger and Logger.
        String _m = "bind → layout=" + data.layoutStyle + " quotes=" + data.quotes.size()
                + " imageColumn=" + data.imageColumn + " delay=" + data.delayMs
                + "ms hasData=" + data.hasData;
        android.util.Log.i("Disploy", "[QuoteAppView] " + _m);
        AnalyticsLogger.INSTANCE.log("I", "QuoteAppView", _m, null);
        Logger.log("I", "QuoteAppView", _m);
        // Layout comes first so that loadImages and scheduleAdvance see cur and nxt clamped to the
        // new quote count.
        updateLayout();
        loadImages();
        scheduleAdvance();
        invalidate();
    }

    /** Avanza el índice SOLO al cumplirse el delay estable (idempotente por tiempo de pared), acotado. */
    public final void advanceIndex(long now) {
        // Phases alternate between a rest of delayMs and a flip of FLIP_MS; each loop pass ends
        // one phase whose full length has already passed.
        int total = data.quotes.size();
        // With zero or one quote there is nothing to rotate, so the state is pinned to page 0 and
        // the clock follows now.
        if (total < 2) { cur = 0; nxt = 0; flipping = false; lastTick = now; return; }
        if (lastTick == 0) lastTick = now;
        int steps = 0;
        // Example with 3 quotes, delayMs=5000, cur=0, now-lastTick=5400: the first pass ends the
        // rest (lastTick+=5000, nxt=1, flipping), the second ends the flip (400≥300,
        // lastTick+=300, cur=1), and the third breaks because 100<5000.
        while (steps++ < MAX_ADVANCE_STEPS) {
            long target = flipping ? FLIP_MS : data.delayMs;
            // A delayMs of zero or less stops the loop while resting, so the carousel stays on one
            // page.
            if (target <= 0 || now - lastTick < target) break;
            lastTick += target;        // acumula (no ancla a now → sin drift)
            if (flipping) { cur = nxt; flipping = false; }
            else { nxt = (cur + 1) % total; flipping = true; }
        }
        // This also holds when the 64th pass is the one that breaks; either way the phase clock
        // restarts from now and the backlog is dropped.
        if (steps >= MAX_ADVANCE_STEPS) lastTick = now;   // reset tras un burst de pasos acumulados
        if (cur != shownIndex) { shownIndex = cur; loadImages(); }  // dispara al estabilizarse, no al inicio del flip
    }

    /** Calcula escala y tamaño base en dp lógicos para que el diseño (~1000×500) escale al tamaño de la vista. */
    public final void updateLayout() {
        // Layouts depend on viewW/viewH, so any recompute invalidates them all.
        layoutCache.clear();
        int vw = getWidth();
        int vh = getHeight();
        // An unsized view gets logical size 0, which drawPage and onDraw treat as nothing to draw.
        if (vw <= 0 || vh <= 0) { scale = 1f; viewW = 0; viewH = 0; return; }
        // The smaller ratio makes the 1000×500 design fit both ways; for example 1920×1080 gives
        // s=min(1.92, 2.16)=1.92, so viewW=1000 and viewH=562.5.
        float s = Math.min(vw / BASE_W_DP, vh / BASE_H_DP);
        // Floor on the scale, so tiny views get a large logical space instead of a near-zero
        // scale; 100×50 would give 0.1, is raised to 0.2, and then viewW=500.
        if (s < 0.2f) s = 0.2f;
        scale = s;
        viewW = vw / s;
        viewH = vh / s;
        // The quote list may have shrunk since the last bind; stale indexes go back to page 0.
        if (cur >= data.quotes.size()) cur = 0;
        if (nxt >= data.quotes.size()) nxt = 0;
    }

    /** Carga las imágenes de la página actual y de las dos siguientes del loop; libera las demás. */
    public final void loadImages() {
        // The wanted set is rebuilt on every call, and anything outside it is released at the end.
        List<QuoteItem> quotes = data.quotes;
        java.util.HashSet<String> want = new java.util.HashSet<>();
        if (data.imageColumn && !quotes.isEmpty()) {
            List<Integer> visible = new ArrayList<>(3);
            // Modulo wraps past the end of the list; with two quotes the indexes are 0, 1, 0 and
            // the set drops the duplicate URL.
            for (int o = 0; o < 3; o++) visible.add((cur + o) % quotes.size());
            for (int idx : visible) {
                String url = quotes.get(idx).imageUrl;
                // Quotes with an empty URL take part in no image request.
                if (url.length() == 0) continue;
                want.add(url);
                // A URL that is already cached or already loading is not requested again.
                if (!imageCache.containsKey(url) && !pendingLoads.containsKey(url)) {
                    GlideWarmer.INSTANCE.warm(getContext());
                    ImageLoadListener listener = new ImageLoadListener(this, url, 14);
                    // Registered before the request starts, so a call made before the load
                    // finishes finds it pending.
                    pendingLoads.put(url, listener);
                    ImageRequest req = (ImageRequest) a.c(getContext().getApplicationContext()).e()
                            .C(url)
                            // downscale a 320px
                            .j(320, 320);
                    req.z(listener, null, req, Logger.callbackExecutor);
                }
            }
        }
        // The key sets are copied because releaseImage removes entries from these maps while they
        // are being walked.
        for (String k : new ArrayList<>(imageCache.keySet())) {
            if (!want.contains(k)) releaseImage(k);
        }
        for (String k : new ArrayList<>(pendingLoads.keySet())) {
            if (!want.contains(k)) releaseImage(k);
        }
    }

    /** Cancela una carga pendiente y descarta el bitmap de esa URL. */
    public final void releaseImage(String url) {
        // Removing first means the URL counts as not pending even when the cancel below throws.
        RequestTarget pending = pendingLoads.remove(url);
        if (pending != null) {
            // A failed cancel is only logged; the cached bitmap is still dropped below.
            try { a.c(getContext().getApplicationContext()).o(pending); }
            catch (Exception e) {
                String cm = "could not release '" + url + "': " + e.getMessage();
                android.util.Log.w("Disploy", "[QuoteAppView] " + cm);
                AnalyticsLogger.INSTANCE.log("W", "QuoteAppView", cm, null);
                Logger.log("W", "QuoteAppView", cm);
            }
        }
        imageCache.remove(url);
    }
    /** Libera TODAS las requests y bitmaps de imagen. Se llama desde bind y onDetachedFromWindow. */
    public final void releaseAllImages() {
        // The keys are copied because releaseImage removes them from pendingLoads during the loop.
        for (String k : new ArrayList<>(pendingLoads.keySet())) releaseImage(k);
        imageCache.clear();
    }

    /**
     * Draws each line of the block top to bottom, with one lineHeight per line; empty lines still
     * take their height.
     */
    public final void drawTextBlock(Canvas canvas, TextBlock b) {
        List<String> lines = b.lines;
        Typeface typeface = b.typeface;
        float fontSize = b.fontSize;
        float lineHeight = b.lineHeight;
        // A block with no lines, for example from empty text or zero width in wrapText, draws
        // nothing.
        if (lines.isEmpty()) return;
        Paint.Align align = b.centered ? Paint.Align.CENTER : Paint.Align.LEFT;
        // With CENTER alignment, drawText treats x as the midpoint, so centred blocks anchor at
        // the middle of their width.
        float drawX = b.centered ? b.x + b.w / 2f : b.x;
        float top = b.y;
        for (String line : lines) {
            titlePaint.setTypeface(typeface);
            titlePaint.setTextSize(fontSize);
            // ascent is negative and descent positive; for example ascent -19, descent 5 and
            // lineHeight 28 give baseline = top + 14 + 7 = top + 21.
            Paint.FontMetrics fm = titlePaint.getFontMetrics();
            // baseline centrada verticalmente dentro de la línea
            float baseline = top + lineHeight / 2f - (fm.ascent + fm.descent) / 2f;
            if (line.length() != 0 && !(fontSize <= 0f)) {
                titlePaint.setTypeface(typeface);
                titlePaint.setTextSize(fontSize);
                titlePaint.setColor(b.color);
                titlePaint.setAlpha(255);
                titlePaint.setLetterSpacing(0f);
                titlePaint.setTextAlign(align);
                canvas.drawText(line, drawX, baseline, titlePaint);
                // Alignment goes back to LEFT so that later users of the shared paint do not
                // inherit CENTER.
                titlePaint.setTextAlign(Paint.Align.LEFT);
            }
            top += lineHeight;
        }
    }

    /**
     * Builds the layout for idx on first use, then draws it shifted horizontally by offsetX
     * logical units; the canvas is expected to be scaled to logical units already.
     */
    public final void drawPage(Canvas canvas, int idx, float offsetX) {
        Integer _idx = Integer.valueOf(idx);
        CardLayout lay = layoutCache.get(_idx);
        if (lay == null) {
            // Nothing is cached while unsized, so the layout is built once the view has a size.
            if (viewW <= 0 || viewH <= 0) return;
            QuoteItem q = CollectionUtils.getOrNull(idx, data.quotes);
            if (q == null) return;
            String detail = q.detail;
            String author = q.author;
            String quote = q.quote;
            int layoutStyle = data.layoutStyle;
            // layoutStyle 1 is a cardless layout, 2 is a single centred card, and any other value
            // gives a card with the image left of the text.
            if (layoutStyle != 1) {
                if (layoutStyle != 2) {
                    // tarjeta con la imagen a la izquierda del texto
                    float availW = Math.max(0f, viewW - 8f);
                    // The 8 unit inset and a further 40 leave room for the 4 unit border and
                    // margins; the card is centred back over the full width below.
                    float availH = Math.max(0f, viewH - 8f);
                    float innerW = Math.max(0f, availW - 40f);
                    float innerH = Math.max(0f, availH - 40f);
                    Typeface quoteFace = loadTypeface(R.font.poppins_italic, 400, true);
                    Typeface authorFace = loadTypeface(R.font.poppins_semibold, 600, false);
                    Typeface detailFace = loadTypeface(R.font.poppins_regular, 400, false);
                    // Width reserved left of the text: a 160 unit image column when images are on,
                    // plus a 24 unit gap.
                    float imageSpace = (data.imageColumn ? 160f : 0f) + 24f;
                    // Each text is measured as a single line, so short quotes give a narrow card
                    // and long ones hit the 896 cap.
                    float textW = Math.max(measureTextWidth(20f, quoteFace, quote),
                            Math.max(measureTextWidth(18f, authorFace, author), measureTextWidth(18f, detailFace, detail)));
                    float cardW = Math.min(Math.min(innerW, 896f), imageSpace + textW + 64f);
                    float textMaxW = Math.max(0f, cardW - 64f - imageSpace);
                    List<String> authorLines = wrapText(author, authorFace, 18f, textMaxW);
                    List<String> detailLines = wrapText(detail, detailFace, 18f, textMaxW);
                    float authorH = authorLines.size() * 28f;
                    float metaH = detailLines.size() * 27f + authorH;
                    // Quote lines that fit under the meta block and padding; for example
                    // innerH=452 with one author and one detail line gives
                    // floor((452-64-16-55)/28)=11, and at least one line is always kept.
                    int fitLines = (int) (float) Math.floor((innerH - 64f - 16f - metaH) / 28f);
                    int maxQuoteLines = fitLines < 1 ? 1 : fitLines;
                    List<String> quoteLines = ellipsize(wrapText(quote, quoteFace, 20f, textMaxW), maxQuoteLines,
                            20f, quoteFace, textMaxW);
                    float textH = quoteLines.size() * 28f + 16f + metaH;
                    // With an image, the content is at least as tall as the 160 unit image; the
                    // text is then centred vertically inside it.
                    float contentH = Math.max(data.imageColumn ? 160f : 0f, textH);
                    float cardH = contentH + 64f;
                    // viewW is innerW+48, so adding 24 centres the card in the whole view.
                    float cardLeft = (innerW - cardW) / 2f + 24f;
                    float cardTop = (innerH - cardH) / 2f + 24f;
                    float contentTop = cardTop + 32f;
                    float contentLeft = cardLeft + 32f;
                    float textLeft = contentLeft + imageSpace;
                    float quoteTop = (contentH - textH) / 2f + contentTop;
                    float authorTop = quoteLines.size() * 28f + quoteTop + 16f;
                    // The 4f image padding makes drawPage paint a white disc behind the picture.
                    lay = new CardLayout(new RectF(cardLeft, cardTop, cardW + cardLeft, cardTop + cardH), 8f, null,
                            data.imageColumn
                                    ? new RectF(contentLeft, (contentH - 160f) / 2f + contentTop, contentLeft + 160f,
                                    (contentH + 160f) / 2f + contentTop) : null, 4f,
                            new TextBlock(quoteLines, textLeft, quoteTop, textMaxW, 20f, 28f, quoteFace, TITLE_COLOR, false),
                            new TextBlock(authorLines, textLeft, authorTop, textMaxW, 18f, 28f, authorFace, AUTHOR_COLOR, false),
                            new TextBlock(detailLines, textLeft, authorLines.size() * 28f + authorTop, textMaxW, 18f, 27f,
                                    detailFace, MUTED_COLOR, false));
                } else {
                    // tarjeta única: comillas arriba, textos centrados y la imagen abajo a la derecha
                    float availW = Math.max(0f, viewW - 8f);
                    // Same insets as the image-left card; only the arrangement inside the card
                    // changes.
                    float availH = Math.max(0f, viewH - 8f);
                    float innerW = Math.max(0f, availW - 40f);
                    float innerH = Math.max(0f, availH - 40f);
                    Typeface quoteFace = loadTypeface(R.font.poppins_extrabold_italic, 800, true);
                    Typeface authorFace = loadTypeface(R.font.poppins_semibold, 600, false);
                    Typeface detailFace = loadTypeface(R.font.poppins_regular, 400, false);
                    // 88 units of the meta row are set aside for the 64 unit image at its right
                    // end.
                    float imageSpace = data.imageColumn ? 88f : 0f;
                    // The card is wide enough for the longer of the quote row (quote text plus 64
                    // for the mark, capped at 896) and the meta row (author or detail plus the
                    // image), plus 64 padding, but never wider than innerW.
                    float cardW = Math.min(innerW,
                            Math.max(Math.min(896f, measureTextWidth(24f, quoteFace, quote) + 64f),
                                    Math.max(measureTextWidth(18f, authorFace, author),
                                            measureTextWidth(14f, detailFace, detail)) + imageSpace) + 64f);
                    float contentW = Math.max(0f, cardW - 64f);
                    // The quote column leaves 64 units for the quote mark on its left.
                    float quoteMaxW = Math.max(0f, Math.min(contentW, 896f) - 64f);
                    float metaMaxW = Math.max(0f, contentW - imageSpace);
                    List<String> authorLines = wrapText(author, authorFace, 18f, metaMaxW);
                    List<String> detailLines = wrapText(detail, detailFace, 14f, metaMaxW);
                    float authorH = authorLines.size() * 28f;
                    float metaTextH = detailLines.size() * 20f + authorH;
                    // With an image the meta row is at least 64 high so the square image fits.
                    float metaH = Math.max(data.imageColumn ? 64f : 0f, metaTextH);
                    // The same fit count as the other card, but with 39 unit lines and 48 units of
                    // spacing above the meta row.
                    int fitLines = (int) (float) Math.floor((innerH - 64f - 48f - metaH) / 39f);
                    int maxQuoteLines = fitLines < 1 ? 1 : fitLines;
                    List<String> quoteLines = ellipsize(wrapText(quote, quoteFace, 24f, quoteMaxW), maxQuoteLines,
                            24f, quoteFace, quoteMaxW);
                    // The quote area keeps at least the 64 unit mark height even for a single
                    // line.
                    float quoteH = Math.max(64f, quoteLines.size() * 39f) + 48f;
                    float cardH = quoteH + 64f + metaH;
                    // Block widths are the measured text width, capped at the column width, so
                    // centred text is centred on what it actually uses.
                    float quoteW = Math.min(measureTextWidth(24f, quoteFace, quote), quoteMaxW);
                    float metaW = Math.min(Math.max(measureTextWidth(18f, authorFace, author),
                            measureTextWidth(14f, detailFace, detail)), metaMaxW);
                    float cardLeft = (innerW - cardW) / 2f + 24f;
                    float cardTop = (innerH - cardH) / 2f + 24f;
                    float contentLeft = cardLeft + 32f;
                    float contentTop = cardTop + 32f;
                    float markTop = contentTop + 24f;
                    float metaTop = contentTop + quoteH;
                    // Author and detail lines are centred vertically within metaH, which may be
                    // taller than the text because of the image.
                    float authorTop = (metaH - metaTextH) / 2f + metaTop;
                    lay = new CardLayout(new RectF(cardLeft, cardTop, cardW + cardLeft, cardH + cardTop), 6f,
                            new RectF(contentLeft, markTop, contentLeft + 50f, 50f + markTop),
                            data.imageColumn
                                    ? new RectF(contentLeft + contentW - 64f, metaTop, contentLeft + contentW, metaTop + 64f)
                                    : null, 0f,
                            new TextBlock(quoteLines, contentLeft + 64f, markTop, quoteW, 24f, 39f, quoteFace, TITLE_COLOR, true),
                            new TextBlock(authorLines, contentLeft, authorTop, metaW, 18f, 28f, authorFace, MUTED_COLOR, true),
                            new TextBlock(detailLines, contentLeft, authorLines.size() * 28f + authorTop, metaW, 14f, 20f,
                                    detailFace, MUTED_COLOR, true));
                }
            } else {
                // sin tarjeta: comillas a la izquierda y la imagen junto al autor
                float availW = Math.max(0f, viewW - 8f);
                // No card rect here; the layout is a box of at most 896 units with 40 units of
                // inner padding on each side.
                float availH = Math.max(0f, viewH - 8f);
                float cardW = Math.min(availW, 896f);
                float innerW = Math.max(0f, cardW - 80f);
                // Leaves 60 for the quote mark and 56 for the gap between mark and text.
                float textAreaW = Math.max(0f, innerW - 60f - 56f);
                Typeface quoteFace = loadTypeface(R.font.poppins_extrabold_italic, 800, true);
                Typeface authorFace = loadTypeface(R.font.poppins_semibold, 600, false);
                Typeface detailFace = loadTypeface(R.font.poppins_regular, 400, false);
                float imageSpace;
                if (data.imageColumn) {
                    imageSpace = 80f;
                } else {
                    imageSpace = 0f;
                }
                float metaW = Math.max(measureTextWidth(18f, authorFace, author), measureTextWidth(18f, detailFace, detail));
                // The text column is as wide as the longer of the quote and the meta row with its
                // image, capped at textAreaW.
                float quoteMaxW = Math.min(Math.max(measureTextWidth(24f, quoteFace, quote), metaW + imageSpace), textAreaW);
                float metaMaxW = Math.max(0f, quoteMaxW - imageSpace);
                List<String> authorLines = wrapText(author, authorFace, 18f, metaMaxW);
                List<String> detailLines = wrapText(detail, detailFace, 18f, metaMaxW);
                int authorCount = authorLines.size();
                float metaTextH = (detailLines.size() + authorCount) * 28f;
                float metaH = Math.max(data.imageColumn ? 64f : 0f, metaTextH);
                // Fits quote lines of 32 units into the full height after 80 units of padding, 8
                // units of gap and the meta block; at least one line is kept.
                int fitLines = (int) (float) Math.floor((availH - 80f - 8f - metaH) / 32f);
                int maxQuoteLines = fitLines < 1 ? 1 : fitLines;
                List<String> quoteLines = ellipsize(wrapText(quote, quoteFace, 24f, quoteMaxW), maxQuoteLines,
                        24f, quoteFace, quoteMaxW);
                float quoteH = quoteLines.size() * 32f;
                // The box is at least 64 units plus padding high, so a short quote still leaves
                // room for the mark.
                float boxH = Math.max(64f, quoteH + 8f + metaH) + 80f;
                float boxLeft = (availW - cardW) / 2f + 4f;
                float boxTop = (availH - boxH) / 2f + 4f;
                // 116 is the mark (60) plus the gap (56); the mark, gap and text are centred as
                // one group inside the padded box, never left of its left padding.
                float markLeft = Math.max(0f, (innerW - (quoteMaxW + 116f)) / 2f) + (boxLeft + 40f);
                float quoteTop = boxTop + 40f;
                float markRight = markLeft + 60f;
                float textLeft = markRight + 56f;
                float metaTop = quoteTop + quoteH + 8f;
                float authorTop = (metaH - metaTextH) / 2f + metaTop;
                float markTop = quoteTop + 4f;
                lay = new CardLayout(null, 0f, new RectF(markLeft, markTop, markRight, markTop + 60f),
                        data.imageColumn
                                ? new RectF(textLeft, (metaH - 64f) / 2f + metaTop, textLeft + 64f, (64f + metaH) / 2f + metaTop)
                                : null, 0f,
                        new TextBlock(quoteLines, textLeft, quoteTop, quoteMaxW, 24f, 32f, quoteFace, TITLE_COLOR, false),
                        new TextBlock(authorLines, textLeft + imageSpace, authorTop, metaMaxW, 18f, 28f, authorFace,
                                MUTED_COLOR, false),
                        new TextBlock(detailLines, textLeft + imageSpace, authorLines.size() * 28f + authorTop, metaMaxW,
                                18f, 28f, detailFace, MUTED_COLOR, false));
            }
            // Cached even when the branch produced a layout for odd sizes, so the sums above run
            // once per index until the next clear.
            layoutCache.put(_idx, lay);
        }
        // Set up here because the cached layout might be missing.
        if (lay == null) return;
        float radius = lay.radius;
        // The quote itself is still needed for its image URL; a stale cached index past the list
        // end draws nothing.
        QuoteItem q = CollectionUtils.getOrNull(idx, data.quotes);
        if (q == null) return;
        canvas.save();
        // Everything below is drawn in page coordinates, and the slide offset comes only from this
        // translate.
        canvas.translate(offsetX, 0f);

        RectF card = lay.card;
        if (card != null) {
            paint.setShader(null);
            paint.setColor(Color.BLACK);
            // Six layers, drawn from spread 6 down to 1, each at alpha 4 and offset 4 units down;
            // the overlap darkens the area nearest the card into a soft drop shadow.
            for (int i = 6; i > 0; i--) {
                float spread = 6f * i / 6f;
                tempRect.set(card.left - spread, card.top - spread + 4f, card.right + spread, card.bottom + spread + 4f);
                paint.setAlpha(4);
                canvas.drawRoundRect(tempRect, radius + spread, radius + spread, paint);
            }
            paint.setAlpha(255);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setColor(CARD_COLOR);
            canvas.drawRoundRect(card, radius, radius, paint);
        }

        RectF quoteMark = lay.quoteMarkRect;
        if (quoteMark != null && quoteMark.width() > 0f) {
            // The canvas is scaled, so the bitmap is requested at the on-screen pixel size; for
            // example 50 units at scale 1.92 gives 96 px.
            int size = RoundUtils.round(quoteMark.width() * scale);
            Bitmap qm = BitmapCache.load(size, QUOTE_MARK_COLOR, "quoteleft");
            if (qm != null) {
                canvas.save();
                // Translating to the centre, skewing and translating back keeps the mark centred
                // on its rect while it leans.
                canvas.translate(quoteMark.centerX(), quoteMark.centerY());
                canvas.skew(SKEW_TANGENT, 0f);
                canvas.translate(-quoteMark.centerX(), -quoteMark.centerY());
                canvas.drawBitmap(qm, null, quoteMark, imgPaint);
                canvas.restore();
            }
        }

        RectF img = lay.imageRect;
        if (img != null) {
            String imageUrl = q.imageUrl;
            float imagePadding = lay.imagePadding;
            // The image area is a circle whose diameter is the width of the rect.
            float imgRadius = img.width() / 2f;
            if (imgRadius > 0) {
                // Con padding la imagen lleva un fondo circular blanco
                if (imagePadding > 0f) {
                    paint.setShader(null);
                    paint.setAlpha(255);
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(img.centerX(), img.centerY(), imgRadius, paint);
                }
                Bitmap bmp = imageCache.get(imageUrl);
                if (bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                    // The local scale here is the fit-inside factor for the bitmap, not the view's
                    // scale field; for example width 160, padding 4 and a 320×240 bitmap give
                    // available 152 and min(0.475, 0.633)=0.475, so it draws 152×114 centred.
                    float available = img.width() - imagePadding * 2f;
                    float scaleW = available / bmp.getWidth();
                    float scaleH = available / bmp.getHeight();
                    float scale = Math.min(scaleW, scaleH);
                    float drawW = bmp.getWidth() * scale;
                    float drawH = bmp.getHeight() * scale;
                    float drawX = img.centerX() - drawW / 2f;
                    float drawY = img.centerY() - drawH / 2f;
                    // CLAMP plus the local matrix maps the bitmap onto its fitted rect in canvas
                    // space, so the circle below is filled with the scaled image.
                    BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    shaderMatrix.reset();
                    shaderMatrix.setScale(scale, scale);
                    shaderMatrix.postTranslate(drawX, drawY);
                    shader.setLocalMatrix(shaderMatrix);
                    imgPaint.setShader(shader);
                    canvas.save();
                    // The clip stops the circle at the bitmap's edges, so a non-square image is
                    // cut flat where the circle overhangs it instead of smearing clamped edge
                    // pixels.
                    canvas.clipRect(drawX, drawY, drawX + drawW, drawY + drawH);
                    canvas.drawCircle(img.centerX(), img.centerY(), imgRadius - imagePadding, imgPaint);
                    canvas.restore();
                    // The shader is removed so that the quote-mark drawBitmap calls, which also
                    // use imgPaint, are not shaded.
                    imgPaint.setShader(null);
                }
                // sin bitmap → solo se ve el fondo blanco (o nada)
            }
        }

        // Text blocks are drawn last so they sit on top of the card and image.
        drawTextBlock(canvas, lay.quoteBlock);
        drawTextBlock(canvas, lay.authorBlock);
        drawTextBlock(canvas, lay.detailBlock);
        canvas.restore();
    }

    /**
     * Width of s on a single line at the given font; as a side effect it leaves measurePaint set
     * to that font, which wrapText relies on.
     */
    public final float measureTextWidth(float fontSize, Typeface typeface, String s) {
        if (s.length() == 0) return 0f;
        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(fontSize);
        measurePaint.setLetterSpacing(0f);
        return measurePaint.measureText(s);
    }

    /** Resuelve una fuente desde R.font con fallback seguro (sans-serif con el peso/estilo pedido). */
    public final Typeface loadTypeface(int resId, int weight, boolean italic) {
        // The first result for a resource id is reused, including a fallback, so a failing font
        // resource is tried only once.
        Integer key = Integer.valueOf(resId);
        Typeface cached = typefaceCache.get(key);
        if (cached != null) return cached;
        Typeface tf = null;
        try {
            // Failures are logged rather than rethrown, so a missing bundled font never stops
            // drawing.
            tf = FontLoader.load(getContext(), resId);
        } catch (Exception e) {
            String fm = "bundled font " + resId + " unavailable: " + e.getMessage();
            android.util.Log.w("Disploy", "[QuoteAppView] " + fm);
            AnalyticsLogger.INSTANCE.log("W", "QuoteAppView", fm, null);
            Logger.log("W", "QuoteAppView", fm);
        }
        if (tf == null) {
            // From API 28, Typeface.create accepts a numeric weight and italic flag; before that,
            // weight 600 and up maps to BOLD.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                tf = Typeface.create(Typeface.SANS_SERIF, weight, italic);
            } else {
                boolean bold = weight >= 600;
                int style;
                if (bold && italic) style = Typeface.BOLD_ITALIC;
                else if (bold) style = Typeface.BOLD;
                else if (italic) style = Typeface.ITALIC;
                else style = Typeface.NORMAL;
                tf = Typeface.create(Typeface.SANS_SERIF, style);
            }
        }
        typefaceCache.put(key, tf);
        return tf;
    }

    /**
     * Greedy word wrap on spaces that returns the lines of trimmed text that fit within maxWidth
     * at the given font.
     */
    public final List<String> wrapText(String text, Typeface typeface, float fontSize, float maxWidth) {
        String t = StringUtils.trim(text).toString();
        // Blank text or a width of zero or less gives no lines, which drawTextBlock skips.
        if (t.length() == 0 || maxWidth <= 0f) return EmptyLists.EMPTY;
        // This call also sets measurePaint's typeface and size, which the bare measureText calls
        // below depend on.
        if (measureTextWidth(fontSize, typeface, t) <= maxWidth) return ListFactory.of(t);
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : StringUtils.split(t, new char[]{' '})) {
            if (word.length() == 0) continue;
            // Each word is tried on the current line first and starts a new line only when the
            // joined text is too wide.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (measurePaint.measureText(candidate) <= maxWidth) {
                line = new StringBuilder(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                // A single word wider than maxWidth is cut into the longest prefixes that fit,
                // always at least one character, and whatever is left starts the next line.
                while (measurePaint.measureText(word) > maxWidth && word.length() > 1) {
                    // Shrinks from the full length one character at a time, so the first prefix
                    // that fits is the longest.
                    int breakAt = word.length();
                    while (breakAt > 1 && measurePaint.measureText(word.substring(0, breakAt)) > maxWidth) breakAt--;
                    out.add(word.substring(0, breakAt));
                    word = word.substring(breakAt);
                }
                line = new StringBuilder(word);
            }
        }
        // Flushes the last partial line, which is never added inside the loop.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Trunca a maxLines; en la última aplica ellipsis si excede el ancho. */
    public final List<String> ellipsize(List<String> lines, int maxLines, float fontSize, Typeface typeface, float maxW) {
        // Lists already within the limit come back as the same list object.
        if (lines.size() <= maxLines) return lines;
        List<String> kept = new ArrayList<>(lines.subList(0, maxLines));
        // Reached only when maxLines is 0; callers pass at least 1.
        if (kept.isEmpty()) return kept;
        // measurePaint is set up again because callers may have measured with another font in
        // between.
        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(fontSize);
        measurePaint.setLetterSpacing(0f);
        String last = kept.get(kept.size() - 1);
        while (last.length() > 0 && measurePaint.measureText(last + "…") > maxW) last = last.substring(0, last.length() - 1);
        // If no prefix fits with the ellipsis, the last line becomes just "…".
        kept.set(kept.size() - 1, last + "…");
        return kept;
    }

    /**
     * Every size change rebuilds scale, logical size and the layout cache.
     */
    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);   // antes de acceder a getWidth/getHeight
        updateLayout();
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Images released on detach are requested again for the current page.
        if (data.hasData) loadImages();
        if (data.hasData && getVisibility() == VISIBLE) {
            // Time spent detached is not counted, so the current page gets a full delay again
            // instead of a burst of catch-up flips.
            lastTick = SystemClock.elapsedRealtime();
            scheduleAdvance();
        }
    }

    @Override public final void onDetachedFromWindow() {
        // The timer is stopped first so no tick runs against images being released.
        removeCallbacks(advanceRunnable);
        releaseAllImages();
        super.onDetachedFromWindow();
    }

    @Override public final void onVisibilityChanged(View v, int visibility) {
        // Runs even for the early call from View's constructor; the check below skips the rest
        // then, because fields such as data may not be assigned yet.
        super.onVisibilityChanged(v, visibility);
        if (!isReady) return;
        // Hidden views stop ticking; cur and nxt are kept for when they come back.
        if (visibility != VISIBLE) { removeCallbacks(advanceRunnable); return; }
        // Restarting the clock gives the visible page a full delay again.
        if (data.hasData) { lastTick = SystemClock.elapsedRealtime(); scheduleAdvance(); }
    }

    /**
     * Keeps at most one pending tick: any earlier post is removed before a new one is posted.
     */
    public final void scheduleAdvance() {
        removeCallbacks(advanceRunnable);
        if (data.hasData && getVisibility() == VISIBLE && isAttachedToWindow() && data.quotes.size() >= 2) {
            long now = SystemClock.elapsedRealtime();
            // Catches up before choosing the wait, so the delay is measured from the current phase
            // start, not from the call.
            advanceIndex(now);
            if (flipping) { postOnAnimation(advanceRunnable); return; }   // voltea cada frame hasta asentarse
            // The rest of the current rest phase; for example delayMs 5000 and 1200 ms already
            // elapsed gives a 3800 ms wait.
            long wait = data.delayMs - (now - lastTick);
            postDelayed(advanceRunnable, Math.max(0L, wait));
        }
    }

    /**
     * Paints the white background in pixels, then the border and one or two sliding pages in
     * logical units under canvas.scale.
     */
    @Override public final void onDraw(Canvas canvas) {
        float realW = getWidth(), realH = getHeight();
        // An unsized view draws nothing.
        if (realW <= 0 || realH <= 0) return;
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, realW, realH, paint);
        // Without data only the white background shows.
        if (!data.hasData) return;

        // Handles a draw that arrives before onSizeChanged has filled viewW/viewH.
        if (viewW <= 0 || viewH <= 0) { updateLayout(); if (viewW <= 0 || viewH <= 0) return; }
        canvas.save();
        canvas.scale(scale, scale);

        // ── clip en dp lógicos (4px de margen) ──
        final float M = 4f;

        // Borde negro de 4 dp
        paint.setShader(null);
        // The border is drawn in logical units, so its pixel thickness grows with scale.
        paint.setAlpha(255);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, viewW, 4f, paint);                      // top
        canvas.drawRect(0, viewH - 4f, viewW, viewH, paint);           // bottom
        canvas.drawRect(0, 4f, 4f, viewH - 4f, paint);                 // left
        canvas.drawRect(viewW - 4f, 4f, viewW, viewH - 4f, paint);     // right

        // restore matches the save above, and an empty list leaves just background and border.
        if (data.quotes.isEmpty()) { canvas.restore(); return; }

        long now = SystemClock.elapsedRealtime();
        // Brings the state up to date so the frame uses the phase and lastTick that match now.
        advanceIndex(now);   // idempotente

        // Slide distance is the clipped inner width, so a page moves completely out of view at the
        // end of the flip.
        float flipW = Math.max(0f, viewW - M * 2f);
        float progress = 0f;
        if (flipping) {
            // Linear fraction of the flip elapsed, clamped to 0..1 even if lastTick is slightly
            // ahead of or behind now.
            float t = ClampUtils.clamp(ClampUtils.clampLong(now - lastTick, 0L, FLIP_MS) / (float) FLIP_MS, 0f, 1f);
            // Inversa de la bezier por Newton (hasta 6 iteraciones)
            float guess = t;
            // Together the two curves form the cubic-bezier timing (0.25, 0.1, 0.25, 1): Newton
            // finds the parameter whose x equals t, then y at that parameter gives the eased
            // progress.
            for (int i = 0; i < 6; i++) {
                float f = bezierEase(guess, 0.25f, 0.25f) - t;
                if (Math.abs(f) < 1e-5f) break;
                float u = 1f - guess;
                // The derivative of the x curve for control points 0.25, 0.25, equal to 0.75u² +
                // 2.25p²; its minimum is 0.5625, at p=0.25.
                float df = guess * 3f * guess * 0.75f + (u * 6f * guess * 0f + u * 3f * u * 0.25f);
                if (Math.abs(df) < 1e-5f) break;
                guess = ClampUtils.clamp(guess - f / df, 0f, 1f);
            }
            progress = bezierEase(guess, 0.1f, 1f);
        }

        // Clips to the inside of the 4 unit border so the sliding pages never paint over it.
        canvas.clipRect(M, M, viewW - M, viewH - M);
        // The current page moves left by progress×flipW; for example progress 0.5 and flipW 992
        // put it at -496.
        drawPage(canvas, cur, -progress * flipW);
        // The incoming page starts one full width to the right and reaches 0 as progress reaches
        // 1; with the same example it sits at +496.
        if (flipping && nxt != cur) drawPage(canvas, nxt, (1f - progress) * flipW);

        canvas.restore();
    }

    /**
     * Design size in logical units that updateLayout fits into the view to get scale.
     */
    private static final float BASE_W_DP = 1000f;
    private static final float BASE_H_DP = 500f;
}
