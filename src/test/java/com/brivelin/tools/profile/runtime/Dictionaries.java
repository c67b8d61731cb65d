package com.brivelin.tools.profile.runtime;

import com.brivelin.tools.profile.Controller;

/**
 * Resets the static dictionaries and records a profile by hand, the way instrumented code does.
 */
public class Dictionaries
{
    public static void reset()
    {
        EntityDictionary.getBundleDic().clear();
        EntityDictionary.getLoaderClassDic().clear();
        EntityDictionary.getMethodDic().clear();
        EntityDictionary.getAllocList().clear();
        EntityDictionary.getThreadDic()._interactions.clear();
        Controller._profile = true;
        Controller._debug = false;
        Controller._outputType = Controller.OutputType.Both;
    }

    /** Registers a class of a loader and its methods as the transformer does. */
    public static void addClass(String loaderID, String className, String... methodNames)
    {
        EntityDictionary.getLoaderClassDic().put(className.replace('/', '.'), loaderID);
        EntityDictionary.getBundleDic().putIfAbsent(loaderID, new BundleInternals(loaderID));
        for (String methodName : methodNames)
            EntityDicHelper.addMethod2Dic(loaderID, loaderID, className, "java/lang/Object", "", methodName);
    }

    /**
     * Bundle core holds sample/A (main, helper), bundle plugin sample/B (handle). main calls
     * handle twice, sending 100 and getting 20 back; each handle calls helper, sending 40.
     */
    public static void recordSample()
    {
        addClass("core", "sample/A", "main", "helper");
        addClass("plugin", "sample/B", "handle");
        Profile.start("sample.A", "main");
        Profile.alloc("sample/B");
        for (int i = 0; i < 2; i++)
        {
            EntityDicHelper.addMethod2MethodData("sample/A", "main", "sample/B", "handle", 100, true);
            Profile.start("sample.B", "handle");
            EntityDicHelper.addMethod2MethodData("sample/B", "handle", "sample/A", "helper", 40, true);
            Profile.start("sample.A", "helper");
            Profile.alloc("java/lang/String");
            Profile.end("sample.A", "helper");
            Profile.end("sample.B", "handle");
            EntityDicHelper.addMethod2MethodData("sample/A", "main", "sample/B", "handle", 20, false);
        }
        Profile.end("sample.A", "main");
    }
}
