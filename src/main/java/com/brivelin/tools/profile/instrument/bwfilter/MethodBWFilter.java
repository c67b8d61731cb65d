/*
 * Accepts four-argument records that pass the package check and whose pair at positions 0–1
 * differs from the pair at 2–3 in either element; always enabled.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

public class MethodBWFilter extends ClassBandwidthFilterer {

    @Override
    public boolean accept(Object... args) {
        if (args.length == 4 && super.allow(args)) {
            return (!String.class.cast(args[0]).equals(String.class.cast(args[2]))
                    || !String.class.cast(args[1]).equals(String.class.cast(args[3])));
        }
        return false;
    }

    @Override
    public boolean canFilter() {
        return true;
    }

}
