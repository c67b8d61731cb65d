/*
 * Accepts exactly two names that pass the shared package check and are not equal; filtering
 * switches on once the loader-class dictionary has more than one entry.
 */
package com.brivelin.tools.profile.instrument.bwfilter;

import com.brivelin.tools.profile.runtime.EntityDictionary;

public class ClassBWFilter extends ClassBandwidthFilterer{

    @Override
    public boolean accept(Object...args) {
	if(args.length == 2 && super.allow(args)) {
	    return ! String.class.cast(args[0]).equals(String.class.cast(args[1]));
	}
	return false;
    }

    @Override
    public boolean canFilter() {
	if(EntityDictionary.getLoaderClassDic().size() > 1)
	    return true;
	return false;
    }
}
