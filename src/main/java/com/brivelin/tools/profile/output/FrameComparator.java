/*
 * Orders frames by net time, largest first: a smaller first frame returns 1 so it sorts after, and
 * equal times tie.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.runtime.Frame;

import java.util.Comparator;

class FrameComparator implements Comparator<Frame> {
  public int compare(Frame fa, Frame fb) {
    if (fa.netTime() < fb.netTime()) {
      return 1;
    } else if (fa.netTime() == fb.netTime()) {
      return 0;
    } else {
      return -1;
    }
  }
}
