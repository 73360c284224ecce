package com.cyvovio.eclipse.ai.security;

import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide signal of the most recent seat-claim conflict. */
public final class SeatClaimSignal {
  private SeatClaimSignal() {}

  /** Raw JSON of the most recent conflict, or null when no conflict is outstanding. */
  private static volatile String lastConflictJson;

  /**
   * Copy-on-write lets listeners add or remove themselves during fire() without disturbing the
   * iteration.
   */
  private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

  public static void set(final String json) {
    // set(null) clears the conflict and still notifies listeners, unlike clear().
    lastConflictJson = json;
    fire();
  }

  /** Clears the outstanding conflict, notifying listeners if there was one. */
  public static void clear() {
    if (lastConflictJson == null) {
      return;
    }
    lastConflictJson = null;
    fire();
  }

  public static boolean isConflictOutstanding() {
    return lastConflictJson != null;
  }

  public static String getLastConflictJson() {
    return lastConflictJson;
  }

  public static void addListener(final Runnable listener) {
    // Duplicates are kept, so a listener added twice runs twice per event.
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public static void removeListener(final Runnable listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  private static void fire() {
    for (final Runnable l : listeners) {
      try {
        // Listeners run synchronously on the thread that called set() or clear().
        l.run();
      } catch (final Throwable ignored) {
        // one bad listener must not break the rest
      }
    }
  }
}
