/*
 * Graph node that sums per-source edge weights and edge counts, and keeps a set of child nodes
 * that callers fill through the public field. The setters add into maps keyed by an edge source
 * string, and the getters report zero for a source never seen. Because equality uses only the
 * bundle name, getChild returns the stored child whose bundle name matches the probe, whatever ids
 * that stored child carries.
 */
package com.brivelin.tools.profile.output.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nodes are equal and hash by bundle name alone, so thread id and interaction id never tell two
 * nodes apart in a set or map.
 */
public class NodeObj
{

    public String _bundleName;
    public Long _threadId;
    /**
     * Transient, so Java serialization skips it; nothing in this class adds to it.
     */
    public transient Set<NodeObj> _childNodeSet = new HashSet<NodeObj>();
    public Long _interactionId;
    public Map<String, Double> _edge2ParentWeight;
    public Double _vertexWeight;
    public Long _vertexCount;
    public Map<String, Long> _edgeCount;

    public NodeObj(String name, Long threadId, Long interactionId)
    {
        _bundleName = name;
        _threadId = threadId;
        _interactionId = interactionId;
        _edge2ParentWeight = new HashMap<String, Double>();
        _vertexWeight = 0.0D;
        _vertexCount = 0L;
        _edgeCount = new HashMap<String, Long>();
    }

    /**
     * Adds to the stored weight for edgeSource rather than replacing it, e.g. 1.5 then 2.0 leaves
     * 3.5; a null weight throws NullPointerException when unboxed.
     */
    public void setEdgeWeight(String edgeSource, Double weight)
    {
        Double w = _edge2ParentWeight.get(edgeSource);
        if (w == null)
        {
            w = new Double(weight.doubleValue());
        }
        else
        {
            w = new Double(w.doubleValue() + weight.doubleValue());
        }
        _edge2ParentWeight.put(edgeSource, w);
    }

    /**
     * Same summing as setEdgeWeight, applied to counts: 3 then 4 leaves 7.
     */
    public void setEdgeCount(String edgeSource, Long count)
    {
        Long c = _edgeCount.get(edgeSource);
        if (c == null)
        {
            c = new Long(count.longValue());
        }
        else
        {
            c = new Long(c.longValue() + count.longValue());
        }
        _edgeCount.put(edgeSource, c);
    }

    public Long getEdgeCount(String edgeSource)
    {
        Long c = _edgeCount.get(edgeSource);
        if (c == null)
        {
            return 0L;
        }
        else
        {
            return c;
        }
    }

    public Double getEdgeWeight(String edgeSource)
    {
        Double w = _edge2ParentWeight.get(edgeSource);
        if (w == null)
        {
            return 0.0D;
        }
        else
        {
            return w;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof NodeObj)) return false;
        if (_bundleName.equals(((NodeObj) obj)._bundleName)) return true;
        else return false;
    }

    @Override
    public int hashCode()
    {
        return _bundleName.hashCode();
    }

    @Override
    public String toString()
    {
        return _bundleName + "_" + Long.toString(_threadId) + "_" + Long.toString(_interactionId);
    }
    
    /**
     * Scans the set instead of calling contains, so it returns the stored instance with its own
     * ids and weights; returns null when no child has the probe's bundle name.
     */
    public NodeObj getChild(NodeObj node)
    {
        Iterator<NodeObj> itr = _childNodeSet.iterator();
        while(itr.hasNext())
        {
            NodeObj next = itr.next();
            if(next.equals(node))
                return next;
        }
        
        return null;
    }
    
    /**
     * Returns a fresh ArrayList, so changing the list leaves the child set as it was.
     */
    public List<NodeObj> getChildList()
    {
        return new ArrayList<NodeObj>(_childNodeSet);
    }
}
