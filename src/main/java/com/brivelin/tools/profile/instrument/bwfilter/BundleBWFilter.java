/*
 * Accepts a four-argument record only when the names at positions 0 and 2, with slashes turned
 * into dots, map to different loader entries; filtering switches on once more than one bundle is
 * known.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

import com.brivelin.tools.profile.runtime.EntityDictionary;

public class BundleBWFilter extends ClassBandwidthFilterer {

    @Override
    public boolean canFilter() {
	if(EntityDictionary.getBundleDic().size() > 1)
	    return true;
	return false;
    }
    
    @Override
    public boolean accept(Object...args) {
	if(args.length == 4 && super.allow(args)) {
	    String loader1 = EntityDictionary.getLoaderClassDic().get(String.class.cast(args[0]).replaceAll("/", "."));
	    String loader2 = EntityDictionary.getLoaderClassDic().get(String.class.cast(args[2]).replaceAll("/", "."));
	    // Names missing from the dictionary are rejected, not counted as different.
	    if(loader1 == null || loader2 == null)
		return false;
	    return ! loader1.equals(loader2);
	}
	return false;
    }

}
