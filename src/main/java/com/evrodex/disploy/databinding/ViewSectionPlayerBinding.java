/*
 * Holds a media3 PlayerView that is itself the whole inflated layout, exposing it both as the root
 * and as sectionPlayer. inflate creates the layout, and bind wraps it without any child lookups.
 */
package com.evrodex.disploy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.evrodex.disploy.R;

public final class ViewSectionPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView sectionPlayer;

  private ViewSectionPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView sectionPlayer) {
    this.rootView = rootView;
    this.sectionPlayer = sectionPlayer;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSectionPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSectionPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_section_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSectionPlayerBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass both casts below, since casting null succeeds,
    // and would produce a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and sectionPlayer are the same object. A root of any other class throws
    // ClassCastException here.
    PlayerView sectionPlayer = (PlayerView) rootView;

    return new ViewSectionPlayerBinding((PlayerView) rootView, sectionPlayer);
  }
}
