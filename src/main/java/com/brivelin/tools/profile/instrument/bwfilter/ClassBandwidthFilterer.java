/*
 * Supplies the substring-based package check that each concrete filter here runs before its own
 * accept test.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

import java.util.Arrays;
import java.util.List;

public abstract class ClassBandwidthFilterer implements BandwidthFilter {
    List<String> includeList = Arrays.asList("java/sql", "javax/sql");
    List<String> excludeList = Arrays.asList("com/brivelin/tools/profile", "net/sourceforge/jiprof",
                             "com/brivelin/tools/util/profile", 
                             "com/mysql/jdbc/ConnectionPropertiesImpl", "java/",
                             "org/osgi/framework/");
    
    @Override
    public boolean allow(Object... objects) {
	// Arguments are scanned in order and a null rejects the whole call. Include beats exclude and
	// ends the scan: "java/sql/Connection" contains both "java/sql" and "java/" yet returns true,
	// and later arguments go unchecked.
	for (Object object : objects) {
	    if (object == null)
		return false;
	    String className = String.class.cast(object);
	    for (String includePackage : includeList) {
		if (className.contains(includePackage)) {
		    return true;
		}
	    }

	    for (String excludePackage : excludeList) {
		if (className.contains(excludePackage)) {
		    return false;
		}
	    }
	}
	return true;
    }
    
}
