/*
 * Orders holders by their _time field, largest first, with equal times comparing as 0.
 */
package com.brivelin.tools.profile.output;

import java.util.Comparator;

class HolderComparator implements Comparator<Holder> {
  public int compare(Holder ha, Holder hb) {
    if (ha._time < hb._time) {
      return 1;
    } else if (ha._time == hb._time) {
      return 0;
    } else {
      return -1;
    }
  }
}
