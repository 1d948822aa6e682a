/*
 * Renders a one-page ticket report onto a Canvas from the ReportData held in chartData. onDraw
 * paints a white background and stops unless hasData is set and the view has a size. Otherwise it
 * stacks, vertically centered, a title, a line chart, a row of stat cards, and then a doughnut
 * chart beside a horizontal bar chart. Every drawing method shares the three Paint objects and the
 * Path field, so each one sets its own color, size and alignment before drawing. setLabelStyle and
 * lineHeight both reset textPaint as a side effect. Both charts get their value axis from
 * niceTicks and turn values into pixels through a valuePerPx computed from the first and last
 * tick.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChannelEntry;
import unnamed.ClampUtils;
import unnamed.CollectionAppender;
import unnamed.CollectionUtils;
import unnamed.FontLoader;
import unnamed.LayoutMath;
import unnamed.ReportData;
import unnamed.RoundUtils;
import unnamed.SeriesData;
import unnamed.StatCard;
import unnamed.TickValues;

/**
 * Draws the ticket report: a line chart, stat cards, a channels doughnut
 * and an agent bar chart, all fed by one {@link ReportData} object.
 */
public final class ZendeskReportsAppView extends View {

    // ── Theme constants ──────────────────────────────────────────
    public static final int ACCENT       = Color.parseColor("#e4aa07");
    public static final int BORDER       = Color.parseColor("#e5e7eb");
    public static final int VALUE_TEXT   = Color.parseColor("#111827");
    public static final int LABEL        = Color.parseColor("#373d3f");
    public static final int GRID_LINE    = Color.parseColor("#e0e0e0");
    public static final int SERIES_ONE   = Color.parseColor("#008FFB");
    /**
     * Series lines and legend dots pick a color by index modulo this array's length, so a third
     * series reuses the first color.
     */
    public static final int SERIES_COLORS[] = { Color.parseColor("#00E396"), Color.parseColor("#008FFB") };
    /**
     * Doughnut slices and their legend rows use the same index-modulo rule, so the colors repeat
     * after two channels.
     */
    public static final int PIE_COLORS[]    = { Color.parseColor("#FF0000"), Color.parseColor("#3AB700") };

    /**
     * These paints are shared by every draw method, so a method that changes color, shader or
     * alignment must set them again before its next use.
     */
    public final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path is reset before each series and each slice. drawLineChart copies it into a separate
     * area path so the stroked line stays open.
     */
    public final Path  path        = new Path();

    /**
     * onDraw reads this object on every pass and draws only the background while its hasData flag
     * is false.
     */
    public ReportData chartData = new ReportData();
    public final Typeface semiboldTypeface;
    public final Typeface mediumTypeface;

    public ZendeskReportsAppView(Context context) { this(context, null); }
    public ZendeskReportsAppView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ZendeskReportsAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        // loadTypeface never throws; any failure or null result yields Typeface.SANS_SERIF.
        semiboldTypeface = loadTypeface(R.font.poppins_semibold);
        mediumTypeface = loadTypeface(R.font.poppins_medium);
        loadTypeface(R.font.poppins_regular);
    }

    /** Line chart: one smoothed, gradient-filled line per series over the labels,
     *  with gridlines, axis labels and a centered legend when there is more than one series. */
    private void drawLineChart(Canvas canvas, float x, float y, float width) {
        // The chart occupies a fixed 250 px tall block. onDraw places the cards at chartTop + 250
        // + 20, so changing this height means changing onDraw too.
        final float baseHeight = 250f;

        List<String> labels = chartData.labels;
        List<SeriesData> seriesList = chartData.series;

        // Values from all series go into one list so every line shares one vertical scale. An
        // empty list gives null minimum and maximum, n maps both to 0, and niceTicks(0, 0) then
        // yields a 0..2 axis.
        ArrayList<Double> flat = new ArrayList<>();
        for (SeriesData s : seriesList) CollectionAppender.addAll(s.values, flat);
        double lo = n(CollectionUtils.minOrNull(flat)), hi = n(CollectionUtils.maxOrNull(flat));
        List<Double> ticks = niceTicks(lo, hi).values;

        setLabelStyle(11f);
        float maxTickW = 0;
        for (double t : ticks) maxTickW = Math.max(maxTickW, textPaint.measureText(fmt(t)));
        // Left padding is the widest tick label plus 15 px, so the right-aligned value labels fit
        // left of the plot.
        float padL = maxTickW + 10f + 5f;
        setLabelStyle(12f);
        float maxLabelW = 0;
        for (String lb : labels) maxLabelW = Math.max(maxLabelW, textPaint.measureText(lb));
        Paint.FontMetrics fmLabel = textPaint.getFontMetrics();
        float labelHAdv = fmLabel.descent - fmLabel.ascent;

        // Labels are rotated when their combined width exceeds the room below the plot. For
        // example, 10 labels whose widest is 40 px need 400 px, which rotates them when chartW -
        // 22 is smaller.
        float chartW = width - padL;
        boolean needsRotate = false;
        if (!labels.isEmpty()) {
            float totalLabelW = labels.size() * maxLabelW;
            float labelAvail = chartW - 12f - 10f;
            if (totalLabelW > labelAvail) needsRotate = true;
        }
        // Rotated labels need the height of the widest label turned by 45 degrees.
        float labelH = needsRotate ? (0.7071068f * labelHAdv + maxLabelW * 0.7071068f) / 1.5f : labelHAdv;
        // Bottom padding grows with label height plus extra space when rotated, capped at 120 px
        // so long labels cannot squeeze the plot away.
        float padB = labelH * 1.618f + (needsRotate ? 22f : 10f) + (needsRotate ? 10f : 0f);
        if (padB > 120f) padB = 120f;
        // A legend row is reserved only when there is more than one series.
        final float legendH1 = seriesList.size() > 1 ? lineHeight() : 0f;
        // Example: with no legend, unrotated labels and a label height of 14, padB is 14 × 1.618 +
        // 10 = 32.65, so the plot height is 250 − 32.65 − 15 − 20 = 182.35.
        final float usablePlotH = baseHeight - legendH1 - padB - (needsRotate ? 10f : 15f) - 20f;
        final float usablePlotW = chartW - 22f;
        final float PAD_L = padL + 12f;
        final float PAD_T = usablePlotH + 1f;
        // This is the baseline y of the x-axis labels in plot coordinates: 12 px below PAD_T when
        // rotated, 24 px otherwise.
        final float PAD_B = needsRotate ? PAD_T + 22f - 10f : PAD_T + 28f - 4f;
        // Clamping to 1 keeps the later divisions by plot height and width positive.
        final float plotH = Math.max(1f, usablePlotH);
        final float plotW = Math.max(1f, usablePlotW);

        canvas.save();
        canvas.translate(x, y);
        canvas.save();
        canvas.translate(PAD_L, 30f);

        // split is the number of intervals between ticks, at least 1, so split + 1 evenly spaced
        // gridlines give one line per tick.
        int split = Math.max(1, ticks.size() - 1);
        strokePaint.setColor(GRID_LINE);
        strokePaint.setStrokeWidth(1f);
        for (int i = 0; i <= split; i++) {
            float gy = i * plotH / split;
            canvas.drawLine(0, gy, plotW, gy, strokePaint);
        }

        double seg = CollectionUtils.last(ticks) - CollectionUtils.first(ticks);
        // When the first and last tick are equal, 1 is used so the pixel mapping never divides by
        // zero.
        double valuePerPx = seg == 0.0 ? 1.0 : seg / plotH;
        // originY is the screen y of value 0. With ticks 20..100 and plotH 200, valuePerPx is 0.4
        // and originY is 250, so value 20 maps to 250 − 50 = 200, the plot bottom.
        float originY = (float) (CollectionUtils.first(ticks) / valuePerPx) + plotH;

        int nPts = Math.max(1, labels.size());
        // A single label sits at x = 0. Otherwise the points span the full plot width evenly.
        float xStep = (nPts > 1) ? plotW / (nPts - 1) : plotW;
        // The area fill drops to the zero line, or to the plot bottom when zero lies below it.
        float areaBaseY = Math.min(originY, plotH);

        canvas.save();
        // The clip is slightly larger than the plot, so strokes on the edges stay visible while
        // curve overshoot beyond it is cut off.
        canvas.clipRect(-4f, -6f, plotW + 2f, plotH + 6f);

        int cIdx = 0;
        for (SeriesData s : seriesList) {
            int color = SERIES_COLORS[cIdx % SERIES_COLORS.length];

            List<float[]> pts = new ArrayList<>();
            for (int i = 0; i < nPts; i++) {
                // Points follow the label count. A missing value draws as 0, and values past the
                // last label are ignored.
                Double vByInd = CollectionUtils.getOrNull(i, s.values);
                double v = vByInd != null ? vByInd : 0;
                float px = i * xStep;
                float py = originY - (float)(v / valuePerPx);
                pts.add(new float[]{px, py});
            }
            cIdx++;
            if (pts.isEmpty()) continue;

            path.reset();
            path.moveTo(pts.get(0)[0], pts.get(0)[1]);
            // A single point produces only a moveTo, so neither a visible line nor an area
            // appears. Two points give a straight segment.
            if (pts.size() == 2) {
                path.lineTo(pts.get(1)[0], pts.get(1)[1]);
            } else if (pts.size() > 2) {
                // Monotone cubic spline: tangents from neighbouring slopes, limited to avoid overshoot.
                int n = pts.size();
                // m holds one tangent per point. End points take their one-sided slope, and
                // interior points take the mean of the slopes on either side.
                double[] m = new double[n];
                for (int i = 0; i < n - 1; i++) {
                    double sk = slope(pts.get(i), pts.get(i + 1));
                    if (i == 0) m[i] = sk;
                    if (i == n - 2) m[i + 1] = sk;
                    else {
                        double sk2 = slope(pts.get(i + 1), pts.get(i + 2));
                        m[i + 1] = (sk + sk2) * 0.5;
                    }
                }
                for (int i = 0; i < n - 1; i++) {
                    double sk = slope(pts.get(i), pts.get(i + 1));
                    // A flat segment forces both of its tangents to 0, so the curve cannot bulge
                    // above or below two equal values.
                    if (Math.abs(sk) < 1e-6) {
                        m[i] = 0;
                        m[i + 1] = 0;
                    } else {
                        // Tangents are compared with the segment slope, and if their squared
                        // ratios sum past 9 they are scaled back to radius 3. For example, with sk
                        // = 1 and m = 4 and 0, h is 16, h2 is 0.75, and the tangents become 3 and
                        // 0.
                        double mi = m[i] / sk, mi1 = m[i + 1] / sk;
                        double h = mi1 * mi1 + mi * mi;
                        if (h > 9.0) {
                            double h2 = 3.0 * sk / Math.sqrt(h);
                            m[i] = mi * h2;
                            m[i + 1] = h2 * mi1;
                        }
                    }
                }
                // Each point gets a control offset of ddx = (gap between its neighbours) / (6 ×
                // (m² + 1)) and ddy = m × ddx. Neighbours 100 px apart with m = 0 give (16.67, 0).
                List<double[]> cp = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int nextI = Math.min(n - 1, i + 1);
                    int prevI = Math.max(0, i - 1);
                    float xDiff = pts.get(nextI)[0] - pts.get(prevI)[0];
                    double d = m[i];
                    double ddx = xDiff / ((d * d + 1.0) * 6.0);
                    double ddy = d * ddx;
                    cp.add(new double[]{ddx, ddy});
                }
                float sx = pts.get(0)[0], sy = pts.get(0)[1];
                float ex = pts.get(1)[0], ey = pts.get(1)[1];
                // The first segment runs from point 0 to point 1 using the offsets at both ends.
                float c1x = (float)(sx + cp.get(0)[0]), c1y = (float)(sy + cp.get(0)[1]);
                float c2x = (float)(ex - cp.get(1)[0]), c2y = (float)(ey - cp.get(1)[1]);
                path.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
                for (int iSet = 2; iSet < n; iSet++) {
                    float pxx = pts.get(iSet)[0];
                    float pyy = pts.get(iSet)[1];
                    // The straight-line threshold is one twenty-fifth of the plot width. With
                    // plotW 500, points closer than 20 px are joined straight.
                    if (Math.abs(pxx - ex) < plotW / 25) {
                        // Points this close together are joined with a straight line.
                        path.lineTo(pxx, pyy);
                        // Setting the second control to the point itself makes the next curve's
                        // mirrored first control coincide with its start point.
                        c2x = pxx; c2y = pyy;
                    } else {
                        // The first control mirrors the previous segment's second control across
                        // the previous point, so the two curves meet with matching direction.
                        c1x = 2 * ex - c2x; c1y = pts.get(iSet - 1)[1] * 2 - c2y;
                        c2x = (float)(pxx - cp.get(iSet)[0]);
                        c2y = (float)(pyy - cp.get(iSet)[1]);
                        path.cubicTo(c1x, c1y, c2x, c2y, pxx, pyy);
                    }
                    ex = pxx;
                }
            }

            // The gradient runs over the plot height: solid color at 80% alpha down to 20% of the
            // height, then fading to a 40%-lightened tint at 20% alpha.
            fillPaint.setShader(new LinearGradient(0, 0, 0, plotH,
                    new int[]{withAlpha(color, 0.8f), withAlpha(color, 0.8f),
                            withAlpha(Color.rgb(lightenChannel(Color.red(color)), lightenChannel(Color.green(color)), lightenChannel(Color.blue(color))), 0.2f)},
                    new float[]{0f, 0.2f, 1f},
                    Shader.TileMode.CLAMP));
            Path areaPath = new Path(path);
            areaPath.lineTo(CollectionUtils.last(pts)[0], areaBaseY);
            areaPath.lineTo(CollectionUtils.first(pts)[0], areaBaseY);
            areaPath.close();
            canvas.drawPath(areaPath, fillPaint);
            // The shader is cleared so later solid fills, such as legend dots and bars, are not
            // painted with the gradient.
            fillPaint.setShader(null);

            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(2f);
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawPath(path, strokePaint);
        }
        // Restores from the clip, so axis marks and labels can be drawn outside the plot.
        canvas.restore();

        strokePaint.setColor(GRID_LINE);
        strokePaint.setStrokeWidth(1f);
        float axisY = plotH + 1f;
        canvas.drawLine(0, axisY, plotW, axisY, strokePaint);
        // Each point gets a 6 px tick mark below the axis line.
        for (int i = 0; i < nPts; i++) {
            float xPos = i * xStep;
            canvas.drawLine(xPos, axisY, xPos, plotH + 7f, strokePaint);
        }

        setLabelStyle(11f);
        textPaint.setColor(LABEL);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics lfm = textPaint.getFontMetrics();
        for (int i = 0; i <= split; i++) {
            // Ticks are read in reverse (split − i), so the largest value labels the top gridline.
            Double tDouble = CollectionUtils.getOrNull(split - i, ticks);
            if (tDouble == null) continue;
            double t = tDouble;
            float splitF = split;
            float ty = splitF / 10f + i * plotH / splitF + 1f;
            canvas.drawText(fmt(t), 2f, LayoutMath.textBaselineY(lfm.ascent, lfm.descent, 2f, ty), textPaint);
        }

        // A label is skipped unless it starts at least lastLabelW / tickGap past the last drawn
        // one. After a 50 px label, the next needs 49.5 px unrotated, or 13.3 px rotated.
        final float tickGap = needsRotate ? 3.75f : 1.01f;
        setLabelStyle(12f);
        textPaint.setColor(LABEL);
        Paint.FontMetrics lfm2 = textPaint.getFontMetrics();
        float lastLabelStart = Float.NEGATIVE_INFINITY;
        float lastLabelW = 0f;
        for (int i = 0; i < nPts; i++) {
            String lbI = CollectionUtils.getOrNull(i, labels);
            if (lbI == null) continue;
            String lb = lbI;
            float px = i * xStep;
            float labelW = textPaint.measureText(lb);
            if (lastLabelStart != Float.NEGATIVE_INFINITY) {
                float minGap = lastLabelW / tickGap;
                if (px < minGap + lastLabelStart) continue;
            }
            if (needsRotate) {
                // Each rotated label turns −45° around a point near its own baseline. Being
                // right-aligned, it ends at its tick and slants down to the left.
                float rotCy = (lfm2.ascent + lfm2.descent) / 2f + PAD_B - 1f;
                canvas.save();
                canvas.rotate(-45, px + 1f, rotCy);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(lb, px, PAD_B, textPaint);
                canvas.restore();
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(lb, px, PAD_B, textPaint);
            }
            lastLabelStart = px;
            lastLabelW = labelW;
        }
        // Drops the plot offset, so the legend is positioned in chart-block coordinates.
        canvas.restore();

        if (legendH1 > 0) {
            setLabelStyle(12f);
            Paint.FontMetrics legFm = textPaint.getFontMetrics();
            final float legLineH = lineHeight();
            float totalLegW = 0;
            for (SeriesData s : seriesList)
                totalLegW += textPaint.measureText(s.name) + 15f + 10f;
            float halfLine = legLineH / 2f;
            // The legend sits in the reserved strip at the bottom of the 250 px block.
            float legY = baseHeight - legLineH / 1.8f - halfLine;
            float cx = (width - totalLegW) / 2f;
            int cIdx2 = 0;
            for (SeriesData s : seriesList) {
                int ci = cIdx2++;
                float swatchCx = cx + 5f;
                fillPaint.setColor(SERIES_COLORS[ci % SERIES_COLORS.length]);
                float legCy = legY + halfLine;
                canvas.drawCircle(swatchCx + 6f, legCy, 6f, fillPaint);
                float nameCx = swatchCx + 15f;
                textPaint.setColor(LABEL);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(s.name, nameCx,
                        LayoutMath.textBaselineY(legFm.ascent, legFm.descent, 2f, legCy), textPaint);
                cx = nameCx + (textPaint.measureText(s.name) + 5f);
            }
        }
        canvas.restore();
    }

    private void drawStatCards(Canvas canvas, float x, float y, float cardW, float cardH) {
        List<StatCard> cards = chartData.stats;

        int i = 0;
        for (StatCard c : cards) {
            int idx = i++;
            // Horizontal position of the card at this index, 32 apart, starting at x.
            float cx = LayoutMath.gridPosition(cardW, 32f, idx, x);
            // Cards are filled with the accent color and then outlined.
            RectF card = new RectF(cx, y, cx + cardW, y + cardH);
            fillPaint.setColor(ACCENT);
            float rad = 6f;
            canvas.drawRoundRect(card, rad, rad, fillPaint);

            strokePaint.setColor(BORDER);
            strokePaint.setStrokeWidth(1f);
            // The outline is inset by half a pixel so the 1 px stroke falls fully inside the card.
            canvas.drawRoundRect(new RectF(card.left + 0.5f, card.top + 0.5f,
                    card.right - 0.5f, card.bottom - 0.5f), rad, rad, strokePaint);

            float textX = cx + 1f + 8f;

            float valueTop = y + 1f + 8f;

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(VALUE_TEXT);
            textPaint.setTypeface(semiboldTypeface);
            textPaint.setTextSize(30f);
            Paint.FontMetrics fmV = textPaint.getFontMetrics();

            // The value is centered in a 36 px band that starts 9 px below the card top. The
            // label's top sits at the band's bottom; subtracting the negative ascent turns that
            // top into a baseline.
            canvas.drawText(String.valueOf(c.value), textX,
                    (36f - (fmV.descent - fmV.ascent)) / 2f + valueTop - fmV.ascent, textPaint);

            textPaint.setTypeface(mediumTypeface);
            textPaint.setTextSize(16f);
            Paint.FontMetrics fmS2 = textPaint.getFontMetrics();

            canvas.drawText(c.label, textX,
                    valueTop + 36f - fmS2.ascent, textPaint);
        }
    }

    // ── Channels doughnut chart ─────────────────────────────────
    private void drawChannelsPie(Canvas canvas, float x, float y, float w) {
        // The doughnut and its legend share a fixed 380 px wide block, centered in w.
        List<ChannelEntry> channels = chartData.channels;

        setLabelStyle(12f);
        float maxChannelW = 0;
        for (ChannelEntry c : channels) maxChannelW = Math.max(maxChannelW, textPaint.measureText(c.name) + 15f + 10f);
        // Legend width is the widest name plus 25 px for the dot and gap plus 20 px. Past 253.33
        // px it is fixed at 253.33, leaving the doughnut the rest of the 380 px.
        float legendWidth = channels.size() > 0 ? maxChannelW + 20f : 0;
        if (legendWidth * 1.5f > 380f) {
            legendWidth = 253.33333f;
        }
        float chartAreaW = 380f - legendWidth - 20f;
        float plotW = chartAreaW - 22f;
        float padL = legendWidth + 20f + 12f;

        drawTitle(canvas, "Tickets by Channels", x, y, w);

        canvas.save();
        canvas.translate((w - 380f) / 2f + x, y + 32f + 8f);

        double total = 0;
        for (ChannelEntry c : channels) total += c.value;
        // A zero total is replaced by a tiny value so the sweep division stays finite. All-zero
        // channels then draw no slices.
        if (total == 0) total = 1e-5;

        float diameter = Math.min(plotW, chartAreaW);
        float cx = plotW / 2f + padL;
        float cy = diameter / 2f;
        // Example: a 100 px legend gives chartAreaW 260 and plotW 238. The outer radius is then
        // 238 / 2.05 − 6 ≈ 110.1, and the inner radius is 65% of that, ≈ 71.6.
        float outerRadius = diameter / 2.05f - 2f - 4f;
        float innerRadius = 0.65f * outerRadius;

        int i = 0;
        if (outerRadius > 0) {
            // Slices start at 12 o'clock and run clockwise. Negative values sweep 0°.
            float start = -90f;
            for (ChannelEntry c : channels) {
                int ci = i++;
                float sweep = (float) (Math.max(0.0, c.value) * 360.0 / total);

                fillPaint.setColor(PIE_COLORS[ci % PIE_COLORS.length]);
                path.reset();
                RectF outer = new RectF(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
                // The outer arc starts a new contour. The inner arc then runs back by −sweep, and
                // close joins them into one ring segment.
                path.arcTo(outer, start, sweep, true);
                RectF inner = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
                start += sweep;
                path.arcTo(inner, start, -sweep, false);
                path.close();
                canvas.drawPath(path, fillPaint);
            }
        }

        setLabelStyle(12f);
        Paint.FontMetrics lfm = textPaint.getFontMetrics();
        float lineH = lineHeight();

        // Legend rows start 24 px down on the left side of the block, one lineHeight apart.
        float curY = 24f;
        i = 0;
        for (ChannelEntry c : channels) {
            int ci = i++;
            fillPaint.setColor(PIE_COLORS[ci % PIE_COLORS.length]);
            float rowCy = lineH / 2f + curY;
            canvas.drawCircle(21f, rowCy, 6f, fillPaint);

            textPaint.setColor(LABEL);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(c.name, 30f,
                    LayoutMath.textBaselineY(lfm.ascent, lfm.descent, 2f, rowCy), textPaint);
            curY += lineH;
        }
        canvas.restore();
    }

    public final void drawTitle(Canvas canvas, String text, float x, float y, float w) {
        float height = 32f;
        textPaint.setTypeface(semiboldTypeface);
        textPaint.setTextSize(24f);
        textPaint.setColor(VALUE_TEXT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The text is centered vertically in a 32 px band and horizontally at x + w/2. textPaint
        // is left semibold and center-aligned.
        float baseline = y + (height - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        canvas.drawText(text, x + w / 2f, baseline, textPaint);
    }

    // ── Agent performance bar chart ─────────────────────────────
    private void drawSurferPerformance(Canvas canvas, float x, float y, float w) {
        // Names and values come from the agents list in the same order, so index i pairs a name
        // with its bar.
        List<String> names = new ArrayList<>();
        for (ChannelEntry a : chartData.agents) names.add(a.name);
        List<Double> values = new ArrayList<>();
        for (ChannelEntry a : chartData.agents) values.add((double) a.value);

        // As in the line chart, an empty list becomes a 0..2 scale.
        double lo = n(CollectionUtils.minOrNull(values)), hi = n(CollectionUtils.maxOrNull(values));
        List<Double> valueTicks = niceTicks(lo, hi).values;

        setLabelStyle(11f);
        float maxNameW = 0;
        for (String nm : names) maxNameW = Math.max(maxNameW, textPaint.measureText(nm));
        float padL = maxNameW + 5f;
        setLabelStyle(12f);
        Paint.FontMetrics fmL = textPaint.getFontMetrics();
        float lineH = fmL.descent - fmL.ascent;
        // Reserves the same bottom space as unrotated labels in the line chart, capped at 120 px.
        float legH = lineH * 1.618f + 10f;
        if (legH > 120f) legH = 120f;
        float plotH = 250f - legH - 15f - 20f;
        float plotW = w - padL - 12f - 10f;
        float plotLeft = padL + 12f;
        if (plotH < 1) plotH = 1;
        if (plotW < 1) plotW = 1;

        drawTitle(canvas, "Agent Preformance", x, y, w);
        canvas.save();
        canvas.translate(x, y + 32f + 8f);
        canvas.save();
        canvas.translate(plotLeft, 30f);

        // Each agent gets one horizontal band, with rows + 1 gridlines around the bands.
        int rows = Math.max(1, names.size());
        strokePaint.setColor(GRID_LINE);
        strokePaint.setStrokeWidth(1f);
        for (int i = 0; i <= rows; i++) {
            float gy = i * plotH / rows;
            canvas.drawLine(0, gy, plotW, gy, strokePaint);
        }
        int xSplit = Math.max(1, valueTicks.size() - 1);
        float gx = 0f;
        for (int i = 0; i <= xSplit; i++) {
            canvas.drawLine(gx, plotH, gx, plotH + 6f, strokePaint);
            gx = plotW / xSplit + 0.3f + gx;
        }
        canvas.drawLine(0, plotH, plotW, plotH, strokePaint);
        canvas.drawLine(0, 1f, 0, plotH, strokePaint);

        double seg = CollectionUtils.last(valueTicks) - CollectionUtils.first(valueTicks);
        // One unit of value covers seg / plotW pixels horizontally.
        double valuePerPx = seg != 0.0 ? seg / plotW : 1.0;
        float rowH = plotH / rows;
        float barH = rowH * 0.7f;

        int barColor = withAlpha(SERIES_ONE, 0.85f);
        fillPaint.setColor(barColor);
        for (int i = 0; i < rows; i++) {
            Double vByInd = CollectionUtils.getOrNull(i, values);
            double v = vByInd != null ? vByInd : 0;
            float barY = (rowH - barH) / 2f + i * rowH;
            // Bar length is measured from the first tick. With ticks 0..40 and plotW 400, a value
            // of 25 gives a 250 px bar.
            float barW = (float)((v - CollectionUtils.first(valueTicks)) / valuePerPx);
            canvas.drawRect(0.1f, barY, barW + 0.1f, barY + barH, fillPaint);
        }

        setLabelStyle(11f);
        textPaint.setColor(LABEL);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics fm2 = textPaint.getFontMetrics();
        // Starting at −rowH/2.2 and adding rowH puts the first name at about 0.55 of the first
        // row, near its center.
        float curY = -rowH / 2.2f;
        for (String nm : names) {
            curY += rowH;
            canvas.drawText(nm, -15f,
                    LayoutMath.textBaselineY(fm2.ascent, fm2.descent, 2f, curY), textPaint);
        }

        setLabelStyle(12f);
        textPaint.setColor(LABEL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The loop walks ticks from last to first, starting at the right edge, so the largest
        // value labels the rightmost tick and each step moves left by offset.
        float offset = plotW / xSplit + 0.1f;
        float labelX = offset;
        for (int i = xSplit; i >= 0; i--) {
            float gi = plotW - (labelX - offset);
            Double tDouble = CollectionUtils.getOrNull(i, valueTicks);
            if (tDouble == null) continue;
            double t = tDouble;
            canvas.drawText(fmt(t), gi, plotH + 22f, textPaint);
            labelX += offset;
        }
        canvas.restore();
        canvas.restore();
    }

    /**
     * Resets typeface, size and left alignment but leaves the color unchanged, so callers set the
     * color afterwards.
     */
    public final void setLabelStyle(float textSize) {
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Both a null result and any exception fall back to the sans-serif typeface, so callers always
     * receive a usable Typeface.
     */
    public final Typeface loadTypeface(int fontRes) {
        try {
            Typeface typeface = FontLoader.getFont(getContext(), fontRes);
            if (typeface == null) {
                typeface = Typeface.SANS_SERIF;
            }
            return typeface;
        } catch (Exception e) {
            return Typeface.SANS_SERIF;
        }
    }

    public static String fmt(double v) {
        // Whole numbers print without decimals (40.0 gives "40"). Everything else keeps one
        // decimal place (2.5 gives "2.5").
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        return String.format("%.1f", v);
    }

    public final float lineHeight() {
        setLabelStyle(12f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Label height at 12 px, at least 12, plus 4 px spacing. Calling it also resets textPaint
        // through setLabelStyle.
        return Math.max(12f, fm.descent - fm.ascent) + 4f;
    }

    // Draws only the white background until the data is marked as present.
    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (!chartData.hasData) return;
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float pad = 48f;
        // The title and line chart span the view width minus 48 px on each side.
        float width = Math.max(1f, w - pad * 2f);

        float pageMargin = 96f;
        float usableW2 = Math.max(1f, w - pageMargin * 2f);
        float cardGap = 32f;
        // Three cards with two 32 px gaps fill the width left after 96 px margins. For a 1080 px
        // view, cardW is (888 − 64) / 3 ≈ 274.67.
        float cardW = (usableW2 - cardGap * 2f) / 3f;

        textPaint.setTypeface(semiboldTypeface);
        textPaint.setTextSize(30f);
        textPaint.setTypeface(mediumTypeface);
        textPaint.setTextSize(16f);
        Paint.FontMetrics cardFm = textPaint.getFontMetrics();
        // Card height is 9 px padding, a 36 px value band, the label height and 9 px padding.
        float cardH = cardFm.descent - cardFm.ascent + 54f;
        // The lower row splits the same width into two columns with one gap.
        float channelsW = (usableW2 - cardGap) / 2f;

        // Vertically centers the whole report in the view.
        float top = (h - (cardH + 40f + 282f + Math.max(356.66666f, 290f))) / 2f;
        drawTitle(canvas, "Ticket Stats", pad, top, width);
        float chartTop = top + 32f;
        drawLineChart(canvas, pad, chartTop, width);

        float cardsTop = chartTop + 250f + 20f;
        drawStatCards(canvas, pageMargin, cardsTop, cardW, cardH);

        float sectionTop = cardH + 20f + cardsTop;
        drawChannelsPie(canvas, pageMargin, sectionTop, channelsW);
        // The bar chart column starts one column width plus one gap to the right of the doughnut.
        drawSurferPerformance(canvas, channelsW + pageMargin + cardGap, sectionTop, channelsW);
    }

    // ── Scales ──────────────────────────────────────────────────

    private static double n(Double d) { return d != null ? d : 0; }

    public static TickValues niceTicks(double dataMin, double dataMax) {
        // Equal bounds are widened so the span is never zero: 0 becomes 0..2, and 5 becomes
        // 4.5..5.5.
        if (dataMin == dataMax) {
            dataMin = dataMin == 0 ? 0 : dataMin - 0.5;
            dataMax = dataMax == 0 ? 2 : dataMax + 0.5;
        }
        double span = Math.abs(dataMax - dataMin);
        // The step aims at about four intervals. The fraction of its power of ten goes through
        // RoundUtils.round and is kept at least 1, so the step is never below that power.
        double roughStep = span / 4;
        double exponent = Math.floor(Math.log10(roughStep));
        double base = Math.pow(10, exponent);
        double frac = roughStep / base;
        double niceFrac = RoundUtils.round(frac);
        if (niceFrac < 1) niceFrac = 1;
        double step = niceFrac * base;
        // The bounds are snapped outward to multiples of the step. For 0..40, roughStep is 10,
        // base 10 and frac 1, giving ticks 0, 10, 20, 30, 40 when the rounding keeps 1.
        double start = Math.floor(dataMin / step) * step;
        double end = Math.ceil(dataMax / step) * step;
        ArrayList<Double> ticks = new ArrayList<>();
        // Spans above 2 use stepped ticks. Smaller spans fall through to a fixed split into
        // fifths.
        if (span > 2) {
            double v = start;
            do {
                // Rounding to seven decimals removes accumulated addition error. The zero test
                // turns a negative zero into 0.
                double rv = Math.round(v * 1e7) / 1e7;
                ticks.add(rv == 0 ? 0 : rv);
                v += step;
            } while (v <= end);
            return new TickValues(ticks);
        }
        double va = Math.round(dataMin * 1e7) / 1e7;
        ticks.add(va == 0 ? 0 : va);
        // For 0..2 this adds 0, then 0.4 up to 2.4 in steps of 0.4. When the second-to-last value
        // reaches dataMax, the extra 2.4 is removed.
        double d = Math.abs((dataMax - dataMin)) / 5;
        dataMin += d;
        for (int i = 0; i <= 5; i++) {
            ticks.add(dataMin);
            dataMin += d;
        }
        if (ticks.size() >= 2) {
            double maxTick = ticks.get(ticks.size() - 2);
            if (maxTick >= dataMax) ticks.remove(ticks.size() - 1);
        }
        return new TickValues(ticks);
    }

    // ── Helpers ─────────────────────────────────────────────────

    public static final int lightenChannel(int c) {
        // Moves a channel 40% of the way to 255: 0 becomes 102, and 251 becomes 253 after
        // rounding.
        float k = 0.4f;
        int r = RoundUtils.roundToInt((255 - c) * k + c);
        return ClampUtils.coerceIn(r, 0, 255);
    }
    public static int withAlpha(int color, float alpha) {
        // Alpha is scaled to 0..255, so 0.8 gives 204 and 0.2 gives 51.
        int a = RoundUtils.roundToInt(alpha * 255f);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * Slope in screen coordinates, where y grows downward, so a rising value gives a negative
     * slope.
     */
    public static final double slope(float[] a, float[] b) { return (double) (b[1] - a[1]) / (b[0] - a[0]); }
}
