package com.fenbevia.app;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

  /** true once the cast flavor has a real Cast application ID (8 hex digits) */
  static boolean configured() {
    // The whole string must be exactly eight uppercase hex digits, so lowercase IDs and the
    // placeholder fail, which also disables the Cast button and session wiring.
    return BuildConfig.CAST_APP_ID.matches("[0-9A-F]{8}");
  }

  @Override
  public CastOptions getCastOptions(Context context) {
    // placeholder id when no Cast application ID is configured
    String id = configured() ? BuildConfig.CAST_APP_ID : "00000000";
    return new CastOptions.Builder()
        .setReceiverApplicationId(id)
        .setStopReceiverApplicationWhenEndingSession(true)
        .build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }
}
