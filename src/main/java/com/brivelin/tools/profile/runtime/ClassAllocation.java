package com.brivelin.tools.profile.runtime;

/**
 * Represents the common part for allocation profiling.
 */

public final class ClassAllocation
{
    private String _className;
    private int _count = 0;

    /**
     * Accepts slash or dotted names and always stores dots; getInternalClassName turns "a.b.C"
     * back into "a/b/C".
     */
    ClassAllocation(String className)
    {
        _className = className.replace('/', '.');
    }

    /**
     * Returns the name of this.
     *
     * @return the name of this
     */

    public String getClassName()
    {
        return _className;
    }

    /**
     * Returns the name of this class in internal form.
     *
     * @return the name the of this class in internal form
     */

    public String getInternalClassName()
    {
        return _className.replace('.', '/');
    }

    public void incAllocCount()
    {
        _count++;
    }

    public int getAllocCount()
    {
        return _count;
    }
}
