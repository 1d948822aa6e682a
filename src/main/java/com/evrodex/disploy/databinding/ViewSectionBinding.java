/*
 * Wraps the view_section layout, a FrameLayout root holding image, media-player, text and many
 * app-panel views, and gives callers a typed reference to each. The inflate overloads build the
 * layout and pass the root to bind. bind looks up 35 children by id in a fixed order, then either
 * constructs the holder or throws a NullPointerException naming the first id it could not find.
 * The constructor is private and called only from bind, so all 36 fields of any instance are
 * non-null.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public final class ViewSectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View secDot1;

  @NonNull
  public final View secDot2;

  @NonNull
  public final View secDot3;

  @NonNull
  public final AqiAppView sectionAqiBox;

  @NonNull
  public final AskQuestionAppView sectionAskQuestionBox;

  @NonNull
  public final BuildingDirectoryAppView sectionBuildingDirectoryBox;

  @NonNull
  public final ClockAppView sectionClockBox;

  @NonNull
  public final CurrenciesAppView sectionCurrenciesBox;

  @NonNull
  public final CurrencyAppView sectionCurrencyBox;

  @NonNull
  public final DateAppView sectionDateBox;

  @NonNull
  public final DigitalSignsAppView sectionDigitalSignsBox;

  @NonNull
  public final FacebookAppView sectionFacebookBox;

  @NonNull
  public final FollowUsAppView sectionFollowUsBox;

  @NonNull
  public final GoogleCalendarAppView sectionGoogleCalendarBox;

  @NonNull
  public final GoogleReviewsAppView sectionGoogleReviewsBox;

  @NonNull
  public final GoogleSheetsAppView sectionGoogleSheetsBox;

  @NonNull
  public final GoogleTrendsAppView sectionGoogleTrendsBox;

  @NonNull
  public final ImageView sectionHoldFrame;

  @NonNull
  public final ImageView sectionImage;

  @NonNull
  public final FrameLayout sectionLoader;

  @NonNull
  public final MeetTheTeamAppView sectionMeetTheTeamBox;

  @NonNull
  public final DigitalMenuAppView sectionMenuBox;

  @NonNull
  public final NewsAppView sectionNewsBox;

  @NonNull
  public final NoticeBoardAppView sectionNoticeBoardBox;

  @NonNull
  public final PlayerView sectionPlayer;

  @NonNull
  public final QrCodeAppView sectionQrCodeBox;

  @NonNull
  public final StockExchangeAppView sectionStockExchangeBox;

  @NonNull
  public final StocksAppView sectionStocksBox;

  @NonNull
  public final TaggboxAppView sectionTaggboxBox;

  @NonNull
  public final TextView sectionText;

  @NonNull
  public final FrameLayout sectionTextBox;

  @NonNull
  public final MarqueeTextView sectionTextScroll;

  @NonNull
  public final TimerAppView sectionTimerBox;

  @NonNull
  public final WeatherAppView sectionWeatherBox;

  @NonNull
  public final WorldClockAppView sectionWorldClockBox;

  /**
   * Parameters, assignments, lookups in bind and the arguments of the call in bind all follow the
   * same alphabetical order of field names after rootView. A new child view has to be added
   * consistently in all of them. Otherwise a value lands in the wrong parameter, which compiles
   * only when the two types happen to match.
   */
  private ViewSectionBinding(@NonNull FrameLayout rootView, @NonNull View secDot1,
      @NonNull View secDot2, @NonNull View secDot3, @NonNull AqiAppView sectionAqiBox,
      @NonNull AskQuestionAppView sectionAskQuestionBox,
      @NonNull BuildingDirectoryAppView sectionBuildingDirectoryBox,
      @NonNull ClockAppView sectionClockBox, @NonNull CurrenciesAppView sectionCurrenciesBox,
      @NonNull CurrencyAppView sectionCurrencyBox, @NonNull DateAppView sectionDateBox,
      @NonNull DigitalSignsAppView sectionDigitalSignsBox,
      @NonNull FacebookAppView sectionFacebookBox, @NonNull FollowUsAppView sectionFollowUsBox,
      @NonNull GoogleCalendarAppView sectionGoogleCalendarBox,
      @NonNull GoogleReviewsAppView sectionGoogleReviewsBox,
      @NonNull GoogleSheetsAppView sectionGoogleSheetsBox,
      @NonNull GoogleTrendsAppView sectionGoogleTrendsBox, @NonNull ImageView sectionHoldFrame,
      @NonNull ImageView sectionImage, @NonNull FrameLayout sectionLoader,
      @NonNull MeetTheTeamAppView sectionMeetTheTeamBox, @NonNull DigitalMenuAppView sectionMenuBox,
      @NonNull NewsAppView sectionNewsBox, @NonNull NoticeBoardAppView sectionNoticeBoardBox,
      @NonNull PlayerView sectionPlayer, @NonNull QrCodeAppView sectionQrCodeBox,
      @NonNull StockExchangeAppView sectionStockExchangeBox,
      @NonNull StocksAppView sectionStocksBox, @NonNull TaggboxAppView sectionTaggboxBox,
      @NonNull TextView sectionText, @NonNull FrameLayout sectionTextBox,
      @NonNull MarqueeTextView sectionTextScroll, @NonNull TimerAppView sectionTimerBox,
      @NonNull WeatherAppView sectionWeatherBox, @NonNull WorldClockAppView sectionWorldClockBox) {
    this.rootView = rootView;
    this.secDot1 = secDot1;
    this.secDot2 = secDot2;
    this.secDot3 = secDot3;
    this.sectionAqiBox = sectionAqiBox;
    this.sectionAskQuestionBox = sectionAskQuestionBox;
    this.sectionBuildingDirectoryBox = sectionBuildingDirectoryBox;
    this.sectionClockBox = sectionClockBox;
    this.sectionCurrenciesBox = sectionCurrenciesBox;
    this.sectionCurrencyBox = sectionCurrencyBox;
    this.sectionDateBox = sectionDateBox;
    this.sectionDigitalSignsBox = sectionDigitalSignsBox;
    this.sectionFacebookBox = sectionFacebookBox;
    this.sectionFollowUsBox = sectionFollowUsBox;
    this.sectionGoogleCalendarBox = sectionGoogleCalendarBox;
    this.sectionGoogleReviewsBox = sectionGoogleReviewsBox;
    this.sectionGoogleSheetsBox = sectionGoogleSheetsBox;
    this.sectionGoogleTrendsBox = sectionGoogleTrendsBox;
    this.sectionHoldFrame = sectionHoldFrame;
    this.sectionImage = sectionImage;
    this.sectionLoader = sectionLoader;
    this.sectionMeetTheTeamBox = sectionMeetTheTeamBox;
    this.sectionMenuBox = sectionMenuBox;
    this.sectionNewsBox = sectionNewsBox;
    this.sectionNoticeBoardBox = sectionNoticeBoardBox;
    this.sectionPlayer = sectionPlayer;
    this.sectionQrCodeBox = sectionQrCodeBox;
    this.sectionStockExchangeBox = sectionStockExchangeBox;
    this.sectionStocksBox = sectionStocksBox;
    this.sectionTaggboxBox = sectionTaggboxBox;
    this.sectionText = sectionText;
    this.sectionTextBox = sectionTextBox;
    this.sectionTextScroll = sectionTextScroll;
    this.sectionTimerBox = sectionTimerBox;
    this.sectionWeatherBox = sectionWeatherBox;
    this.sectionWorldClockBox = sectionWorldClockBox;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout that bind cast from the inflated view. It is the view to add to a
    // hierarchy when inflate was called without attaching.
    return rootView;
  }

  @NonNull
  public static ViewSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes from the XML produce no LayoutParams and
    // the view is left unattached. The caller has to attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so that inflate returns the layout's own root
    // rather than the parent, and bind receives the FrameLayout. The parent still supplies
    // LayoutParams. A true attachToParent with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.view_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSectionBinding bind(@NonNull View rootView) {
    // id is updated before each lookup and read only after the labeled block, so when the throw is
    // reached it holds the id of the lookup that failed.
    int id;
    // Breaking out of this block skips the constructor call and falls through to the throw below.
    // Only a run in which all 35 lookups succeed reaches the return.
    missingId: {
      id = R.id.secDot1;
      // findChildViewById searches beneath rootView, not rootView itself. It returns null when
      // rootView is not a ViewGroup, in which case this first check fails and the message names
      // secDot1.
      View secDot1 = ViewBindings.findChildViewById(rootView, id);
      if (secDot1 == null) {
        break missingId;
      }

      id = R.id.secDot2;
      View secDot2 = ViewBindings.findChildViewById(rootView, id);
      if (secDot2 == null) {
        break missingId;
      }

      id = R.id.secDot3;
      View secDot3 = ViewBindings.findChildViewById(rootView, id);
      if (secDot3 == null) {
        break missingId;
      }

      id = R.id.sectionAqiBox;
      // From here on, each result is assigned to a specific class. A view that has the right id
      // but the wrong class throws ClassCastException on the assignment instead of taking the
      // missing-id path.
      AqiAppView sectionAqiBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionAqiBox == null) {
        break missingId;
      }

      id = R.id.sectionAskQuestionBox;
      AskQuestionAppView sectionAskQuestionBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionAskQuestionBox == null) {
        break missingId;
      }

      id = R.id.sectionBuildingDirectoryBox;
      // The order of lookups decides which id is reported. If both sectionBuildingDirectoryBox and
      // sectionWeatherBox were absent, the block stops here, id holds
      // R.id.sectionBuildingDirectoryBox, and sectionWeatherBox is never looked up.
      BuildingDirectoryAppView sectionBuildingDirectoryBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionBuildingDirectoryBox == null) {
        break missingId;
      }

      id = R.id.sectionClockBox;
      ClockAppView sectionClockBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionClockBox == null) {
        break missingId;
      }

      id = R.id.sectionCurrenciesBox;
      CurrenciesAppView sectionCurrenciesBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionCurrenciesBox == null) {
        break missingId;
      }

      id = R.id.sectionCurrencyBox;
      CurrencyAppView sectionCurrencyBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionCurrencyBox == null) {
        break missingId;
      }

      id = R.id.sectionDateBox;
      DateAppView sectionDateBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionDateBox == null) {
        break missingId;
      }

      id = R.id.sectionDigitalSignsBox;
      DigitalSignsAppView sectionDigitalSignsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionDigitalSignsBox == null) {
        break missingId;
      }

      id = R.id.sectionFacebookBox;
      FacebookAppView sectionFacebookBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionFacebookBox == null) {
        break missingId;
      }

      id = R.id.sectionFollowUsBox;
      FollowUsAppView sectionFollowUsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionFollowUsBox == null) {
        break missingId;
      }

      id = R.id.sectionGoogleCalendarBox;
      GoogleCalendarAppView sectionGoogleCalendarBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionGoogleCalendarBox == null) {
        break missingId;
      }

      id = R.id.sectionGoogleReviewsBox;
      GoogleReviewsAppView sectionGoogleReviewsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionGoogleReviewsBox == null) {
        break missingId;
      }

      id = R.id.sectionGoogleSheetsBox;
      GoogleSheetsAppView sectionGoogleSheetsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionGoogleSheetsBox == null) {
        break missingId;
      }

      id = R.id.sectionGoogleTrendsBox;
      GoogleTrendsAppView sectionGoogleTrendsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionGoogleTrendsBox == null) {
        break missingId;
      }

      id = R.id.sectionHoldFrame;
      // sectionHoldFrame and sectionImage are separate required ids. A layout that lacks either
      // one cannot be bound, even though both are ImageViews.
      ImageView sectionHoldFrame = ViewBindings.findChildViewById(rootView, id);
      if (sectionHoldFrame == null) {
        break missingId;
      }

      id = R.id.sectionImage;
      ImageView sectionImage = ViewBindings.findChildViewById(rootView, id);
      if (sectionImage == null) {
        break missingId;
      }

      id = R.id.sectionLoader;
      // Any FrameLayout subclass with this id passes. A view of another class with this id fails
      // the assignment with ClassCastException.
      FrameLayout sectionLoader = ViewBindings.findChildViewById(rootView, id);
      if (sectionLoader == null) {
        break missingId;
      }

      id = R.id.sectionMeetTheTeamBox;
      MeetTheTeamAppView sectionMeetTheTeamBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionMeetTheTeamBox == null) {
        break missingId;
      }

      id = R.id.sectionMenuBox;
      DigitalMenuAppView sectionMenuBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionMenuBox == null) {
        break missingId;
      }

      id = R.id.sectionNewsBox;
      NewsAppView sectionNewsBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionNewsBox == null) {
        break missingId;
      }

      id = R.id.sectionNoticeBoardBox;
      NoticeBoardAppView sectionNoticeBoardBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionNoticeBoardBox == null) {
        break missingId;
      }

      id = R.id.sectionPlayer;
      // The layout must contain a media3 PlayerView with this id, so every successfully bound
      // section carries a PlayerView child.
      PlayerView sectionPlayer = ViewBindings.findChildViewById(rootView, id);
      if (sectionPlayer == null) {
        break missingId;
      }

      id = R.id.sectionQrCodeBox;
      QrCodeAppView sectionQrCodeBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionQrCodeBox == null) {
        break missingId;
      }

      id = R.id.sectionStockExchangeBox;
      StockExchangeAppView sectionStockExchangeBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionStockExchangeBox == null) {
        break missingId;
      }

      id = R.id.sectionStocksBox;
      StocksAppView sectionStocksBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionStocksBox == null) {
        break missingId;
      }

      id = R.id.sectionTaggboxBox;
      TaggboxAppView sectionTaggboxBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionTaggboxBox == null) {
        break missingId;
      }

      id = R.id.sectionText;
      // sectionText, sectionTextBox and sectionTextScroll are three separate required ids: a
      // TextView, a FrameLayout and a MarqueeTextView. Each one is checked on its own.
      TextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.sectionTextBox;
      FrameLayout sectionTextBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextBox == null) {
        break missingId;
      }

      id = R.id.sectionTextScroll;
      MarqueeTextView sectionTextScroll = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextScroll == null) {
        break missingId;
      }

      id = R.id.sectionTimerBox;
      TimerAppView sectionTimerBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionTimerBox == null) {
        break missingId;
      }

      id = R.id.sectionWeatherBox;
      WeatherAppView sectionWeatherBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionWeatherBox == null) {
        break missingId;
      }

      id = R.id.sectionWorldClockBox;
      // This is the last lookup. If it succeeds, every local is non-null and the constructor call
      // below never receives a null.
      WorldClockAppView sectionWorldClockBox = ViewBindings.findChildViewById(rootView, id);
      if (sectionWorldClockBox == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only here, after all 35 lookups. A root of another class
      // that contains every child therefore fails with ClassCastException at this point, not with
      // the missing-id message.
      return new ViewSectionBinding((FrameLayout) rootView, secDot1, secDot2, secDot3, sectionAqiBox,
          sectionAskQuestionBox, sectionBuildingDirectoryBox, sectionClockBox,
          sectionCurrenciesBox, sectionCurrencyBox, sectionDateBox, sectionDigitalSignsBox,
          sectionFacebookBox, sectionFollowUsBox, sectionGoogleCalendarBox,
          sectionGoogleReviewsBox, sectionGoogleSheetsBox, sectionGoogleTrendsBox,
          sectionHoldFrame, sectionImage, sectionLoader, sectionMeetTheTeamBox, sectionMenuBox,
          sectionNewsBox, sectionNoticeBoardBox, sectionPlayer, sectionQrCodeBox,
          sectionStockExchangeBox, sectionStocksBox, sectionTaggboxBox, sectionText, sectionTextBox,
          sectionTextScroll, sectionTimerBox, sectionWeatherBox, sectionWorldClockBox);
    }
    // getResourceName gives a package:type/entry string, so when sectionTimerBox is missing the
    // message ends in id/sectionTimerBox. getResourceName throws Resources.NotFoundException
    // itself if those resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
