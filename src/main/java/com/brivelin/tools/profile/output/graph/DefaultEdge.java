/*
 * Holds the two end nodes of a graph edge in public fields u and v.
 */
package com.brivelin.tools.profile.output.graph;

public class DefaultEdge
{

    public NodeObj u;
    public NodeObj v;

    public DefaultEdge()
    {
    }

    public DefaultEdge(NodeObj u, NodeObj v)
    {
        this.u = u;
        this.v = v;
    }
}
