/*
 * Wraps the main screen's inflated layout and keeps direct, non-null references to its error card,
 * loading dots, OTP and pairing views. Both inflate methods and any caller holding an already
 * inflated tree end in bind. bind looks up each of the sixteen child views by id and hands them to
 * the private constructor. The fields are final, so a binding stays tied to the one view tree it
 * was built from, and getRoot returns that tree's top FrameLayout.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrodex.disploy.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * bind casts the root to FrameLayout, so a layout whose top element is another view type fails
   * there with a ClassCastException rather than reaching this field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnDismiss;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final LinearLayout cardError;

  /**
   * The three dots are typed as plain View, so any view type in the layout satisfies the lookup,
   * but callers get only View methods on them.
   */
  @NonNull
  public final View dot1;

  @NonNull
  public final View dot2;

  @NonNull
  public final View dot3;

  @NonNull
  public final ImageView ivErrorIcon;

  @NonNull
  public final FrameLayout layoutErrorOverlay;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final LinearLayout layoutOtp;

  @NonNull
  public final LinearLayout layoutPairArt;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvErrorTitle;

  @NonNull
  public final TextView tvExpiry;

  @NonNull
  public final TextView tvOtp;

  @NonNull
  public final TextView tvRetryStatus;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView btnDismiss,
      @NonNull TextView btnRetry, @NonNull LinearLayout cardError, @NonNull View dot1,
      @NonNull View dot2, @NonNull View dot3, @NonNull ImageView ivErrorIcon,
      @NonNull FrameLayout layoutErrorOverlay, @NonNull LinearLayout layoutLoading,
      @NonNull LinearLayout layoutOtp, @NonNull LinearLayout layoutPairArt,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvErrorTitle, @NonNull TextView tvExpiry,
      @NonNull TextView tvOtp, @NonNull TextView tvRetryStatus) {
    this.rootView = rootView;
    this.btnDismiss = btnDismiss;
    this.btnRetry = btnRetry;
    this.cardError = cardError;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.dot3 = dot3;
    this.ivErrorIcon = ivErrorIcon;
    this.layoutErrorOverlay = layoutErrorOverlay;
    this.layoutLoading = layoutLoading;
    this.layoutOtp = layoutOtp;
    this.layoutPairArt = layoutPairArt;
    this.tvErrorMessage = tvErrorMessage;
    this.tvErrorTitle = tvErrorTitle;
    this.tvExpiry = tvExpiry;
    this.tvOtp = tvOtp;
    this.tvRetryStatus = tvRetryStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself. With attach set to true, LayoutInflater would return the
    // parent instead of the layout's own root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, with id set to that view.
    int id;
    // The lookups run in a fixed order, so when several views are absent the error names the first
    // one in this sequence. For example, if both tvExpiry and tvOtp were missing, id would still
    // hold tvExpiry's id when the block breaks.
    missingId: {
      id = R.id.btnDismiss;
      TextView btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.cardError;
      LinearLayout cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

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

      id = R.id.ivErrorIcon;
      ImageView ivErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorIcon == null) {
        break missingId;
      }

      id = R.id.layoutErrorOverlay;
      FrameLayout layoutErrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutErrorOverlay == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layoutOtp;
      LinearLayout layoutOtp = ViewBindings.findChildViewById(rootView, id);
      if (layoutOtp == null) {
        break missingId;
      }

      id = R.id.layoutPairArt;
      LinearLayout layoutPairArt = ViewBindings.findChildViewById(rootView, id);
      if (layoutPairArt == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvErrorTitle;
      TextView tvErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorTitle == null) {
        break missingId;
      }

      id = R.id.tvExpiry;
      TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiry == null) {
        break missingId;
      }

      id = R.id.tvOtp;
      TextView tvOtp = ViewBindings.findChildViewById(rootView, id);
      if (tvOtp == null) {
        break missingId;
      }

      id = R.id.tvRetryStatus;
      TextView tvRetryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRetryStatus == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups returned non-null. The unchecked cast is where a
      // root that is not a FrameLayout fails.
      return new ActivityMainBinding((FrameLayout) rootView, btnDismiss, btnRetry, cardError, dot1,
          dot2, dot3, ivErrorIcon, layoutErrorOverlay, layoutLoading, layoutOtp, layoutPairArt,
          tvErrorMessage, tvErrorTitle, tvExpiry, tvOtp, tvRetryStatus);
    }
    // Converts the numeric id left by the failed lookup into its resource name, so the message
    // names the view instead of a raw integer. If the id has no resource entry, getResourceName
    // throws its own exception before the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
