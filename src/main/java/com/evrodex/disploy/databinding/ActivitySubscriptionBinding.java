/*
 * Gives typed access to five views of the subscription layout through the same flow: inflate turns
 * R.layout.activity_subscription into a view and passes it to bind. bind checks each id in turn
 * and builds the binding only when all five are found.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrodex.disploy.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnRestore;

  @NonNull
  public final TextView btnTermAnnual;

  @NonNull
  public final TextView btnTermMonthly;

  @NonNull
  public final LinearLayout layoutPlans;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind. Four of the five views are TextView, which makes
   * their argument order easy to swap without a compile error.
   */
  private ActivitySubscriptionBinding(@NonNull FrameLayout rootView, @NonNull TextView btnRestore,
      @NonNull TextView btnTermAnnual, @NonNull TextView btnTermMonthly,
      @NonNull LinearLayout layoutPlans, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnRestore = btnRestore;
    this.btnTermAnnual = btnTermAnnual;
    this.btnTermMonthly = btnTermMonthly;
    this.layoutPlans = layoutPlans;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value equal to the inflated root while still taking layout params
    // from parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // Any failed lookup jumps past the return to the throw, with id still holding the id that was
    // not found.
    missingId: {
      id = R.id.btnRestore;
      TextView btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnTermAnnual;
      TextView btnTermAnnual = ViewBindings.findChildViewById(rootView, id);
      if (btnTermAnnual == null) {
        break missingId;
      }

      id = R.id.btnTermMonthly;
      TextView btnTermMonthly = ViewBindings.findChildViewById(rootView, id);
      if (btnTermMonthly == null) {
        break missingId;
      }

      id = R.id.layoutPlans;
      LinearLayout layoutPlans = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlans == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast fails even though all five lookups succeeded.
      return new ActivitySubscriptionBinding((FrameLayout) rootView, btnRestore, btnTermAnnual,
          btnTermMonthly, layoutPlans, tvStatus);
    }
    // For example, if layoutPlans were absent, id would still be R.id.layoutPlans here, and its
    // full resource name would go into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
