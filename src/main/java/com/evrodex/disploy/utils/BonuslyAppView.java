/*
 * Paints a full-view accent background and, once the state has data, a timed slideshow of cards,
 * one bonus item per slide, or two centered prompt lines when the item list is empty. bind stores
 * the state, restarts the clock and drops images; onDraw derives the slide and its opacity from
 * elapsed time and hands off to drawSlide, which builds and caches a CardLayout by wrapping
 * paragraphs with buildSegments and wrapSegment. unitSize from computeLayoutMetrics scales every
 * length, so nothing is laid out until it is positive. Images for the current and next slide load
 * through Glide, and posted runnables run only while attached and visible.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.BonusItem;
import unnamed.BonusState;
import unnamed.CardLayout;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.FrameRunnable2;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.AnalyticsLogger;
import unnamed.BezierUtils;
import unnamed.GlideWarmer;
import unnamed.MathUtils;
import unnamed.MeasuredToken;
import unnamed.PlacedRun;
import unnamed.RefreshRunnable;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.StringUtils;
import unnamed.TextLine;
import unnamed.TextRun;

/**
 * Draws a rotating slideshow of bonus cards.
 *
 * Each slide fades out the previous card, fades in the next one and then stays
 * visible until the next rotation. A card shows an accent label pill, a row of
 * avatars and wrapped rich text with bold, accent, muted and outlined name
 * segments. Slides with a background image get that photo on the right side.
 */
public final class BonuslyAppView extends View {

    /** Applies new state; a changed state resets the slideshow, cached layouts and images. */
    public final void bind(BonusState state) {
        // Rebinding equal data after metrics exist keeps the slide index, clock and images, so the
        // slideshow carries on instead of restarting; computeLayoutMetrics below still clears the
        // layout cache in both cases.
        boolean sameData = state.equals(this.state);
        boolean warmLayout = sameData && unitSize > 0f;
        this.state = state;
        if (!warmLayout) {
            layoutCache.clear();
            cancelAllImages();
            // Starting from slide 0 with a fresh clock means the first second shows only the
            // background, because onDraw treats t < 1000 ms of cycle 0 as the fade-out of a slide
            // before it.
            slideIdx = 0;
            startTime = SystemClock.elapsedRealtime();
        }
        int size = state.bonuses.size();
        // The hex form drops leading zeros and the last six digits drop the alpha byte, so
        // 0xFF1861CD becomes "ff1861cd" and then "1861CD".
        String hex = Integer.toHexString(state.accentHex);
        String accent = StringUtils.takeLast(6, hex).toUpperCase(Locale.ROOT);
        String message = "bind → bonuses=" + size + " accent=#" + accent + " hasData=" + state.hasData;
        Log.i("Disploy", "[BonuslyAppView] ".concat(message));
        // The same message goes to logcat, AnalyticsLogger and Logger.
        AnalyticsLogger.INSTANCE.log("I", "BonuslyAppView", message, null);
        Logger.log("I", "BonuslyAppView", message);

        // Metrics come first so layout can work; images use the slideIdx set above, and both
        // schedulers remove their own pending post before adding one, so repeated binds never
        // stack callbacks.
        computeLayoutMetrics();
        refreshVisibleImages();
        scheduleAnimation();
        scheduleRefresh();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final float screenW = getWidth();
        final float screenH = getHeight();
        if (screenW <= 0f || screenH <= 0f) return;

        // ── Background ───────────────────────────────────────────────────────
        fillPaint.setShader(null);
        fillPaint.setColor(state.accentHex);
        fillPaint.setAlpha(255);
        canvas.drawRect(0, 0, screenW, screenH, fillPaint);

        // Without data only the accent fill is shown and no slide state is touched.
        if (!state.hasData) return;

        // bind can run before the view has a size, so metrics are computed lazily here; a
        // still-zero size leaves just the background.
        if (unitSize <= 0f) {
            computeLayoutMetrics();
            if (unitSize <= 0f) return;
        }

        final List<BonusItem> items = state.bonuses;

        // ── Empty mode ───────────────────────────────────────────────────────
        if (items.isEmpty()) {
            final float fontSize = unitSize * 1.5f;
            final float lineH = unitSize * 2.1f;
            // The prompt block is centered vertically: with unitSize 30 each line is 63 px tall,
            // so two lines take 126 px and on a 720 px view the first starts at y 297.
            float curY = (screenH - PROMPT_MESSAGES.size() * lineH) / 2f;
            Typeface bold = boldTypeface;
            for (String msg : PROMPT_MESSAGES) {
                drawText(screenW / 2f,
                        computeBaseline(curY, lineH, fontSize, bold),
                        fontSize, 1f, Color.WHITE, canvas, Paint.Align.CENTER, boldTypeface, msg);
                curY += lineH;
            }
            return;
        }

        // ── Slide timing ─────────────────────────────────────────────────────
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
        int cycle = (int) (elapsed / REFRESH_INTERVAL_MS);
        long t = elapsed % REFRESH_INTERVAL_MS;

        float opacity;
        if (t < PHASE_FADE_OUT_MS) {
            // The previous slide is still fading out.
            cycle -= 1;
            float f = ClampUtils.clampFloat(t / (float) PHASE_FADE_OUT_MS, 0f, 1f);
            opacity = 1f - (float) (0.5 - Math.cos(f * Math.PI) / 2.0);
        } else if (t < PHASE_FADE_IN_END_MS) {
            float f = ClampUtils.clampFloat((t - PHASE_FADE_OUT_MS) / (float) PHASE_FADE_IN_MS, 0f, 1f);
            // The new slide eases in over 1000–3000 ms with the same cosine curve; at t 2000, f is
            // 0.5 and opacity 0.5.
            opacity = (float) (0.5 - Math.cos(f * Math.PI) / 2.0);
        } else {
            opacity = 1f;
        }

        // cycle is -1 only in the first second after startTime, when there is no earlier slide to
        // fade out.
        if (cycle >= 0) {
            int nextIdx = cycle % items.size();
            // slideIdx changes only when the fade-in of a new slide begins, because the fade-out
            // phase still maps to the old index; the image refresh then prefetches the following
            // slide and drops the rest.
            if (nextIdx != slideIdx) {
                slideIdx = nextIdx;
                refreshVisibleImages();
            }

            // Nearly transparent frames skip all card work.
            if (opacity > 0.002f) {
                drawSlide(canvas, items.get(slideIdx), opacity);
            }
        }
    }

    // ── Slide drawing ─────────────────────────────────────────────────────────

    private void drawSlide(Canvas canvas, BonusItem item, float opacity) {
        // Draws one slide: builds or reuses the cached layout for slideIdx, then paints the photo
        // backdrop, drop shadow, card, header row and wrapped text, all faded by opacity.
        final float screenW = getWidth();
        final float screenH = getHeight();
        Typeface bold = boldTypeface;

        // ── Card layout (cached per slide) ───────────────────────────────────
        CardLayout layout = null;
        // The cache key is the slide index, so the cache holds only for the current state and
        // metrics; bind and computeLayoutMetrics clear it when either changes.
        if (unitSize > 0f) {
            Integer cacheKey = slideIdx;
            CardLayout cached = layoutCache.get(cacheKey);
            if (cached != null) {
                layout = cached;
            } else {
                // A null item leaves layout null and the slide is not drawn.
                BonusItem safeItem = (BonusItem) ListUtils.getOrNull(slideIdx, state.bonuses);
                if (safeItem != null) {
                    List<List<TextRun>> segments = safeItem.paragraphs;
                    List<String> recipients = safeItem.avatarUrls;
                    String accentText = safeItem.label;
                    float slideGap = unitSize * 1.5f;
                    boolean useFloat = safeItem.footerUrl.length() > 0;
                    // A slide with a photo keeps its text to 60% of the content width so the photo
                    // on the right stays visible; without one the cap is 1400 px. With unitSize 45
                    // and content width 1875, the photo case gives maxBlockW 1125.
                    float maxLeftZone = useFloat ? contentWidth * 0.60f : 1400f;
                    float gapTotal = slideGap * 2f;
                    float maxBlockW = Math.max(1f, Math.min(maxLeftZone, contentWidth - gapTotal));

                    // Width of the accent label pill.
                    float headerW;
                    if (accentText.length() == 0) {
                        headerW = 0f;
                    } else {
                        float accentTextW = measureTextWidth(unitSize, bold, accentText);
                        // The pill adds 1.5u to the label width: 0.75u padding on each side,
                        // matching the 0.75u text start used when drawing it.
                        headerW = unitSize * 1.5f + accentTextW;
                    }
                    // Width of the whole header row: label pill plus avatars.
                    float avatarRowW;
                    if (headerW > 0f) {
                        // Uses the same mulAdd call that the header drawing uses to step past the
                        // pill, so measured and drawn avatar positions agree.
                        avatarRowW = MathUtils.mulAdd(unitSize, 0.5f, headerW, 0f);
                    } else {
                        avatarRowW = 0f;
                    }
                    int count = recipients.size();
                    if (count > 0) {
                        // Each avatar is 2.25u wide with 0.5u between neighbours, hence count - 1
                        // gaps: three avatars at unitSize 30 take 202.5 + 30 = 232.5 px.
                        float avatarsW = count * 2.25f * unitSize;
                        count--;
                        avatarRowW += count * 0.5f * unitSize + avatarsW;
                    }

                    // Widest unwrapped paragraph.
                    Iterator<List<TextRun>> paragraphIter = segments.iterator();
                    // widest is the largest summed token width of any paragraph laid out on one
                    // line, or null when there are no paragraphs.
                    Float widest;
                    if (!paragraphIter.hasNext()) {
                        widest = null;
                    } else {
                        ArrayList<MeasuredToken> tokens = buildSegments(paragraphIter.next());
                        int tokenCount = tokens.size();
                        float segmentSum = 0f;
                        int tokenIdx = 0;
                        while (tokenIdx < tokenCount) {
                            MeasuredToken token = tokens.get(tokenIdx);
                            tokenIdx++;
                            segmentSum += token.width;
                        }
                        while (paragraphIter.hasNext()) {
                            List<TextRun> paragraph = paragraphIter.next();
                            ArrayList<MeasuredToken> seg = buildSegments(paragraph);
                            int segCount = seg.size();
                            float segW = 0f;
                            int segIdx = 0;
                            while (segIdx < segCount) {
                                MeasuredToken token = seg.get(segIdx);
                                segIdx++;
                                segW += token.width;
                            }
                            segmentSum = Math.max(segmentSum, segW);
                        }
                        widest = segmentSum;
                    }
                    // The wrap width hugs the content: the wider of header row and longest
                    // paragraph, capped at maxBlockW and never below 1, so short content yields a
                    // narrow card.
                    float minW = Math.max(1f,
                            Math.min(Math.max(avatarRowW, widest != null ? widest.floatValue() : 0f), maxBlockW));

                    // Word-wrap every paragraph into lines of at most minW.
                    final ArrayList<TextLine> linesOut = new ArrayList<>();
                    Iterator<List<TextRun>> paragraphLoop = segments.iterator();
                    while (paragraphLoop.hasNext()) {
                        List<TextRun> paragraph = paragraphLoop.next();
                        ArrayList<MeasuredToken> tokens = buildSegments(paragraph);
                        ArrayList<TextLine> paraLines = new ArrayList<>();
                        ArrayList<PlacedRun> lineRuns = new ArrayList<>();
                        float lineX = 0f;
                        MeasuredToken pendingSpace = null;
                        int tokenCount = tokens.size();
                        int tokenIdx = 0;
                        while (tokenIdx < tokenCount) {
                            MeasuredToken token = tokens.get(tokenIdx);
                            tokenIdx++;
                            // Spaces at the start of a line are dropped, and a space is only held
                            // until the next word; several spaces in a row collapse to the last
                            // one.
                            if (token.space) {
                                if (!lineRuns.isEmpty()) {
                                    pendingSpace = token;
                                }
                            } else {
                                float spaceW = pendingSpace != null ? pendingSpace.width : 0f;
                                // The first word on a line is always placed even when too wide, so
                                // wrapSegment can split it instead of looping on empty lines.
                                if (lineRuns.isEmpty() || lineX + spaceW + token.width <= minW) {
                                    if (pendingSpace != null) {
                                        lineRuns.add(new PlacedRun(pendingSpace.run, " ", lineX, spaceW));
                                        lineX += spaceW;
                                    }
                                    lineX = wrapSegment(lineRuns, token, lineX, minW, paraLines);
                                } else {
                                    // A word that does not fit ends the line and starts the next
                                    // one at x 0, and the held space is dropped rather than left
                                    // trailing.
                                    paraLines.add(new TextLine(lineRuns));
                                    lineRuns = new ArrayList<>();
                                    lineX = wrapSegment(lineRuns, token, 0f, minW, paraLines);
                                }
                                pendingSpace = null;
                            }
                        }
                        // Flushes the last line, and gives an empty paragraph one blank line so it
                        // still takes vertical space.
                        if (!lineRuns.isEmpty() || paraLines.isEmpty()) {
                            paraLines.add(new TextLine(lineRuns));
                        }
                        linesOut.addAll(paraLines);
                    }

                    // The header row is 2.25u tall, the avatar size, and takes no space when there
                    // is neither a label nor an avatar.
                    float avatarGap = accentText.length() == 0 && recipients.isEmpty() ? 0f : unitSize * 2.25f;
                    float textTopOffset = unitSize * 1.0f + avatarGap;
                    // Each line is 1.3u tall, the same step the text drawing uses, plus 1u above
                    // the text and the header row.
                    float rawBlockH = linesOut.size() * 1.3f * unitSize + textTopOffset;
                    float rawInnerW = minW + gapTotal;
                    float rawInnerH = rawBlockH + gapTotal;
                    float availH = contentHeight;
                    // The card shrinks to fit the available height and is never enlarged: a 1200
                    // px card in 1035 px gets scale 0.8625.
                    float s = (rawInnerH > availH && rawInnerH > 0f) ? (availH / rawInnerH) : 1f;

                    float scaledW = rawInnerW * s;
                    float scaledH = rawInnerH * s;
                    // A photo slide pins the card to the left margin so the right side stays
                    // clear; otherwise centerIn places it within the content width.
                    float left = !useFloat ? BezierUtils.centerIn(contentWidth, scaledW, 2f, marginX) : marginX;
                    float top = BezierUtils.centerIn(availH, scaledH, 2f, marginY);
                    // The layout keeps unscaled sizes; the scale is applied to the canvas when
                    // drawing.
                    CardLayout cachedLayout = new CardLayout(s, left, top, rawInnerW, rawInnerH, avatarGap,
                            headerW, linesOut, useFloat);
                    layoutCache.put(cacheKey, cachedLayout);
                    layout = cachedLayout;
                }
            }
        }

        if (layout == null) return;

        final boolean backdrop = layout.hasBackdrop;

        // ── Background photo on the right 80% ───────────────────────────────
        if (backdrop) {
            String footerUrl = item.footerUrl;
            // The photo covers the right 80% of the view, starting at 20% of the width.
            float photoLeftPx = screenW * 0.19999999f;
            // The photo is drawn at 75% of the slide opacity, so 191 of 255 at full opacity.
            int photoAlpha = ClampUtils.clamp(RoundUtils.roundToInt(opacity * 0.75f * 255f), 0, 255);
            if (photoAlpha > 0) {
                // Drawing photo and edge gradient into one alpha layer fades them together;
                // restoreToCount below closes this layer.
                int save = canvas.saveLayerAlpha(photoLeftPx, 0, screenW, screenH, photoAlpha);
                Bitmap bm = loadedBitmaps.get(footerUrl);
                // Until the bitmap has loaded only the gradient is drawn, so the slide still shows
                // its accent edge.
                if (bm != null && !bm.isRecycled() && bm.getWidth() > 0 && bm.getHeight() > 0) {
                    float photoW = screenW - photoLeftPx;
                    // Center-crop the photo into its area.
                    float scale = Math.max(photoW / bm.getWidth(), screenH / bm.getHeight());
                    shaderMatrix.reset();
                    shaderMatrix.setScale(scale, scale);
                    shaderMatrix.postTranslate((photoW - bm.getWidth() * scale) / 2f + photoLeftPx,
                            (screenH - bm.getHeight() * scale) / 2f);
                    BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    shader.setLocalMatrix(shaderMatrix);
                    bitmapPaint.setShader(shader);
                    bitmapPaint.setAlpha(255);
                    canvas.drawRect(photoLeftPx, 0, screenW, screenH, bitmapPaint);
                    bitmapPaint.setShader(null);
                }
                // Fade from the accent color into the photo over the first 20% of its width.
                float fadeEnd = (screenW - photoLeftPx) * 0.20f + photoLeftPx;
                int accent = state.accentHex;
                fillPaint.setShader(new LinearGradient(
                        photoLeftPx, 0, fadeEnd, 0,
                        accent | 0xFF000000,
                        accent & 0x00FFFFFF,
                        Shader.TileMode.CLAMP
                ));
                fillPaint.setAlpha(255);
                canvas.drawRect(photoLeftPx, 0, fadeEnd, screenH, fillPaint);
                fillPaint.setShader(null);
                canvas.restoreToCount(save);
            }
        }

        // Everything up to the matching restore is drawn in unscaled layout units at the card's
        // top-left.
        canvas.save();
        final float lHeaderH = layout.headerHeight;
        final float lCardH = layout.height;
        final float lCardW = layout.width;
        canvas.translate(layout.left, layout.top);
        final float lScale = layout.scale;
        if (lScale != 1f) canvas.scale(lScale, lScale);

        // ── Card drop shadow ─────────────────────────────────────────────────
        final float lBP = unitSize * 0.25f;
        float lSp = (unitSize * 0.15f) / 4f;
        // Four stacked translucent rectangles form a soft shadow, each 1/4 of 10% opacity (6 of
        // 255 at full opacity, never below 1), growing by lSp and shifted down by 0.05u; at
        // unitSize 30 the offsets are 4.5, 3.375, 2.25 and 1.125 px.
        int lAlBaseRaw = RoundUtils.roundToInt(opacity * 0.10f * 255f / 4f);
        final float lJB = unitSize * 0.05f;
        int lAlBase = lAlBaseRaw < 1 ? 1 : lAlBaseRaw;
        fillPaint.setShader(null);
        fillPaint.setColor(SHADOW_COLOR);
        for (int li = 4; li > 0; li--) {
            float lOff = li * lSp;
            this.shadowRect.set(-lOff, -lOff + lJB, lCardW + lOff, lCardH + lOff + lJB);
            fillPaint.setAlpha(lAlBase);
            // The corner radius grows with each offset so the shadow outline stays parallel to the
            // card corners.
            canvas.drawRoundRect(shadowRect, lBP + lOff, lBP + lOff, fillPaint);
        }
        fillPaint.setAlpha(255);

        // ── Card fill ────────────────────────────────────────────────────────
        cardRect.set(0, 0, lCardW, lCardH);
        if (backdrop) {
            // White fading to translucent so the photo shows through on the right.
            fillPaint.setShader(new LinearGradient(
                    0, 0, layout.width, 0,
                    new int[]{0xFFFFFFFF, 0xCCFFFFFF, 0x99FFFFFF},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            fillPaint.setAlpha(ClampUtils.clamp(RoundUtils.roundToInt(opacity * 255f), 0, 255));
            canvas.drawRoundRect(cardRect, lBP, lBP, fillPaint);
            fillPaint.setShader(null);
        } else {
            fillPaint.setShader(null);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha(ClampUtils.clamp(RoundUtils.roundToInt(opacity * 255f), 0, 255));
            canvas.drawRoundRect(cardRect, lBP, lBP, fillPaint);
        }

        // The 1.5u inset matches the slideGap padding counted on both sides of the layout width
        // and height.
        float innerPad = unitSize * 1.5f;
        canvas.translate(innerPad, innerPad);

        // ── Header row: label pill and avatars ───────────────────────────────
        final float lIw = layout.labelWidth;
        // headerHeight is nonzero only when the slide has a label or avatars.
        if (lHeaderH > 0f) {
            final float lAs = unitSize * 2.25f;
            float startX;
            final float ay = 0f;

            if (lIw > 0f) {
                cardRect.set(0f, ay, lIw, lAs);
                fillPaint.setShader(null);
                fillPaint.setColor(state.accentHex);
                fillPaint.setAlpha(ClampUtils.clamp(RoundUtils.roundToInt(opacity * 255f), 0, 255));
                // The radius is larger than half of the 2.25u pill height, so the pill ends are
                // fully round.
                final float pillR = unitSize * 1.667f;
                canvas.drawRoundRect(cardRect, pillR, pillR, fillPaint);

                String text = item.label;
                drawText(unitSize * 0.75f,
                        computeBaseline(ay, lAs, unitSize, bold),
                        unitSize, opacity, Color.WHITE, canvas, Paint.Align.LEFT, boldTypeface, text);
                // Avatars start after the pill and a 0.5u gap, or at the left edge when there is
                // no label.
                startX = MathUtils.mulAdd(unitSize, 0.5f, lIw, 0f);
            } else {
                startX = 0f;
            }

            // The URL list has the same size the layout measured, so the avatars fill exactly the
            // measured header width.
            for (String url : item.avatarUrls) {
                if (lAs > 0f) {
                    final float r = lAs / 2f;
                    final float cx = startX + r;
                    final float cy = ay + r;
                    int alpha = CollectionUtils.scaleAndClamp(opacity, 255f, 0, 255);

                    Bitmap bm = loadedBitmaps.get(url);
                    // Loaded avatars are center-cropped into a circle through a bitmap shader;
                    // until then a grey placeholder circle holds their place.
                    if (bm != null && !bm.isRecycled() && bm.getWidth() > 0 && bm.getHeight() > 0) {
                        float scale = Math.max(lAs / bm.getWidth(), lAs / bm.getHeight());
                        shaderMatrix.reset();
                        shaderMatrix.setScale(scale, scale);
                        shaderMatrix.postTranslate(CollectionUtils.centeredStart(bm.getWidth(), scale, 2f, cx),
                                CollectionUtils.centeredStart(bm.getHeight(), scale, 2f, cy));
                        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        shader.setLocalMatrix(shaderMatrix);
                        avatarPaint.setShader(shader);
                        avatarPaint.setAlpha(alpha);
                        canvas.drawCircle(cx, cy, r, avatarPaint);
                        avatarPaint.setShader(null);
                        avatarPaint.setAlpha(255);
                    } else {
                        fillPaint.setShader(null);
                        fillPaint.setColor(PLACEHOLDER_COLOR);
                        fillPaint.setAlpha(alpha);
                        canvas.drawCircle(cx, cy, r, fillPaint);
                    }
                }
                // Each avatar advances the position by its 2.25u size plus the 0.5u gap.
                startX = MathUtils.mulAdd(unitSize, 0.5f, lAs, startX);
            }
        }

        // ── Body text (accent words + name pills) ────────────────────────────
        Paint textPaint1 = this.textPaint;
        if (backdrop) {
            // On photo slides a white glow keeps dark text readable over the translucent card; it
            // is cleared after the loop because textPaint is shared with every drawText call.
            textPaint1.setShadowLayer(6f, 0, 0, Color.WHITE);
        }
        final float textSize = unitSize;
        final float lH = textSize * 1.3f;
        // Text starts 1u below the header row, as the layout height assumes.
        float ty = unitSize * 1.0f + lHeaderH;

        for (TextLine line : layout.lines) {
            for (PlacedRun run : line.runs) {
                TextRun style = run.run;
                float runX = run.x;
                boolean runBold = style.bold;
                int textColor;
                // Accent wins over muted, and any other run uses the dark text color.
                if (style.accent) textColor = state.accentHex;
                else if (style.muted) textColor = TEXT_MUTED;
                else textColor = TEXT_DARK;

                Typeface face = runBold ? boldTypeface : regularTypeface;
                if (style.pill) {
                    // Outlined pill around the name, vertically centered on the line.
                    textPaint1.setTypeface(face);
                    textPaint1.setTextSize(unitSize);
                    Paint.FontMetrics pfm = textPaint1.getFontMetrics();
                    float pillTextH = pfm.descent - pfm.ascent;
                    float midY = lH / 2f + ty;
                    float inset = unitSize * 0.1f / 2f;
                    float halfH = pillTextH / 2f;
                    // The outline is as tall as the font's ascent-to-descent span and centered on
                    // the line, inset by half the stroke width so the stroke stays inside the
                    // token width.
                    cardRect.set(runX + inset, midY - halfH - inset, runX + run.width - inset, midY + halfH + inset);
                    strokePaint.setShader(null);
                    strokePaint.setColor(textColor);
                    strokePaint.setAlpha(ClampUtils.clamp(RoundUtils.roundToInt(opacity * 255f), 0, 255));
                    strokePaint.setStrokeWidth(unitSize * 0.1f);
                    float pillR = unitSize * 1.0f;
                    canvas.drawRoundRect(cardRect, pillR, pillR, strokePaint);

                    // The pill token is 0.85u wider than its text (0.2u + 0.65u), so starting the
                    // text 0.425u in leaves equal room on both sides; pills are never split, so
                    // the run's full text is drawn.
                    drawText(0.42499998f * unitSize + runX,
                            computeBaseline(ty, lH, unitSize, face),
                            unitSize, opacity, textColor, canvas, Paint.Align.LEFT,
                            face, style.text);
                } else {
                    drawText(runX,
                            computeBaseline(ty, lH, textSize, face),
                            textSize, opacity, textColor, canvas, Paint.Align.LEFT,
                            face, run.text);
                }
            }
            // Lines advance by 1.3u, the same height used for the layout height.
            ty += lH;
        }
        textPaint1.clearShadowLayer();

        canvas.restore();
    }

    // ── Text drawing helpers ──────────────────────────────────────────────────

    public final void drawText(float x, float centerY, float px, float opacity, int color,
                               Canvas canvas, Paint.Align align,
                               Typeface face, String text) {
        // Empty text or a non-positive size draws nothing; y is the baseline that callers get from
        // computeBaseline.
        if (text.length() == 0 || px <= 0f) return;
        Paint p = textPaint;
        p.setTypeface(face);
        p.setTextSize(px);
        p.setColor(color);
        // Alpha is set after setColor, which would otherwise overwrite it with the color's own
        // alpha.
        p.setAlpha(ClampUtils.clamp(RoundUtils.roundToInt(opacity * 255f), 0, 255));
        p.setLetterSpacing(0f);
        p.setTextAlign(align);
        canvas.drawText(text, x, centerY, p);
        // Alignment returns to LEFT so later users of the shared paint start from that default.
        p.setTextAlign(Paint.Align.LEFT);
    }

    public final float computeBaseline(float top, float h, float px, Typeface face) {
        // The box middle, h / 2 + top, and the font's ascent and descent at px go to
        // CollectionUtils.baseline; callers use the result as the y of drawText.
        Paint.FontMetrics fm = CollectionUtils.fontMetrics(textPaint, face, px);
        return CollectionUtils.baseline(fm.ascent, fm.descent, 2f, h / 2f + top);
    }

    public final float measureTextWidth(float px, Typeface face, String text) {
        if (text.length() == 0) return 0f;
        // A separate paint lets layout measure text without changing the text paint's color, alpha
        // or shadow between draws.
        Paint p = measurePaint;
        p.setTypeface(face);
        p.setTextSize(px);
        p.setLetterSpacing(0f);
        return p.measureText(text);
    }

    /** Splits the runs into measured words and single spaces; name pills stay whole. */
    public final ArrayList<MeasuredToken> buildSegments(List<TextRun> segments) {
        // "Great job" yields "Great", " ", "job"; every space becomes its own token so the wrapper
        // can drop or hold it, and words of adjacent runs with no space between stay separate,
        // adjacent tokens.
        ArrayList<MeasuredToken> out = new ArrayList<>();
        Iterator<TextRun> runIter = segments.iterator();
        while (runIter.hasNext()) {
            TextRun seg = runIter.next();
            boolean useBold = seg.bold;
            String text = seg.text;
            Typeface face = useBold ? boldTypeface : regularTypeface;
            if (seg.pill) {
                // Pills reserve extra room for their outline padding.
                float pillTextW = measureTextWidth(unitSize, face, text);
                // A pill is one unbreakable token, 0.85u wider than its text to leave room for the
                // outline padding.
                out.add(new MeasuredToken(seg, text, unitSize * 0.2f + (0.65f * unitSize + pillTextW), false));
            } else {
                int segI = 0;
                while (segI < text.length()) {
                    if (text.charAt(segI) == ' ') {
                        float spaceW = measureTextWidth(unitSize, face, " ");
                        out.add(new MeasuredToken(seg, " ", spaceW, true));
                        segI++;
                    } else {
                        int wordStart = segI;
                        while (segI < text.length() && text.charAt(segI) != ' ') {
                            segI++;
                        }
                        String word = text.substring(wordStart, segI);
                        float wW = measureTextWidth(unitSize, face, word);
                        out.add(new MeasuredToken(seg, word, wW, false));
                    }
                }
            }
        }
        return out;
    }

    /** Places a token on the current line, breaking over-long words across lines. */
    public final float wrapSegment(
            ArrayList<PlacedRun> lineRuns,
            MeasuredToken tok,
            float lineX,
            float maxBlockW,
            ArrayList<TextLine> lines) {
        // Tokens that fit, pills and single characters are placed whole even when they overflow;
        // from the wrapper above, the splitting path below is reached only on an empty line at x
        // 0.
        if (tok.width <= maxBlockW || tok.run.pill || tok.text.length() <= 1) {
            lineRuns.add(new PlacedRun(tok.run, tok.text, lineX, tok.width));
            return lineX + tok.width;
        }

        boolean bold = tok.run.bold;
        String remaining = tok.text;
        Typeface face = bold ? boldTypeface : regularTypeface;
        float cursor = lineX;
        while (remaining.length() > 0) {
            int take = remaining.length();
            // take shrinks from the full remainder until the prefix fits the space left, but never
            // below one character, so each pass consumes text and the loop ends.
            while (take > 1) {
                String slice = remaining.substring(0, take);
                float sliceW = measureTextWidth(unitSize, face, slice);
                if (sliceW > maxBlockW - cursor) {
                    take = take - 1;
                } else {
                    break;
                }
            }
            String chunk = remaining.substring(0, take);
            float chunkW = measureTextWidth(unitSize, face, chunk);
            lineRuns.add(new PlacedRun(tok.run, chunk, cursor, chunkW));
            remaining = remaining.substring(take);
            if (remaining.length() == 0) {
                cursor += chunkW;
                break;
            }
            // Wrap continuation: finish current line and start a new one.
            lines.add(new TextLine(new ArrayList<>(lineRuns)));
            lineRuns.clear();
            cursor = 0f;
        }
        // The returned x is where the next token would start on the last line this token touched.
        return cursor;
    }

    // ── Image bookkeeping ─────────────────────────────────────────────────────

    /** Loads the images of the current and the next slide and releases all others. */
    public final void refreshVisibleImages() {
        final List<BonusItem> items = state.bonuses;
        // With no items nothing needs images, so every load is dropped.
        if (items.isEmpty()) {
            cancelAllImages();
            return;
        }
        final HashSet<String> keep = new HashSet<>();
        // Keeps the current and next slide, wrapping at the end; with one item both passes see the
        // same slide. Avatars load at 192 px and the photo at 1280 px, skipping empty URLs.
        for (int i = 0; i < 2; i++) {
            BonusItem slide = items.get((slideIdx + i) % items.size());
            List<String> urls = slide.avatarUrls;
            String footerUrl = slide.footerUrl;
            for (String avatarUrl : urls) {
                if (avatarUrl.length() == 0) continue;
                keep.add(avatarUrl);
                loadImage(192, avatarUrl);
            }
            if (footerUrl.length() > 0) {
                keep.add(footerUrl);
                loadImage(1280, footerUrl);
            }
        }
        // Anything loaded or requested that is not needed for these two slides is released.
        Iterator<String> loadedIter = CollectionUtils.keyIterator(loadedBitmaps);
        while (loadedIter.hasNext()) {
            String url = loadedIter.next();
            if (!keep.contains(url)) releaseImage(url);
        }
        Iterator<String> pendingIter = CollectionUtils.keyIterator(pendingRequests);
        while (pendingIter.hasNext()) {
            String url = pendingIter.next();
            if (!keep.contains(url)) releaseImage(url);
        }
    }

    public final void loadImage(int px, String url) {
        // A URL already loaded or in flight is not requested again.
        if (loadedBitmaps.containsKey(url)) return;
        if (pendingRequests.containsKey(url)) return;

        GlideWarmer.INSTANCE.warmUp(getContext());

        final ImageLoadListener listener = new ImageLoadListener(this, url, 0);
        // The listener is stored before the request starts so the URL counts as pending from the
        // first moment.
        pendingRequests.put(url, listener);
        // Glide gets the application context, so the request is not tied to an activity's
        // lifecycle; releaseImage and cancelAllImages end it instead.
        ImageRequest request = (ImageRequest) Glide.with(getContext().getApplicationContext())
                .e()
                .C(url)
                .j(px, px);
        request.z(listener, null, request, Logger.executor);
    }

    public final void releaseImage(String url) {
        // Removing the target first means the URL counts as not pending even when Glide throws
        // below.
        RequestTarget prev = pendingRequests.remove(url);
        if (prev != null) {
            try {
                Glide.with(getContext().getApplicationContext()).o(prev);
            } catch (Exception e) {
                String msg = "could not release '" + url + "': " + e.getMessage();
                Log.w("Disploy", "[BonuslyAppView] ".concat(msg));
                AnalyticsLogger.INSTANCE.log("W", "BonuslyAppView", msg, null);
                Logger.log("W", "BonuslyAppView", msg);
            }
        }
        loadedBitmaps.remove(url);
    }

    public final void cancelAllImages() {
        // Cancel in-flight targets, drop bitmaps from cache.
        Iterator<String> pendingIter = CollectionUtils.keyIterator(pendingRequests);
        while (pendingIter.hasNext()) {
            releaseImage(pendingIter.next());
        }
        loadedBitmaps.clear();
    }

    // ── Layout metrics ────────────────────────────────────────────────────────

    public final void computeLayoutMetrics() {
        // Cached layouts depend on unitSize and the content size, so they are always discarded
        // here.
        layoutCache.clear();
        final float screenW = getWidth();
        final float screenH = getHeight();
        if (screenW <= 0f || screenH <= 0f) {
            // A zero unitSize marks metrics as missing; onDraw and drawSlide skip layout while it
            // holds.
            unitSize = 0f;
            return;
        }
        // Base text size picked from the view size.
        float u;
        // Both dimensions must meet a tier. A 1920x1080 view misses the first (1080 < 1150) and
        // gets 45, with padding 22.5 and content size 1875x1035.
        if (screenW >= 1500f && screenH >= 1150f)      u = 54f;
        else if (screenW >= 1000f && screenH >= 900f)  u = 45f;
        else if (screenW >= 700f  && screenH >= 500f)  u = 30f;
        else if (screenW >= 500f  && screenH >= 400f)  u = 20f;
        else                                            u = 12f;
        unitSize = u;
        float pad = u * 0.5f;
        marginX = pad;
        marginY = pad;
        contentWidth = Math.max(0f, screenW - pad * 2f);
        contentHeight = Math.max(0f, screenH - pad * 2f);
    }

    // ── Animation loop ────────────────────────────────────────────────────────

    /** Animates every frame during the fades and sleeps until the next rotation otherwise. */
    public final void scheduleAnimation() {
        Runnable runnable = tickRunnable;
        // Removing first leaves at most one pending tick.
        removeCallbacks(runnable);
        if (!state.hasData || getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        if (state.bonuses.isEmpty()) return;
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
        long phase = elapsed % REFRESH_INTERVAL_MS;
        // During the fades (t < 3000 ms) a tick runs every frame; in the steady phase it waits for
        // the next cycle, so at phase 4200 the delay is 5800 ms.
        if (phase >= PHASE_FADE_IN_END_MS) {
            postDelayed(runnable, REFRESH_INTERVAL_MS - phase);
        } else {
            postOnAnimation(runnable);
        }
    }

    public final void scheduleRefresh() {
        RefreshRunnable runnable = dataRefreshRunnable;
        removeCallbacks(runnable);
        if (!state.hasData) return;
        if (state.dataKey.length() == 0) return;
        if (getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        long delay = DATA_REFRESH_MS;
        // Only one refresh is pending at a time, five minutes after the last schedule, and only
        // for state with a non-empty dataKey.
        postDelayed(runnable, delay);
    }

    public final void cancelCallbacks() {
        if (!callbacksEnabled) return;
        removeCallbacks(tickRunnable);
        removeCallbacks(dataRefreshRunnable);
    }

    // ── View lifecycle hooks ──────────────────────────────────────────────────

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching released every image, so the current and next slide's images are requested
        // again here.
        if (state.hasData) refreshVisibleImages();
        if (state.hasData && getVisibility() == VISIBLE) {
            scheduleAnimation();
            scheduleRefresh();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Posted runnables stop before the images are dropped.
        cancelCallbacks();
        // A detached view gives up every image. Images are requested again on reattach, when bind
        // runs or when the slide index changes.
        cancelAllImages();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!callbacksEnabled) return;
        // Hiding stops the ticks and the refresh but keeps the images; showing the view again
        // restarts both when there is data.
        if (visibility != VISIBLE) {
            cancelCallbacks();
        } else if (state.hasData) {
            scheduleAnimation();
            scheduleRefresh();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes unitSize and clears the cached layouts.
        computeLayoutMetrics();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public static Typeface createTypeface(int weight) {
        // From API 28 the numeric weight is used directly; earlier versions get bold at 600 and
        // above, otherwise the plain face.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.SANS_SERIF, weight, false);
        }
        if (weight >= 600) {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        return Typeface.SANS_SERIF;
    }

    // ── State ─────────────────────────────────────────────────────────────────

    public BonusState state = new BonusState(null, 0, 15);

    /**
     * Index in state.bonuses of the slide shown and whose images are kept; onDraw updates it from
     * the clock.
     */
    public int slideIdx = 0;
    /**
     * elapsedRealtime at the last data change; every cycle and phase is measured from it.
     */
    public long startTime = 0L;
    /**
     * Base length in pixels for every size in the card; zero until the view has a size.
     */
    public float unitSize = 0f;
    public float marginX = 0f;
    public float marginY = 0f;
    public float contentWidth = 0f;
    public float contentHeight = 0f;
    public boolean flag;
    /**
     * CardLayout per slide index for the current state and metrics.
     */
    public final HashMap<Integer, CardLayout> layoutCache = new HashMap<>();

    // ── Paints / Typefaces ────────────────────────────────────────────────────

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint avatarPaint = CollectionUtils.createPaint(Paint.ANTI_ALIAS_FLAG, true);
    public final Paint strokePaint;
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // ── Pre-allocated geometry ────────────────────────────────────────────────

    public final RectF cardRect = new RectF();
    public final RectF shadowRect = new RectF();
    public final Matrix shaderMatrix = new Matrix();

    public final Typeface regularTypeface = createTypeface(400);
    public final Typeface boldTypeface = createTypeface(700);

    // ── Image bookkeeping ─────────────────────────────────────────────────────

    public final HashMap<String, Bitmap> loadedBitmaps = new HashMap<>();
    public final HashMap<String, RequestTarget> pendingRequests = new HashMap<>();

    public final FrameRunnable2 tickRunnable = new FrameRunnable2(this, 4);

    public final RefreshRunnable dataRefreshRunnable = new RefreshRunnable(this, 1);

    public final boolean callbacksEnabled = true;

    public BonuslyAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The outline paint must stroke rather than fill so name pills stay hollow.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        strokePaint = paint;
    }

    public BonuslyAppView(Context context, AttributeSet attrs) {
        // Mask 4 has bit value 2 clear, so the attributes are kept.
        this(context, attrs, 4, 0);
    }

    /** Bit 2 of defaultsMask drops the attributes; the style attribute is always 0. */
    public BonuslyAppView(Context context, AttributeSet attrs, int defaultsMask, int marker) {
        this(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
    }

    public BonuslyAppView(Context context) {
        // Mask 6 has bit value 2 set, so the attributes are dropped, which here are already null.
        this(context, null, 6, 0);
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    public static final int ACCENT_BLUE = Color.parseColor("#1861CD");
    public static final int TEXT_DARK  = Color.parseColor("#333333");
    public static final int TEXT_MUTED = Color.parseColor("#999999");
    public static final int SHADOW_COLOR = Color.parseColor("#333333");
    public static final int PLACEHOLDER_COLOR = Color.parseColor("#e5e7eb");
    /**
     * The two lines shown when the state has data but no items.
     */
    public static final List<String> PROMPT_MESSAGES = ListFactory.listOf(
            new String[]{"Who helped you out today?", "Give them a bonus to say thanks!"});

    /**
     * Each 10 s cycle: 0–1 s the old slide fades out, 1–3 s the new one fades in, 3–10 s it holds
     * at full opacity.
     */
    private static final long REFRESH_INTERVAL_MS = 10_000L;
    private static final long PHASE_FADE_OUT_MS = 1_000L;
    private static final long PHASE_FADE_IN_MS = 2_000L;
    private static final long PHASE_FADE_IN_END_MS = PHASE_FADE_OUT_MS + PHASE_FADE_IN_MS;
    /**
     * Five minutes between data refreshes.
     */
    private static final long DATA_REFRESH_MS = 300_000L;
}
