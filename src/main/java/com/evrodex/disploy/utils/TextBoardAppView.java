/*
 * Renders a block of text from a TextBoardData as word-wrapped lines on a fixed tinted background
 * and, when the lines are taller than the view, scrolls them up and down on a timed loop. bind
 * stores new data, rebuilds the TextLayout (lines, alignment anchor, height, typeface) via
 * buildLayout, schedules the scroll runner and requests a redraw. onDraw derives the scroll offset
 * purely from time elapsed since startTime, so every lifecycle callback that resets startTime
 * restarts the cycle from the top pause. Size, attach and visibility changes rebuild or
 * reschedule, and detaching or hiding cancels the posted runner.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsLogger;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FontLoader;
import unnamed.FrameRunnable;
import unnamed.ListFactory;
import unnamed.Logger;
import unnamed.Regex;
import unnamed.StringUtils;
import unnamed.TextBoardData;
import unnamed.TextLayout;

public final class TextBoardAppView extends View
{
  public static final int backgroundColor =
      Color.parseColor("#E0F2FE");
  /**
   * Sizes are multiplied by the system display density, so these hold pixels rather than dp; all
   * layout and scroll math below works in these pixel units.
   */
  private static final float fontSizeDp        =
      20f * Resources.getSystem().getDisplayMetrics().density;
  private static final float lineHeightDp      =
      28f * Resources.getSystem().getDisplayMetrics().density;
  private static final float pauseDurationMs   = 2500f;
  private static final float msPerLine         = 1000f;
  public static final Regex whitespaceRegex   = new Regex("\\s+");
  /**
   * Holds cursive typefaces keyed by font resource id; it is static, so all instances share it.
   */
  public static final HashMap typefaceCache   = new HashMap();

  public TextBoardData data     = new TextBoardData();
  public final Paint   backgroundPaint = new Paint(1);
  public final TextPaint textPaint     = new TextPaint(1);
  public final TextPaint measurePaint  = new TextPaint(1);
  /**
   * Reference time for the scroll cycle; onDraw takes elapsed time modulo the cycle length from
   * here.
   */
  public long          startTime;

  // Set only after the super constructor, which may already report visibility changes
  public final boolean visibilityTracking;

  public TextLayout    layout;

  public final FrameRunnable scrollRunner =
      new FrameRunnable(this, 17);

  public TextBoardAppView(Context context)
  {
    this(context, null, 6, 0);
  }

  public TextBoardAppView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 4, 0);
  }

  // Applies defaults for omitted arguments; bit 2 of the mask drops the attribute set
  public TextBoardAppView(Context context,
      AttributeSet attrs,
      int defaultsMask,
      int unused)
  {
    // Example: the one-argument constructor passes 6, and 6 & 2 = 2, so attrs becomes null; the
    // two-argument one passes 4, and 4 & 2 = 0, so attrs is kept.
    this(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
  }

  public TextBoardAppView(Context context,
      AttributeSet attrs,
      int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    this.visibilityTracking = true;
  }

  public final void bind(TextBoardData newData)
  {
    // Rebinding equal data while a layout exists keeps startTime, so the scroll continues from its
    // current phase instead of jumping back to the top.
    boolean sameData =
        newData.equals(this.data)
            && this.layout != null;

    this.data = newData;

    if (!sameData)
    {
      this.startTime =
          SystemClock.elapsedRealtime();
    }

    // ── DIAGNOSTIC LOG ───────────────────────────────────────
    int textCol = newData.textColor;
    // Masking with 0xFFFFFF drops the alpha byte, so only the RGB part is logged.
    String hexText =
        String.format(
            Locale.US, "#%06X",
            new Object[]{
                textCol & 0xFFFFFF
            });

    int bgCol = newData.backgroundColor;
    // A zero background is reported as transparent because onDraw skips the extra fill when the
    // colour is 0.
    String hexBg =
        bgCol == 0
            ? "transparent"
            : String.format(
            Locale.US, "#%06X",
            new Object[]{
                bgCol & 0xFFFFFF
            });

    String msg = "bind → "
        + newData.text.length() + "ch"
        + " family="
        + newData.family
        + " weight="
        + newData.weight
        + " align="
        + newData.align
        + " text="
        + hexText
        + " bg="
        + hexBg
        + " hasData="
        + newData.hasData;

    Log.i("Disploy",
        "[TextBoardAppView] " + msg);
    AnalyticsLogger.INSTANCE.log(
        "I",
        "TextBoardAppView",
        msg,
        null);
    Logger.log("I", "TextBoardAppView", msg);
    // ── END DIAGNOSTIC ───────────────────────────────────────

    this.buildLayout();
    this.scheduleScroll();
    this.invalidate();
  }

  public final void buildLayout()
  {
    float viewWidth  = (float) this.getWidth();
    float viewHeight = (float) this.getHeight();

    // Without a measured size there is nothing to wrap against; onDraw and onSizeChanged call
    // buildLayout again once the view has dimensions.
    if (viewWidth <= 0.0F
        || viewHeight <= 0.0F)
    {
      this.layout = null;
      return;
    }

    if (!this.data.hasData)
    {
      this.layout = null;
      return;
    }

    String family =
        this.data.family;
    // Weight is forced into 100..900 before choosing a typeface, so e.g. 1000 is treated as 900.
    int weight =
        ClampUtils.clamp(
            this.data.weight, 100, 900);

    Typeface baseTypeface =
        buildTypeface(family, weight);

    Paint.Align align =
        buildAlign(this.data.align);

    // Runs of whitespace, newlines included, collapse to single spaces, so the text is always
    // re-wrapped into one flowing paragraph.
    String rawText =
        whitespaceRegex.replace(
            this.data.text,
            " ");
    String displayText =
        StringUtils
            .trim(rawText)
            .toString();

    List lines =
        computeLines(
            displayText,
            baseTypeface,
            viewWidth);

    // x is the drawText anchor that matches the paint alignment: left edge, centre, or right edge
    // of the view.
    float x;
    switch (align)
    {
    case CENTER:
      x = viewWidth / 2.0F;
      break;
    case RIGHT:
      x = viewWidth;
      break;
    default:
      x = 0.0F;
    }

    // Example: 5 lines give 5 * 28 = 140 dp.
    float contentHeight =
        (float) lines.size()
            * lineHeightDp;

    this.layout =
        new TextLayout(
            lines,
            align,
            x,
            contentHeight,
            baseTypeface);
  }

  public final void scheduleScroll()
  {
    FrameRunnable runner =
        this.scrollRunner;
    // Removing first means the runner is never posted twice, and a runner from earlier data is
    // dropped when the new content no longer overflows.
    this.removeCallbacks(runner);

    if (this.data.hasData
        && this.getVisibility() == 0
        && this.isAttachedToWindow())
    {
      TextLayout l = this.layout;
      // Posting only when the layout is taller than the view keeps frames from being scheduled for
      // static text.
      if (l != null
          && l.height
          > (float) this.getHeight())
      {
        this.postOnAnimation(runner);
      }
    }
  }

  @Override
  public final void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    if (this.data.hasData
        && this.getVisibility() == 0)
    {
      // Re-attaching restarts the cycle at the top pause.
      this.startTime =
          SystemClock.elapsedRealtime();
      this.scheduleScroll();
    }
  }

  @Override
  public final void onDetachedFromWindow()
  {
    // Cancelling the runner here stops further frames being posted after the view leaves the
    // window.
    this.removeCallbacks(
        this.scrollRunner);
    super.onDetachedFromWindow();
  }

  @Override
  public final void onDraw(
      Canvas canvas)
  {
    float viewWidth  =
        (float) this.getWidth();
    float viewHeight =
        (float) this.getHeight();

    if (viewWidth <= 0.0F
        || viewHeight <= 0.0F)
    {
      return;
    }

    // The fixed background is always painted first, so the view shows that colour even when there
    // is no data.
    this.backgroundPaint
        .setColor(backgroundColor);
    canvas.drawRect(
        0.0F, 0.0F,
        viewWidth, viewHeight,
        this.backgroundPaint);

    if (!this.data.hasData)
    {
      return;
    }

    TextLayout l = this.layout;
    if (l == null)
    {
      // The layout may still be null if bind ran before the view had a size, so it is built lazily
      // here.
      this.buildLayout();
      l = this.layout;
      if (l == null)
        return;
    }

    List lines = l.lines;

    int bgColor =
        this.data.backgroundColor;
    // A non-zero data colour is painted over the fixed background; 0 leaves the fixed colour
    // showing.
    if (bgColor != 0)
    {
      this.backgroundPaint.setColor(
          bgColor);
      canvas.drawRect(
          0.0F, 0.0F,
          viewWidth, viewHeight,
          this.backgroundPaint);
    }

    if (lines.isEmpty())
      return;

    float totalTextHeight =
        l.height;
    float overflowPx =
        totalTextHeight
            - viewHeight;

    float scrollY = 0.0F;

    // Pause at the top, scroll at 40 px per second, pause at the bottom, repeat
    if (overflowPx > 0.0F)
    {
      // Example: 80 px of overflow gives 80 / 40 * 1000 = 2000 ms of scrolling and a 2500 + 2000 +
      // 2500 = 7000 ms cycle; at t = 3500 ms, scrollY = (3500 - 2500) * 80 / 2000 = 40 px.
      float scrollTimeMs =
          (overflowPx / 40.0F)
              * msPerLine;
      float totalCycleMs =
          pauseDurationMs
              + scrollTimeMs
              + pauseDurationMs;
      float t =
          (float)(
              SystemClock.elapsedRealtime()
                  - this.startTime)
              % totalCycleMs;

      if (t <= pauseDurationMs)
      {
        scrollY = 0.0F;
      }
      else if (t >= pauseDurationMs
          + scrollTimeMs)
      {
        scrollY = overflowPx;
      }
      else
      {
        scrollY =
            (t - pauseDurationMs)
                * overflowPx
                / scrollTimeMs;
      }
    }

    Typeface typeface =
        l.typeface;

    TextPaint paint = this.textPaint;
    paint.setTypeface(typeface);
    paint.setTextSize(fontSizeDp);
    paint.setColor(
        this.data.textColor);
    paint.setTextAlign(
        l.align);
    paint.setLetterSpacing(0.0F);

    int startIdx =
        (int) Math.floor(
            (double)(
                scrollY / lineHeightDp));
    startIdx =
        Math.max(startIdx, 0);
    int endIdx =
        (int) Math.ceil(
            (double)(
                (scrollY + viewHeight)
                    / lineHeightDp));
    endIdx =
        Math.min(
            endIdx, lines.size());

    Paint.FontMetrics fm =
        paint.getFontMetrics();
    float textH =
        fm.descent - fm.ascent;
    // This centres each line's glyph box in its slot; ascent is negative, so subtracting it moves
    // the baseline down from the top of the box.
    float yOffset =
        (lineHeightDp - textH) / 2.0F
            - fm.ascent;

    canvas.save();
    // Translating the canvas lets each line be drawn at its unscrolled position i * lineHeight;
    // restore undoes the shift.
    canvas.translate(
        0.0F, -scrollY);

    for (int i = startIdx;
        i < endIdx;
        ++i)
    {
      canvas.drawText(
          (String) lines.get(i),
          l.x,
          (float) i * lineHeightDp
              + yOffset,
          paint);
    }

    canvas.restore();
  }

  @Override
  public final void onSizeChanged(
      int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // New dimensions change the wrapping and the overflow, so the cycle restarts and the layout is
    // rebuilt before rescheduling.
    this.startTime =
        SystemClock.elapsedRealtime();
    this.buildLayout();
    this.scheduleScroll();
  }

  @Override
  public final void onVisibilityChanged(
      View changedView,
      int visibility)
  {
    super.onVisibilityChanged(
        changedView, visibility);

    if (this.visibilityTracking)
    {
      // Any value other than 0 (View.VISIBLE) cancels the scroll frames; becoming visible again
      // restarts the cycle.
      if (visibility != 0)
      {
        this.removeCallbacks(
            this.scrollRunner);
      }
      else if (this.data.hasData)
      {
        this.startTime =
            SystemClock.elapsedRealtime();
        this.scheduleScroll();
      }
    }
  }

  // ── Typeface ──────────────────────────────────────────────

  public static Typeface withWeight(
      Typeface base, int weight)
  {
    // From API 28 the exact weight is applied; on older versions only weights of 600 or more
    // select bold, and anything lighter keeps the base face.
    if (Build.VERSION.SDK_INT >= 28)
    {
      Typeface t =
          Typeface.create(base, weight, false);
      return t;
    }
    else
    {
      if (weight >= 600)
      {
        Typeface bold =
            Typeface.create(base, 1);
        return bold;
      }
      return base;
    }
  }

  private final Typeface buildTypeface(
      String family, int weight)
  {
    // Each case confirms the name with equals, so only exact names match; an unknown family falls
    // through to sans-serif.
    switch (family.hashCode())
    {
      case -1431958525:
        if (family.equals("monospace"))
        {
          Typeface t1 =
              Typeface.MONOSPACE;
          return withWeight(t1, weight);
        }
        break;

      case 109326717:
        if (family.equals("serif"))
        {
          Typeface t2 =
              Typeface.SERIF;
          return withWeight(t2, weight);
        }
        break;

      case 1126973893:
        if (family.equals("cursive"))
        {
          int resId;

          // Example: weight 550 selects the medium file, 650 the semibold one, and 400 the regular
          // one.
          if (weight >= 600)
          {
            resId =
                R.font.dancing_script_semibold;
          }
          else if (weight >= 500)
          {
            resId =
                R.font.dancing_script_medium;
          }
          else
          {
            resId =
                R.font.dancing_script_regular;
          }

          Integer cacheKey = resId;
          Typeface cached =
              (Typeface) typefaceCache
                  .get(cacheKey);
          if (cached != null)
            return cached;

          Typeface custom = null;
          try
          {
            Context ctx = this.getContext();
            custom = FontLoader.load(ctx, resId);
          }
          catch (Exception e)
          {
            String msg =
                "Dancing Script "
                    + weight
                    + " unavailable: "
                    + e.getMessage();
            Log.w("Disploy",
                "[TextBoardAppView] " + msg);
            AnalyticsLogger.INSTANCE
                .log("W",
                    "TextBoardAppView",
                    msg,
                    null);
            Logger.log("W",
                "TextBoardAppView", msg);
          }

          // If loading fails, a serif face at the requested weight is used instead. It is cached
          // under the same key, so the failed load is not retried.
          Typeface result;
          if (custom != null)
          {
            result = custom;
          }
          else
          {
            Typeface serifBase =
                Typeface.SERIF;
            result =
                withWeight(
                    serifBase, weight);
          }

          typefaceCache.put(
              cacheKey,
              result);
          return result;
        }
        break;
    }

    Typeface t4 =
        Typeface.SANS_SERIF;
    return withWeight(t4, weight);
  }

  // ── Align ─────────────────────────────────────────────────

  private final Paint.Align buildAlign(
      String align)
  {
    // Anything that matches neither center nor right, including an empty value, is left-aligned.
    if (ListFactory.matches(
        align, "center"))
    {
      return Paint.Align.CENTER;
    }
    if (ListFactory.matches(
        align, "right"))
    {
      return Paint.Align.RIGHT;
    }
    return Paint.Align.LEFT;
  }

  // ── Line computation ──────────────────────────────────────

  private final List computeLines(
      String text,
      Typeface typeface,
      float maxWidth)
  {
    // Empty text or a zero width yields no lines; onDraw then draws only the backgrounds.
    if (text.length() == 0
        || maxWidth <= 0.0F)
    {
      return EmptyLists.INSTANCE;
    }

    Paint paint = this.measurePaint;
    paint.setTypeface(typeface);
    paint.setTextSize(fontSizeDp);
    paint.setLetterSpacing(0.0F);

    ArrayList<String> result =
        new ArrayList<String>();
    StringBuilder current =
        new StringBuilder();

    List words =
        StringUtils.split(
            text,
            new char[]{' '});

    for (Object rawObj : words)
    {
      String word =
          (String) rawObj;

      if (word.length() == 0)
        continue;

      // Greedy wrapping: each word is appended to the current line while it fits, and the loop
      // ends once the word is fully placed.
      while (word.length() > 0)
      {
        String candidate =
            current.length() == 0
                ? word
                : CollectionUtils
                    .joinWith(
                        current,
                        " ",
                        word);

        boolean fitsOnLine =
            paint.measureText(
                candidate) <= maxWidth;

        if (fitsOnLine)
        {
          current =
              new StringBuilder(candidate);
        }
        else
        {
          // If the line already holds words, it is flushed and the same word is retried on a fresh
          // line.
          if (current.length() > 0)
          {
            result.add(
                current.toString());
            current =
                new StringBuilder();
            continue;
          }

          // chunk oversized word: count the leading characters that fit
          int chunkSize = 0;

          // A word too wide on its own is cut into chunks by counting how many leading characters
          // fit.
          while (chunkSize < word.length()
              && !(paint.measureText(
                  word, 0, chunkSize + 1)
                  > maxWidth))
          {
            ++chunkSize;
          }

          if (chunkSize > 0)
          {
            // The returned string becomes the word still to place, and the loop measures it again.
            word =
                CollectionUtils
                    .splitAt(
                        word,
                        0,
                        chunkSize,
                        result,
                        chunkSize);
            continue;
          }

          // If not even one character fits, the whole word is kept as its own line, even though it
          // is wider than the view.
          result.add(word);
        }

        // Clearing the word ends the inner loop once it has been placed or added as its own line.
        word = "";
      }
    }

    // The last partly filled line is kept here, since no overflow occurred to flush it.
    if (current.length() > 0)
    {
      result.add(current.toString());
    }

    return result;
  }
}
