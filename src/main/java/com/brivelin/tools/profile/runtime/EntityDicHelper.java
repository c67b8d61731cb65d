/*
 * Static helpers that build and split method keys of the form dotted-class:method, and that record
 * methods and the data passed between methods in the shared method dictionary of EntityDictionary.
 * addMethod2Dic registers a Method under its key. addMethod2MethodData later looks up both ends by
 * key and passes the data size to the sending Method, which records it against the other end. Data
 * is recorded only when Controller._profile is true.
 */
package com.brivelin.tools.profile.runtime;

import com.brivelin.tools.profile.Controller;

public class EntityDicHelper
{

    public final static String getMethodKey(String className, String methodName)
    {
        return className.replace('/', '.') + ":" + methodName;
    }

    /**
     * loaderID and bundleName are not part of the key, so the same class and method from different
     * loaders share one key.
     */
    public final static String getMethodKey(String loaderID, String bundleName, String className, String methodName)
    {
        return className.replace('/', '.') + ":" + methodName;
    }

    /**
     * Splits at the last colon, so "a.B:run" gives method "run" and class "a.B"; for a key with no
     * colon the whole key is the method name, and getClassNameFromKey throws
     * StringIndexOutOfBoundsException.
     */
    public final static String getMethodNameFromKey(String key)
    {
        return key.substring(key.lastIndexOf(":") + 1);
    }

    public final static String getClassNameFromKey(String key)
    {
        return key.substring(0, key.lastIndexOf(":"));
    }

    /**
     * Adds a method -> [methodCalled]
     *
     * @param callerClass
     * @param callerName
     * @param calleeClass
     * @param calleeName
     * @param dataSize
     * @param isToCallee
     */
    public final static void addMethod2MethodData(String callerClass, String callerName, String calleeClass, String calleeName,
            long dataSize, boolean isToCallee)
    {
        if(!Controller._profile)
            return;
        
        if(Controller._debug)
            System.err.println("INTERCALL :: [" + callerClass + ":" + callerName + "] (called)=> [" + calleeClass + ":" + calleeName
                + "] ("+dataSize+")");
        
        String callerKey = getMethodKey(callerClass, callerName);
        String calleeKey = getMethodKey(calleeClass, calleeName);        
        String callerBnd = (EntityDictionary.getMethodDic().get(callerKey) != null)
            && (EntityDictionary.getMethodDic().get(callerKey).getBundleName() != null) ? EntityDictionary.getMethodDic().get(callerKey)
            .getBundleName() : "-";
        String calleeBnd = (EntityDictionary.getMethodDic().get(calleeKey) != null)
            && (EntityDictionary.getMethodDic().get(calleeKey).getBundleName() != null) ? EntityDictionary.getMethodDic().get(calleeKey)
            .getBundleName() : "-";
        
        try
        {
            
            // When isToCallee is true, the data is recorded as leaving the caller for the callee;
            // when false, as leaving the callee for the caller. If the sending method is not in
            // the dictionary, a NullPointerException is thrown; it is caught and reported only in
            // debug mode.
            if(isToCallee)
                EntityDictionary.getMethodDic().get(callerKey).dataToMethod(calleeKey, dataSize);
            else
                EntityDictionary.getMethodDic().get(calleeKey).dataToMethod(callerKey, dataSize);
        }
        catch (NullPointerException e)
        {
            if(Controller._debug)   
                System.err.println("Exception thrown when method to method called: "+getMethodKey(callerClass, callerName) + ":::" + getMethodKey(calleeClass, calleeName));
        }
    }

    /**
     * Adds a method
     *
     * @param loaderID
     * @param bundleName
     * @param className
     * @param superName
     * @param interfaces
     * @param methodName
     */
    public final static void addMethod2Dic(String loaderID, String bundleName, String className, String superName, String interfaces,
            String methodName)
    {
        String tmpClassName = className.replaceAll("/", ".");
        // Only the first registration under a key is kept; later calls with the same class and
        // method but another loader or bundle are ignored.
        if(EntityDictionary.getMethodDic().get(getMethodKey(tmpClassName, methodName)) == null)
        {
            // The key uses the dotted class name, while the Method keeps className as passed,
            // which may be slash-separated.
            EntityDictionary.getMethodDic().put(getMethodKey(tmpClassName, methodName),
                    new Method(loaderID, bundleName, className, superName, interfaces, methodName));
            if(Controller._debug)
                System.err.println("Method " + bundleName + ":" + tmpClassName + ":" + methodName + " added");
        }
    }
}
