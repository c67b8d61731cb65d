/*
 * Checks the bandwidth filters on their own: which class names allow passes for instrumenting, and
 * which calls accept measures for each filter. The class and bundle filters read the static loader
 * and class dictionaries. setUp therefore empties those dictionaries, and each test registers the
 * classes it needs by hand.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivelin.tools.profile.runtime.Dictionaries;

import org.junit.Before;
import org.junit.Test;

public class FilterTest
{
    @Before
    public void setUp()
    {
        Dictionaries.reset();
    }

    @Test
    public void allowTestsIncludesBeforeExcludes()
    {
        BandwidthFilter filter = new MethodBWFilter();
        assertTrue(filter.allow("sample/A"));
        assertTrue(filter.allow("java/sql/Connection"));
        // java/lang/String and a class under the profiler's own package are refused.
        assertFalse(filter.allow("java/lang/String"));
        assertFalse(filter.allow("com/brivelin/tools/profile/asm/ClassReader"));
        assertFalse(filter.allow("sample/A", "java/lang/String"));
        // An included name ends the whole call, whatever the later names are.
        assertTrue(filter.allow("java/sql/Connection", "java/lang/String"));
        // A null among the names makes the call refuse.
        assertFalse(filter.allow("sample/A", null));
    }

    @Test
    public void methodFiltersAcceptCallsBetweenDifferentMethods()
    {
        MethodBWFilter method = new MethodBWFilter();
        assertTrue(method.canFilter());
        assertTrue(method.accept("sample/A", "main", "sample/A", "helper"));
        assertTrue(method.accept("sample/A", "run", "sample/B", "run"));
        // A call back into the same method of the same class is not measured, and neither is a
        // call into java/lang/String.
        assertFalse(method.accept("sample/A", "run", "sample/A", "run"));
        assertFalse(method.accept("sample/A", "run", "java/lang/String", "length"));
        assertFalse(method.accept("sample/A", "run"));

        AriesMethodBWFilter aries = new AriesMethodBWFilter();
        assertTrue(aries.accept("org/apache/aries/samples/ariestrader/Trade", "buy", "sample/B", "run"));
        assertTrue(aries.accept("sample/B", "run", "org/apache/aries/samples/ariestrader/Trade", "buy"));
        // The Aries filter needs the aries trader package on one side of the call, so two sample
        // classes fail.
        assertFalse(aries.accept("sample/A", "main", "sample/B", "run"));
    }

    @Test
    public void classAndBundleFiltersNeedTwoEntities()
    {
        ClassBWFilter classFilter = new ClassBWFilter();
        BundleBWFilter bundleFilter = new BundleBWFilter();
        Dictionaries.addClass("core", "sample/A");
        assertFalse(classFilter.canFilter());
        // With one class in one bundle, neither filter can filter yet.
        assertFalse(bundleFilter.canFilter());

        Dictionaries.addClass("core", "sample/C");
        Dictionaries.addClass("plugin", "sample/B");
        assertTrue(classFilter.canFilter());
        assertTrue(bundleFilter.canFilter());
        assertTrue(classFilter.accept("sample/A", "sample/B"));
        assertFalse(classFilter.accept("sample/A", "sample/A"));
        assertFalse(classFilter.accept("sample/A", "main", "sample/B", "run"));
        assertTrue(bundleFilter.accept("sample/A", "main", "sample/B", "run"));
        assertFalse(bundleFilter.accept("sample/A", "main", "sample/C", "run"));
        // sample/C shares core with sample/A, and sample/X belongs to no bundle, so both calls are
        // refused.
        assertFalse(bundleFilter.accept("sample/A", "main", "sample/X", "run"));
    }
}
