/*
 * Holds typed references to forty views of the preview layout, so an activity can reach them
 * without calling findViewById itself. A caller gets an instance from one of the inflate methods,
 * which inflate R.layout.activity_preview and pass the result to bind, or calls bind directly on a
 * view that is already inflated. bind looks up the views in a fixed order and hands them all to
 * the private constructor. An instance therefore exists only when every lookup succeeded;
 * otherwise bind throws and names the first id it could not find.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrodex.disploy.R;
import com.evrodex.disploy.utils.AqiAppView;
import com.evrodex.disploy.utils.AskQuestionAppView;
import com.evrodex.disploy.utils.BuildingDirectoryAppView;
import com.evrodex.disploy.utils.ClockAppView;
import com.evrodex.disploy.utils.CurrenciesAppView;
import com.evrodex.disploy.utils.CurrencyAppView;
import com.evrodex.disploy.utils.DateAppView;
import com.evrodex.disploy.utils.DigitalMenuAppView;
import com.evrodex.disploy.utils.DigitalSignsAppView;
import com.evrodex.disploy.utils.FacebookAppView;
import com.evrodex.disploy.utils.FollowUsAppView;
import com.evrodex.disploy.utils.GoogleCalendarAppView;
import com.evrodex.disploy.utils.GoogleReviewsAppView;
import com.evrodex.disploy.utils.GoogleSheetsAppView;
import com.evrodex.disploy.utils.GoogleTrendsAppView;
import com.evrodex.disploy.utils.MarqueeTextView;
import com.evrodex.disploy.utils.MeetTheTeamAppView;
import com.evrodex.disploy.utils.NewsAppView;
import com.evrodex.disploy.utils.NoticeBoardAppView;
import com.evrodex.disploy.utils.QrCodeAppView;
import com.evrodex.disploy.utils.StockExchangeAppView;
import com.evrodex.disploy.utils.StocksAppView;
import com.evrodex.disploy.utils.TaggboxAppView;
import com.evrodex.disploy.utils.TimerAppView;
import com.evrodex.disploy.utils.WeatherAppView;
import com.evrodex.disploy.utils.WorldClockAppView;

public final class ActivityPreviewBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, which returns it as a FrameLayout; bind casts the
   * passed view to that type when it builds the instance.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AqiAppView aqiBox;

  @NonNull
  public final AskQuestionAppView askQuestionBox;

  @NonNull
  public final BuildingDirectoryAppView buildingDirectoryBox;

  @NonNull
  public final ClockAppView clockBox;

  /**
   * Like the other public fields, this is final and set once by the constructor, so it refers to
   * the same view for the binding's whole life.
   */
  @NonNull
  public final FrameLayout compositionRoot;

  @NonNull
  public final CurrenciesAppView currenciesBox;

  @NonNull
  public final CurrencyAppView currencyBox;

  @NonNull
  public final DateAppView dateBox;

  @NonNull
  public final DigitalSignsAppView digitalSignsBox;

  /**
   * dot1, dot2 and dot3 are typed as plain View, so callers get only View methods unless they
   * cast.
   */
  @NonNull
  public final View dot1;

  @NonNull
  public final View dot2;

  @NonNull
  public final View dot3;

  @NonNull
  public final FacebookAppView facebookBox;

  @NonNull
  public final FollowUsAppView followUsBox;

  @NonNull
  public final GoogleCalendarAppView googleCalendarBox;

  @NonNull
  public final GoogleReviewsAppView googleReviewsBox;

  @NonNull
  public final GoogleSheetsAppView googleSheetsBox;

  @NonNull
  public final GoogleTrendsAppView googleTrendsBox;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout layoutError;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final MeetTheTeamAppView meetTheTeamBox;

  @NonNull
  public final DigitalMenuAppView menuBox;

  @NonNull
  public final NewsAppView newsBox;

  @NonNull
  public final NoticeBoardAppView noticeBoardBox;

  /**
   * PlayerView comes from the media3 UI library, so this layout needs that dependency on the
   * classpath to inflate.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final QrCodeAppView qrCodeBox;

  /**
   * Also typed as plain View; bind checks only that a view with this id exists, not its class.
   */
  @NonNull
  public final View screenOffOverlay;

  @NonNull
  public final StockExchangeAppView stockExchangeBox;

  @NonNull
  public final StocksAppView stocksBox;

  @NonNull
  public final TaggboxAppView taggboxBox;

  @NonNull
  public final FrameLayout textBox;

  @NonNull
  public final TextView textContent;

  /**
   * A project type rather than a platform TextView. A layout entry with this id but another class
   * would fail where findChildViewById's result is assigned.
   */
  @NonNull
  public final MarqueeTextView textScroll;

  @NonNull
  public final TimerAppView timerBox;

  @NonNull
  public final TextView tvErrorMsg;

  @NonNull
  public final TextView tvRetryStatus;

  @NonNull
  public final WeatherAppView weatherBox;

  /**
   * A WebView inside the preview layout; it is found and returned like every other child here.
   */
  @NonNull
  public final WebView webView;

  @NonNull
  public final WorldClockAppView worldClockBox;

  /**
   * Private, so bind is the only way to create an instance and every argument has already passed
   * its null check. Several parameters share a type (four View, three TextView, three FrameLayout
   * counting the root), so swapping two of them at a call site would still compile.
   */
  private ActivityPreviewBinding(@NonNull FrameLayout rootView, @NonNull AqiAppView aqiBox,
      @NonNull AskQuestionAppView askQuestionBox,
      @NonNull BuildingDirectoryAppView buildingDirectoryBox, @NonNull ClockAppView clockBox,
      @NonNull FrameLayout compositionRoot, @NonNull CurrenciesAppView currenciesBox,
      @NonNull CurrencyAppView currencyBox, @NonNull DateAppView dateBox,
      @NonNull DigitalSignsAppView digitalSignsBox, @NonNull View dot1, @NonNull View dot2,
      @NonNull View dot3, @NonNull FacebookAppView facebookBox, @NonNull FollowUsAppView followUsBox,
      @NonNull GoogleCalendarAppView googleCalendarBox,
      @NonNull GoogleReviewsAppView googleReviewsBox,
      @NonNull GoogleSheetsAppView googleSheetsBox, @NonNull GoogleTrendsAppView googleTrendsBox,
      @NonNull ImageView imageView, @NonNull LinearLayout layoutError,
      @NonNull LinearLayout layoutLoading, @NonNull MeetTheTeamAppView meetTheTeamBox,
      @NonNull DigitalMenuAppView menuBox, @NonNull NewsAppView newsBox,
      @NonNull NoticeBoardAppView noticeBoardBox, @NonNull PlayerView playerView,
      @NonNull QrCodeAppView qrCodeBox, @NonNull View screenOffOverlay,
      @NonNull StockExchangeAppView stockExchangeBox, @NonNull StocksAppView stocksBox,
      @NonNull TaggboxAppView taggboxBox, @NonNull FrameLayout textBox,
      @NonNull TextView textContent, @NonNull MarqueeTextView textScroll,
      @NonNull TimerAppView timerBox, @NonNull TextView tvErrorMsg,
      @NonNull TextView tvRetryStatus, @NonNull WeatherAppView weatherBox, @NonNull WebView webView,
      @NonNull WorldClockAppView worldClockBox) {
    // The assignment order has no effect. What matters is that each parameter lands in the field
    // of the same name, because bind passes views by position.
    this.rootView = rootView;
    this.aqiBox = aqiBox;
    this.askQuestionBox = askQuestionBox;
    this.buildingDirectoryBox = buildingDirectoryBox;
    this.clockBox = clockBox;
    this.compositionRoot = compositionRoot;
    this.currenciesBox = currenciesBox;
    this.currencyBox = currencyBox;
    this.dateBox = dateBox;
    this.digitalSignsBox = digitalSignsBox;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.dot3 = dot3;
    this.facebookBox = facebookBox;
    this.followUsBox = followUsBox;
    this.googleCalendarBox = googleCalendarBox;
    this.googleReviewsBox = googleReviewsBox;
    this.googleSheetsBox = googleSheetsBox;
    this.googleTrendsBox = googleTrendsBox;
    this.imageView = imageView;
    this.layoutError = layoutError;
    this.layoutLoading = layoutLoading;
    this.meetTheTeamBox = meetTheTeamBox;
    this.menuBox = menuBox;
    this.newsBox = newsBox;
    this.noticeBoardBox = noticeBoardBox;
    this.playerView = playerView;
    this.qrCodeBox = qrCodeBox;
    this.screenOffOverlay = screenOffOverlay;
    this.stockExchangeBox = stockExchangeBox;
    this.stocksBox = stocksBox;
    this.taggboxBox = taggboxBox;
    this.textBox = textBox;
    this.textContent = textContent;
    this.textScroll = textScroll;
    this.timerBox = timerBox;
    this.tvErrorMsg = tvErrorMsg;
    this.tvRetryStatus = tvRetryStatus;
    this.weatherBox = weatherBox;
    this.webView = webView;
    this.worldClockBox = worldClockBox;
  }

  /**
   * Satisfies ViewBinding with a narrower return type, so callers get the FrameLayout without
   * casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The root then gets no layout params from a parent until something
   * adds it to one.
   */
  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value equal to the inflated root. With true, LayoutInflater
    // returns the parent instead, and bind would then search the wrong view. The parent is still
    // used to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_preview, parent, false);
    // When attachToParent is true, parent must be non-null, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind. If bind then throws for a missing view, the root stays added
    // to the parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds the forty ids, including one inflated elsewhere. The
   * passed view must itself be a FrameLayout for the final cast to succeed.
   */
  @NonNull
  public static ActivityPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // The labeled block lets any failed lookup jump past the return straight to the throw, with id
    // still set to the one that failed.
    missingId: {
      // Setting id before each lookup is what lets the throw name the view. Without it, the
      // message would report an earlier id.
      id = R.id.aqiBox;
      AqiAppView aqiBox = ViewBindings.findChildViewById(rootView, id);
      if (aqiBox == null) {
        break missingId;
      }

      id = R.id.askQuestionBox;
      AskQuestionAppView askQuestionBox = ViewBindings.findChildViewById(rootView, id);
      if (askQuestionBox == null) {
        break missingId;
      }

      id = R.id.buildingDirectoryBox;
      BuildingDirectoryAppView buildingDirectoryBox = ViewBindings.findChildViewById(rootView, id);
      if (buildingDirectoryBox == null) {
        break missingId;
      }

      id = R.id.clockBox;
      ClockAppView clockBox = ViewBindings.findChildViewById(rootView, id);
      if (clockBox == null) {
        break missingId;
      }

      id = R.id.compositionRoot;
      FrameLayout compositionRoot = ViewBindings.findChildViewById(rootView, id);
      if (compositionRoot == null) {
        break missingId;
      }

      id = R.id.currenciesBox;
      CurrenciesAppView currenciesBox = ViewBindings.findChildViewById(rootView, id);
      if (currenciesBox == null) {
        break missingId;
      }

      id = R.id.currencyBox;
      CurrencyAppView currencyBox = ViewBindings.findChildViewById(rootView, id);
      if (currencyBox == null) {
        break missingId;
      }

      id = R.id.dateBox;
      DateAppView dateBox = ViewBindings.findChildViewById(rootView, id);
      if (dateBox == null) {
        break missingId;
      }

      id = R.id.digitalSignsBox;
      DigitalSignsAppView digitalSignsBox = ViewBindings.findChildViewById(rootView, id);
      if (digitalSignsBox == null) {
        break missingId;
      }

      // For example, if the layout lacked dot2 and dot3, the checks would pass aqiBox through
      // dot1, then break with id set to R.id.dot2. Only dot2 would be named, because the first
      // failure ends the block.
      id = R.id.dot1;
      View dot1 = ViewBindings.findChildViewById(rootView, id);
      if (dot1 == null) {
        break missingId;
      }

      id = R.id.dot2;
      View dot2 = ViewBindings.findChildViewById(rootView, id);
      if (dot2 == null) {
        break missingId;
      }

      id = R.id.dot3;
      View dot3 = ViewBindings.findChildViewById(rootView, id);
      if (dot3 == null) {
        break missingId;
      }

      id = R.id.facebookBox;
      FacebookAppView facebookBox = ViewBindings.findChildViewById(rootView, id);
      if (facebookBox == null) {
        break missingId;
      }

      id = R.id.followUsBox;
      FollowUsAppView followUsBox = ViewBindings.findChildViewById(rootView, id);
      if (followUsBox == null) {
        break missingId;
      }

      id = R.id.googleCalendarBox;
      GoogleCalendarAppView googleCalendarBox = ViewBindings.findChildViewById(rootView, id);
      if (googleCalendarBox == null) {
        break missingId;
      }

      id = R.id.googleReviewsBox;
      GoogleReviewsAppView googleReviewsBox = ViewBindings.findChildViewById(rootView, id);
      if (googleReviewsBox == null) {
        break missingId;
      }

      id = R.id.googleSheetsBox;
      GoogleSheetsAppView googleSheetsBox = ViewBindings.findChildViewById(rootView, id);
      if (googleSheetsBox == null) {
        break missingId;
      }

      id = R.id.googleTrendsBox;
      GoogleTrendsAppView googleTrendsBox = ViewBindings.findChildViewById(rootView, id);
      if (googleTrendsBox == null) {
        break missingId;
      }

      // The generic findChildViewById infers its return type from the assignment target, so this
      // line fixes the expected class as ImageView.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.layoutError;
      LinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
      if (layoutError == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.meetTheTeamBox;
      MeetTheTeamAppView meetTheTeamBox = ViewBindings.findChildViewById(rootView, id);
      if (meetTheTeamBox == null) {
        break missingId;
      }

      id = R.id.menuBox;
      DigitalMenuAppView menuBox = ViewBindings.findChildViewById(rootView, id);
      if (menuBox == null) {
        break missingId;
      }

      id = R.id.newsBox;
      NewsAppView newsBox = ViewBindings.findChildViewById(rootView, id);
      if (newsBox == null) {
        break missingId;
      }

      id = R.id.noticeBoardBox;
      NoticeBoardAppView noticeBoardBox = ViewBindings.findChildViewById(rootView, id);
      if (noticeBoardBox == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.qrCodeBox;
      QrCodeAppView qrCodeBox = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeBox == null) {
        break missingId;
      }

      // The lookup succeeds for any view class here, because the target type is View.
      id = R.id.screenOffOverlay;
      View screenOffOverlay = ViewBindings.findChildViewById(rootView, id);
      if (screenOffOverlay == null) {
        break missingId;
      }

      id = R.id.stockExchangeBox;
      StockExchangeAppView stockExchangeBox = ViewBindings.findChildViewById(rootView, id);
      if (stockExchangeBox == null) {
        break missingId;
      }

      id = R.id.stocksBox;
      StocksAppView stocksBox = ViewBindings.findChildViewById(rootView, id);
      if (stocksBox == null) {
        break missingId;
      }

      id = R.id.taggboxBox;
      TaggboxAppView taggboxBox = ViewBindings.findChildViewById(rootView, id);
      if (taggboxBox == null) {
        break missingId;
      }

      // textBox is a FrameLayout, the same type as the root and compositionRoot, so its
      // constructor argument is distinguished only by position.
      id = R.id.textBox;
      FrameLayout textBox = ViewBindings.findChildViewById(rootView, id);
      if (textBox == null) {
        break missingId;
      }

      id = R.id.textContent;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.textScroll;
      MarqueeTextView textScroll = ViewBindings.findChildViewById(rootView, id);
      if (textScroll == null) {
        break missingId;
      }

      id = R.id.timerBox;
      TimerAppView timerBox = ViewBindings.findChildViewById(rootView, id);
      if (timerBox == null) {
        break missingId;
      }

      id = R.id.tvErrorMsg;
      TextView tvErrorMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMsg == null) {
        break missingId;
      }

      id = R.id.tvRetryStatus;
      TextView tvRetryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRetryStatus == null) {
        break missingId;
      }

      id = R.id.weatherBox;
      WeatherAppView weatherBox = ViewBindings.findChildViewById(rootView, id);
      if (weatherBox == null) {
        break missingId;
      }

      // Reaching this point means thirty-eight lookups have already passed; any later failure
      // still discards all of them.
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.worldClockBox;
      WorldClockAppView worldClockBox = ViewBindings.findChildViewById(rootView, id);
      if (worldClockBox == null) {
        break missingId;
      }

      // Runs only when all forty checks passed. The FrameLayout cast is the one check done after
      // the lookups, and a root of another class fails here with a ClassCastException instead of
      // the exception below.
      return new ActivityPreviewBinding((FrameLayout) rootView, aqiBox, askQuestionBox,
          buildingDirectoryBox, clockBox, compositionRoot, currenciesBox, currencyBox, dateBox,
          digitalSignsBox, dot1, dot2, dot3, facebookBox, followUsBox, googleCalendarBox,
          googleReviewsBox, googleSheetsBox, googleTrendsBox, imageView, layoutError, layoutLoading,
          meetTheTeamBox, menuBox, newsBox, noticeBoardBox, playerView, qrCodeBox, screenOffOverlay,
          stockExchangeBox, stocksBox, taggboxBox, textBox, textContent, textScroll, timerBox,
          tvErrorMsg, tvRetryStatus, weatherBox, webView, worldClockBox);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows which view is missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view is reported as a NullPointerException carrying that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
