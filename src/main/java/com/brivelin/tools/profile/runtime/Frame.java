package com.brivelin.tools.profile.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node of a thread's call tree: a method called from its parent frame, with the calls and
 * time spent in it.
 */
public class Frame
{
    private Frame _parent;
    private String _className;
    private String _methodName;
    private Map<String, Frame> _children = new LinkedHashMap<String, Frame>();
    private long _startTime;
    public Metrics _metrics = new Metrics();

    Frame(Frame parent, String className, String methodName)
    {
        _parent = parent;
        _className = className;
        _methodName = methodName;
    }

    public String getClassName()
    {
        return _className;
    }

    public String getMethodName()
    {
        return _methodName;
    }

    /**
     * The bundle of this frame's method in the method dictionary, "-" when it is unknown there.
     */
    public String getBundleName()
    {
        Method method = EntityDictionary.getMethodDic().get(EntityDicHelper.getMethodKey(_className, _methodName));
        if(method == null || method.getBundleName() == null)
            return "-";
        return method.getBundleName();
    }

    public Iterable<Frame> childIterator()
    {
        return _children.values();
    }

    /**
     * Total time less the children's total time.
     */
    public long netTime()
    {
        long net = _metrics.getTotalTime();
        for (Frame child : _children.values())
        {
            net -= child._metrics.getTotalTime();
        }
        return net;
    }

    Frame getParent()
    {
        return _parent;
    }

    /**
     * Returns the child frame for the class and method, created on the first call.
     */
    Frame getChild(String className, String methodName)
    {
        String key = EntityDicHelper.getMethodKey(className, methodName);
        Frame child = _children.get(key);
        if(child == null)
        {
            child = new Frame(this, className, methodName);
            _children.put(key, child);
        }
        return child;
    }

    void start()
    {
        _startTime = System.nanoTime();
    }

    void end()
    {
        _metrics.inc(System.nanoTime() - _startTime);
    }
}
