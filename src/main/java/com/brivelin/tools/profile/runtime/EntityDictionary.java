/*
 * Process-wide registries kept in static concurrent maps. The getters return the live maps, so
 * every caller reads and writes the same shared state.
 */
package com.brivelin.tools.profile.runtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EntityDictionary
{

    private static ConcurrentMap<String, BundleInternals> _bundleLoaderDic = new ConcurrentHashMap<String, BundleInternals>(50);
    /**
     * Maps a class name to a loader id; Method uses it to find the bundle when it creates an entry
     * for an unknown method key.
     */
    private static ConcurrentMap<String, String> _loaderClassDic = new ConcurrentHashMap<String, String>(1001);
    private static ThreadDictionary _threadDictionary = new ThreadDictionary();
    /**
     * Keyed by EntityDicHelper method keys (dotted class:method); EntityDicHelper and Method both
     * add entries here.
     */
    private static ConcurrentMap<String, Method> _methodDictionary = new ConcurrentHashMap<String, Method>(2003);
    private static ConcurrentMap<String, ClassAllocation> _allocList = new ConcurrentHashMap<String, ClassAllocation>();

    public static ConcurrentMap<String, BundleInternals> getBundleDic()
    {
        return _bundleLoaderDic;
    }

    public static ConcurrentMap<String, String> getLoaderClassDic()
    {
        return _loaderClassDic;
    }

    protected static ThreadDictionary getThreadDic()
    {
        return _threadDictionary;
    }

    public static ConcurrentMap<String, Method> getMethodDic()
    {
        return _methodDictionary;
    }

    protected static ConcurrentMap<String, ClassAllocation> getAllocList()
    {
        return _allocList;
    }
}
