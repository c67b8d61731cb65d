/*
 * Maps thread ids to the root frames recorded on them; getThreads gives the live key set,
 * getInteractions an empty list for an unknown thread.
 */
package com.brivelin.tools.profile.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread id to the interactions (root frames) recorded on that thread, in the order they began.
 */
public class ThreadDictionary
{
    ConcurrentMap<Long, List<Frame>> _interactions = new ConcurrentHashMap<Long, List<Frame>>();

    Set<Long> getThreads()
    {
        return _interactions.keySet();
    }

    List<Frame> getInteractions(Long threadId)
    {
        List<Frame> interactions = _interactions.get(threadId);
        return interactions == null ? Collections.<Frame>emptyList() : interactions;
    }

    void addInteraction(Long threadId, Frame frame)
    {
        // computeIfAbsent creates a thread's list atomically; the add is on a plain ArrayList, and
        // Profile.start calls this while holding Profile's lock.
        _interactions.computeIfAbsent(threadId, id -> new ArrayList<Frame>()).add(frame);
    }
}
