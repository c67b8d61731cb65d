package com.brivelin.tools.profile.runtime;

import com.brivelin.tools.profile.Controller;

import java.util.Collection;

/**
 * Called by instrumented code on method entry and exit and at each allocation. Recording and the
 * dumps share this class's lock.
 */
public final class Profile
{
    private static ThreadLocal<Frame> _current = new ThreadLocal<Frame>();

    /**
     * Opens the child frame of the current one, or a new interaction for an outermost call.
     */
    public static synchronized void start(String className, String methodName)
    {
        if(!Controller._profile)
            return;
        Frame parent = _current.get();
        Frame frame;
        if(parent == null)
        {
            frame = new Frame(null, className, methodName);
            EntityDictionary.getThreadDic().addInteraction(Thread.currentThread().getId(), frame);
        }
        else
        {
            frame = parent.getChild(className, methodName);
        }
        _current.set(frame);
        frame.start();
    }

    public static synchronized void end(String className, String methodName)
    {
        if(!Controller._profile)
            return;
        Frame frame = _current.get();
        if(frame == null)
            return;
        frame.end();
        _current.set(frame.getParent());
    }

    public static synchronized void alloc(String className)
    {
        if(!Controller._profile)
            return;
        ClassAllocation allocation = EntityDictionary.getAllocList().computeIfAbsent(className.replace('/', '.'),
                name -> new ClassAllocation(name));
        allocation.incAllocCount();
    }

    public static Iterable<Long> threads()
    {
        return EntityDictionary.getThreadDic().getThreads();
    }

    public static Iterable<Frame> interactions(long threadId)
    {
        return EntityDictionary.getThreadDic().getInteractions(threadId);
    }

    public static Collection<ClassAllocation> allocations()
    {
        return EntityDictionary.getAllocList().values();
    }
}
