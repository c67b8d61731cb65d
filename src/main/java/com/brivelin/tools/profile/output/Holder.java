package com.brivelin.tools.profile.output;

/**
 * A method's net time and call count, summed over all the frames it appears in.
 */
class Holder {
  String _name;
  long _time = 0;
  long _count = 0;

  Holder(String name) {
    _name = name;
  }
}
