/*
 * Unit helpers for output: 2,500,000 ns becomes 2.5 ms, and toPercent(1, 4.0) gives 25.0.
 */
package com.brivelin.tools.profile.output;

final class Math {
  public static double nanoToMilli(long time) {
    return time/1e6;
  }
  public static double toPercent(long num, double denom) {
    return (num/denom)*100.00;
  }
}
