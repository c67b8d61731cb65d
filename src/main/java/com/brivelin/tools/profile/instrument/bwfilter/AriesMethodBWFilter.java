/*
 * Narrows the method filter to records whose name at args[0] or args[2] starts with a listed
 * package prefix; both the inherited check and this prefix test must hold for a record to be
 * accepted.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AriesMethodBWFilter extends MethodBWFilter {
    private static final Set<String> ARIES_PACKAGE_SET = new HashSet<String>(
	    Arrays.asList("org/apache/aries/samples/ariestrader"));

    @Override
    public boolean accept(Object... args) {

	boolean methodFilter = super.accept(args);
	Boolean ariesFilter = Boolean.FALSE;
	for (String pkgFilter : ARIES_PACKAGE_SET) {
	    if (String.class.cast(args[0]).startsWith(pkgFilter)
		    || String.class.cast(args[2]).startsWith(pkgFilter)) {
		ariesFilter = Boolean.TRUE;
		break;
	    }
	}
	return methodFilter && ariesFilter;
    }

}
