package com.brivelin.tools.profile.runtime;

/**
 * Profiling metrics for a method (number of calls and total time).
 */

public final class Metrics {
    private long _count = 0;
    private long _totalTime = 0;

    Metrics() {
    }

    /**
     * Returns the number of calls.
     *
     * @return the number of calls
     */

    public long getCount() {
        return _count;
    }

    /**
     * Returns time spend in the profiled method.
     *
     * @return time spend in the profiled method
     */

    public long getTotalTime() {
        return _totalTime;
    }

    /**
     * The count rises on every call; only positive times are added to the total.
     */
    void inc(long time) {
        _count++;
        if (time > 0) _totalTime += time;
    }

    /**
     * Overhead is subtracted only if the total stays above zero. Example: total 100 and overhead
     * 30 gives 70; overhead 100 leaves 100.
     */
    void adjust(long overhead) {
        if (overhead > 0) {
            if (0 < _totalTime - overhead)
                _totalTime -= overhead;
        }
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("count: ");
        b.append(_count);
        b.append(" time: ");
        b.append(_totalTime);
        return b.toString();
    }
}
