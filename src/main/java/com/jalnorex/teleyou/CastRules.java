package com.jalnorex.teleyou;

/**
 * Pure decisions of the cast plugin, kept free of the Cast SDK.
 */
final class CastRules {

  enum Stream {
    LIVE,
    BUFFERED
  }

  private CastRules() {}

  // A TV never casts, and nothing casts without Play services.
  static boolean canCast(boolean television, boolean playServicesAvailable) {
    return !television && playServicesAvailable;
  }

  // A live stream loads at its live edge; a missing, NaN or non-positive
  // position also starts at 0.
  static long startMillis(Double positionSeconds, boolean live) {
    // For example, 12.3456 seconds gives Math.round(12345.6) = 12346 ms.
    if (live || positionSeconds == null || positionSeconds.isNaN() || positionSeconds <= 0) {
      return 0;
    }
    return Math.round(positionSeconds * 1000);
  }

  // Milliseconds to seconds, never below 0.
  static double seconds(long progressMillis) {
    // For example, 1500 ms gives 1.5 seconds, and a negative value gives 0.
    if (progressMillis <= 0) {
      return 0;
    }
    return progressMillis / 1000.0;
  }

  static Stream stream(boolean live) {
    return live ? Stream.LIVE : Stream.BUFFERED;
  }
}
