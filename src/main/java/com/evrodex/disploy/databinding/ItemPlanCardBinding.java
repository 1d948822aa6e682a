/*
 * Wraps the item_plan_card layout so callers get typed references to its root LinearLayout and
 * four TextViews instead of looking them up by id. The inflate overloads build the layout and hand
 * the root to bind. bind checks each required child in turn, then either constructs the holder or
 * throws, naming the first child it could not find. Instances come only from bind, so every public
 * field is non-null once a caller holds one.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrodex.disploy.R;

public final class ItemPlanCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardPlan;

  @NonNull
  public final TextView tvPlanFeatures;

  @NonNull
  public final TextView tvPlanPrice;

  @NonNull
  public final TextView tvPlanTerm;

  @NonNull
  public final TextView tvPlanTitle;

  private ItemPlanCardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardPlan,
      @NonNull TextView tvPlanFeatures, @NonNull TextView tvPlanPrice,
      @NonNull TextView tvPlanTerm, @NonNull TextView tvPlanTitle) {
    this.rootView = rootView;
    this.cardPlan = cardPlan;
    this.tvPlanFeatures = tvPlanFeatures;
    this.tvPlanPrice = tvPlanPrice;
    this.tvPlanTerm = tvPlanTerm;
    this.tvPlanTitle = tvPlanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout's own root, which bind needs. The
    // parent still supplies LayoutParams for it. If attachToParent is true while parent is null,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_plan_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanCardBinding bind(@NonNull View rootView) {
    LinearLayout cardPlan = (LinearLayout) rootView;

    int id;
    // id is set before each lookup and is read only after this block, so it names the first
    // missing child. For example, with tvPlanFeatures present and tvPlanPrice absent, the message
    // names tvPlanPrice, and tvPlanTerm and tvPlanTitle are never looked up.
    missingId: {
      id = R.id.tvPlanFeatures;
      TextView tvPlanFeatures = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanFeatures == null) {
        break missingId;
      }

      id = R.id.tvPlanPrice;
      TextView tvPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanPrice == null) {
        break missingId;
      }

      id = R.id.tvPlanTerm;
      TextView tvPlanTerm = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanTerm == null) {
        break missingId;
      }

      id = R.id.tvPlanTitle;
      TextView tvPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanTitle == null) {
        break missingId;
      }

      return new ItemPlanCardBinding((LinearLayout) rootView, cardPlan, tvPlanFeatures,
          tvPlanPrice, tvPlanTerm, tvPlanTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
