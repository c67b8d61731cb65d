package com.brivelin.tools.profile.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the common part for profiling and allocation profiling.
 * Contains class and method name.
 */

public final class Method
{

    String _methodName;
    String _className;
    String _superClass;
    String _bundleName;
    String _loaderID;
    String _interfaces;
    /**
     * In maps are keyed by the sending method's key, out maps by the receiving method's key; Data
     * holds summed sizes, Count the number of transfers.
     */
    Map<String, Long> _inData = null;
    Map<String, Long> _outData = null;
    Map<String, Long> _inCount = null;
    Map<String, Long> _outCount = null;
    Map<String, Method> _inMethod;
    Map<String, Method> _outMethod;
    /** Specifies if repeated calls should increase the call counts. */
    public static ThreadLocal<Boolean> countRepeatedCalls = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return Boolean.TRUE;
        }
    };

    /**
     * Creates a Method from its loader, bundle, class, super class,
     * interfaces and method name.
     */
    Method(String loaderID, String bundleName, String className, String superClass, String interfaces, String methodName)
    {
        _loaderID = loaderID;
        _bundleName = bundleName;
        _className = className;
        _superClass = superClass;
        _interfaces = interfaces;
        _methodName = methodName;
        _inMethod = new HashMap<String, Method>();
        _outMethod = new HashMap<String, Method>();
        _inData = new HashMap<String, Long>();
        _outData = new HashMap<String, Long>();
        _inCount = new HashMap<String, Long>();
        _outCount = new HashMap<String, Long>();
    }

    /** Copy constructor. */
    Method(Method method)
    {
        this._loaderID = method._loaderID;
        this._bundleName = method._bundleName;
        this._className = method._className;
        this._superClass = method._superClass;
        this._interfaces = method._interfaces;
        this._methodName = method._methodName;
        this._inMethod = new HashMap<String, Method>();
        this._outMethod = new HashMap<String, Method>();
        this._inData = new HashMap<String, Long>();
        this._outData = new HashMap<String, Long>();
        this._inCount = new HashMap<String, Long>();
        this._outCount = new HashMap<String, Long>();
    }

    /**
     * Returns the name of the class by full class name.
     *
     * @return the name of the class by full class name
     */

    public String getClassName()
    {
        return _className;
    }

    /**
     * Returns name of the method.
     *
     * @return name of the method
     */

    public String getMethodName()
    {
        return _methodName;
    }

    /**
     * Returns the name of the bundle, or the loader ID if no bundle name is set.
     *
     * @return the name of the bundle or the loader ID
     */

    public String getBundleName()
    {
        // Falls back to the loader ID, and that value is also used in output strings.
        if(_bundleName == null)
            return _loaderID;
        else
            return _bundleName;
    }

    /**
     * Returns the name of the super class.
     *
     * @return the name of the super class
     */

    public String getSuperClassName()
    {
        return _superClass;
    }

    /**
     * Returns the interfaces of the class.
     *
     * @return the interfaces of the class
     */

    public String getInterfaces()
    {
        return _interfaces;
    }

    public Map<String, Method> getInMap()
    {
        return _inMethod;
    }

    public Map<String, Method> getOutMap()
    {
        return _outMethod;
    }

    public String getLoaderID()
    {
        return _loaderID;
    }

    /**
     * Returns name like this:
     * SomeClass:methodName	(package.name:bundleName)
     *
     * @return name
     */

    String toInvertedString()
    {
        // Example: class "a/b/C", method "run", bundle "x" gives "C:run\t(a.b:x)"; a class without
        // a package leaves the package part empty.
        String className = getClassName().replace('/', '.');
        int index = className.lastIndexOf('.');
        String shortName = null;
        String packageName = "";
        if(index > -1)
        {
            shortName = className.substring(index + 1);
            packageName = className.substring(0, index);
        }
        else
        {
            shortName = className;
        }

        StringBuffer b = new StringBuffer();
        b.append(shortName);
        b.append(':');
        b.append(getMethodName());
        b.append("\t(");
        b.append(packageName);
        b.append(":");
        b.append(getBundleName());
        b.append(")");
        return b.toString();
    }

    /**
     * Example: 10 then 5 under one key gives data 15 and count 2, or count 1 if countRepeatedCalls is
     * FALSE for this thread.
     */
    synchronized void addInData(String key, long inData)
    {
        Long tmpData = _inData.get(key);
        if(tmpData == null)
            tmpData = new Long(0);

        tmpData += inData;
        _inData.put(key, tmpData);
        Long tmpCount = _inCount.get(key);
        if(tmpCount == null)
        {
            tmpCount = new Long(1);
        }
        else
        {
            if(countRepeatedCalls.get())
                tmpCount += 1L;
        }
        _inCount.put(key, tmpCount);
    }

    synchronized void addOutData(String key, long outData)
    {
        Long tmpData = _outData.get(key);
        if(tmpData == null)
            tmpData = new Long(0);

        tmpData += outData;
        _outData.put(key, tmpData);

        Long tmpCount = _outCount.get(key);
        if(tmpCount == null)
        {
            tmpCount = new Long(1);
        }
        else
        {
            if(countRepeatedCalls.get())
                tmpCount += 1L;
        }
        _outCount.put(key, tmpCount);
    }

    public long getTotalInData()
    {
        Long total = new Long(0L);

        // Sums over all partners; an empty map gives 0.
        for (String key : _inData.keySet())
        {
            total += _inData.get(key);
        }

        return total;
    }

    public long getTotalInDataForMethod(String methodKey)
    {
        return _inData.get(methodKey) == null ? 0L : _inData.get(methodKey);
    }

    public long getTotalOutData()
    {
        Long total = new Long(0L);

        for (String key : _outData.keySet())
        {
            total += _outData.get(key);
        }

        return total;
    }

    public long getTotalOutDataForMethod(String methodKey)
    {
        return _outData.get(methodKey) == null ? 0L : _outData.get(methodKey);
    }

    public long getAvgInDataForMethod(String methodKey)
    {
        // A missing count reads as 1, so this never divides by zero; missing data reads as 0.
        // Integer division truncates: 31 over 3 gives 10.
        return getTotalInDataForMethod(methodKey) / getInCountForMethod(methodKey);
    }

    public long getAvgOutDataForMethod(String methodKey)
    {
        return getTotalOutDataForMethod(methodKey) / getOutCountForMethod(methodKey);
    }

    public long getTotalOutCount()
    {
        Long sum = new Long(0L);
        for (String key : _outCount.keySet())
        {
            sum += _outCount.get(key);
        }

        return sum;
    }

    /**
     * Returns 1, not 0, for unknown keys so it can serve as a divisor.
     */
    public long getOutCountForMethod(String methodKey)
    {
        return _outCount.get(methodKey) == null ? 1L : _outCount.get(methodKey);
    }

    public long getTotalInCount()
    {
        Long sum = new Long(0L);
        for (String key : _inCount.keySet())
        {
            sum += _inCount.get(key);
        }

        return sum;
    }

    public long getInCountForMethod(String methodKey)
    {
        return _inCount.get(methodKey) == null ? 1L : _inCount.get(methodKey);
    }

    /**
     * Returns the Method for methodKey and caches it in map. It reuses the dictionary entry if
     * there is one; otherwise it builds one from the class's loader and bundle and registers it
     * globally. If the class has no loader entry or the loader has no bundle, this throws
     * NullPointerException.
     */
    private Method checkMethodIntoMap(Map<String, Method> map, String methodKey)
    {
        String lock = "lock";
        Method method = map.get(methodKey);
        
        synchronized (lock)
        {
            if(method == null)
            {
                if(EntityDictionary.getMethodDic().get(methodKey) != null)
                {
                    method = EntityDictionary.getMethodDic().get(methodKey);
                    map.put(methodKey, method);
                }
                else
                {
                    // look up the loader of the method's class in the loaderClassDic
                    String bundleLoader = EntityDictionary.getLoaderClassDic().get(EntityDicHelper.getClassNameFromKey(methodKey));
    
                    method = new Method(bundleLoader, EntityDictionary.getBundleDic().get(bundleLoader).getBundleSymbolicName(),
                            EntityDicHelper.getClassNameFromKey(methodKey), null, null, EntityDicHelper.getMethodNameFromKey(methodKey));
                    EntityDictionary.getMethodDic().put(methodKey, method);
                    map.put(methodKey, method);
                }
            }  
        }

        return method;
    }

    /**
     * Records dataSize flowing from this method to the method at methodKey, creating that method
     * if needed.
     */
    public void dataToMethod(String methodKey, long dataSize)
    {
        Method method = checkMethodIntoMap(_outMethod, methodKey);
        method.checkMethodIntoMap(method._inMethod, getThisMethodKey());

        // Recorded on both ends, here under the receiver's key and on the receiver under this key,
        // so the two sides' totals match.
        addOutData(methodKey, dataSize);
        method.addInData(getThisMethodKey(), dataSize);
    }

    /**
     * Returns the string representation of the method. <BR>
     * The returned string looks like this:"SomeClass:someMethod"
     */

    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append(getClassName().replace('/', '.'));
        b.append(':');
        b.append(getMethodName());
        return b.toString();
    }

    /**
     * Returns true when class names, method names, loader IDs and bundle
     * names are the same.
     *
     * @param other
     * @return true when class names, method names, loader IDs and bundle names are the same
     */

    @Override
    public boolean equals(Object other)
    {
        assert (other instanceof Method);
        Method m = (Method) other;
        return _className.equals(m._className) && _methodName.equals(m._methodName)
                && _loaderID.equals(m._loaderID) && _bundleName.equals(m._bundleName); 
    }

    @Override
    public int hashCode()
    {
        // Sums the hashes of the four fields that equals compares, keeping the two consistent.
        return _loaderID.hashCode() + _bundleName.hashCode() + _className.hashCode() + _methodName.hashCode();
    }

    private String getThisMethodKey()
    {
        // getMethodKey turns slashes into dots, so this matches dictionary keys even if _className
        // is in internal form.
        return EntityDicHelper.getMethodKey(_className, _methodName);
    }
}
