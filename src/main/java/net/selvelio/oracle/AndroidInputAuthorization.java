package net.selvelio.oracle;

import java.util.Arrays;

final class AndroidInputAuthorization {
  private final String session;
  private long epoch = 1;
  private long generation = 1;
  private long sequence;
  private long window;
  private int count;
  private boolean granted;
  private boolean stopped;
  private boolean savedControlPaused;
  private final long[] frames = new long[32];
  private final long[] times = new long[32];
  private int cursor;

  AndroidInputAuthorization(String session) {
    this.session = session;
  }

  long generation() {
    return generation;
  }

  boolean granted() {
    return granted && !stopped;
  }

  void grant() {
    if (stopped) throw new IllegalStateException();
    generation++;
    granted = true;
    clearFrames();
  }

  boolean resumeSavedControl(boolean shouldResume, long requested, long actual) {
    if (!shouldResume || stopped || granted || savedControlPaused
        || requested == 0 || requested != actual) return false;
    grant();
    return true;
  }

  void revoke() {
    generation++;
    granted = false;
    savedControlPaused = true;
    clearFrames();
  }

  void stop() {
    revoke();
    stopped = true;
  }

  void epoch(long value) {
    if (value < epoch) throw new IllegalArgumentException();
    epoch = value;
    clearFrames();
  }

  private void clearFrames() {
    Arrays.fill(frames, 0);
    Arrays.fill(times, 0);
  }

  void frame(long id, long frameEpoch, long now) {
    if (stopped || frameEpoch != epoch || id < 1) return;
    frames[cursor] = id;
    times[cursor] = now;
    cursor = (cursor + 1) % frames.length;
  }

  boolean accept(String viewerSession, long frameEpoch, long inputGeneration, long number, long frameId, long now) {
    if (!granted() || !session.equals(viewerSession) || frameEpoch != epoch
        || inputGeneration != generation || number <= sequence || number > 9007199254740991L) return false;
    boolean matched = false;
    for (int index = 0; index < frames.length; index++) {
      if (frames[index] == frameId && frameId > 0) {
        long frameTime = times[index];
        if (now >= frameTime && now - frameTime <= 2500) {
          matched = true;
          break;
        }
      }
    }
    if (!matched) return false;
    if (now < window || now - window >= 1000) {
      window = now;
      count = 0;
    }
    if (++count > 240) return false;
    sequence = number;
    return true;
  }
}
