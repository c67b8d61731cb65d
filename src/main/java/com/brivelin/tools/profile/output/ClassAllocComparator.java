/*
 * Orders class allocations by count, highest first, through reversed subtraction: counts 3 and 7
 * give 4, so the 7 sorts first.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.runtime.ClassAllocation;

import java.util.Comparator;

class ClassAllocComparator implements Comparator<ClassAllocation> {
  public int compare(ClassAllocation ca1, ClassAllocation ca2) {

    return ca2.getAllocCount() - ca1.getAllocCount();
  }
}
