package com.brivelin.tools.profile.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brivelin.tools.profile.Controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProfileTest
{
    private long _thread = Thread.currentThread().getId();

    @Before
    public void setUp()
    {
        Dictionaries.reset();
    }

    private static List<Frame> children(Frame frame)
    {
        List<Frame> children = new ArrayList<Frame>();
        for (Frame child : frame.childIterator())
            children.add(child);
        return children;
    }

    @Test
    public void callTreeReusesChildFramesAndOpensAnInteractionPerOutermostCall()
    {
        Dictionaries.recordSample();
        Profile.start("sample.A", "helper");
        Profile.end("sample.A", "helper");

        List<Frame> interactions = new ArrayList<Frame>();
        for (Frame f : Profile.interactions(_thread))
            interactions.add(f);
        assertEquals(2, interactions.size());
        Frame main = interactions.get(0);
        assertEquals("core", main.getBundleName());
        assertEquals(1, main._metrics.getCount());
        Frame handle = children(main).get(0);
        assertEquals(1, children(main).size());
        assertEquals("plugin", handle.getBundleName());
        assertEquals(2, handle._metrics.getCount());
        Frame helper = children(handle).get(0);
        assertEquals(2, helper._metrics.getCount());
        assertEquals(handle._metrics.getTotalTime() - helper._metrics.getTotalTime(), handle.netTime());
        assertEquals(helper._metrics.getTotalTime(), helper.netTime());
        assertEquals("helper", interactions.get(1).getMethodName());
    }

    @Test
    public void allocationsAreCountedPerClass()
    {
        Dictionaries.recordSample();
        assertEquals(2, EntityDictionary.getAllocList().get("java.lang.String").getAllocCount());
        assertEquals(1, EntityDictionary.getAllocList().get("sample.B").getAllocCount());
    }

    @Test
    public void dataTotalsAveragesAndCountsOnBothEnds() throws InterruptedException
    {
        Dictionaries.recordSample();
        Method main = EntityDictionary.getMethodDic().get("sample.A:main");
        Method handle = EntityDictionary.getMethodDic().get("sample.B:handle");
        Method helper = EntityDictionary.getMethodDic().get("sample.A:helper");
        assertEquals(200, main.getTotalOutDataForMethod("sample.B:handle"));
        assertEquals(100, main.getAvgOutDataForMethod("sample.B:handle"));
        assertEquals(2, main.getOutCountForMethod("sample.B:handle"));
        assertEquals(40, main.getTotalInDataForMethod("sample.B:handle"));
        assertEquals(200, handle.getTotalInData());
        assertEquals(120, handle.getTotalOutData());
        assertEquals(4, handle.getTotalOutCount());
        // The in-map lists the callers that sent data, the out-map the receivers.
        assertEquals(Collections.singleton("sample.A:main"), handle.getInMap().keySet());
        assertEquals(Collections.singleton("sample.B:handle"), helper.getInMap().keySet());
        assertEquals(2, handle.getOutMap().size());

        // Two threads sending to the same method lose no transfer.
        Runnable send = () -> {
            for (int i = 0; i < 100000; i++)
                EntityDicHelper.addMethod2MethodData("sample/A", "helper", "sample/B", "handle", 1, true);
        };
        Thread other = new Thread(send);
        other.start();
        send.run();
        other.join();
        assertEquals(200000, helper.getOutCountForMethod("sample.B:handle"));
        assertEquals(200000, handle.getTotalInDataForMethod("sample.A:helper"));
    }

    @Test
    public void nothingIsRecordedWhileProfilingIsOffAndUnknownMethodsAreDropped()
    {
        Dictionaries.addClass("core", "sample/A", "main");
        Controller._profile = false;
        Profile.start("sample.A", "main");
        Profile.alloc("sample/A");
        EntityDicHelper.addMethod2MethodData("sample/A", "main", "sample/A", "main", 10, true);
        Profile.end("sample.A", "main");
        assertFalse(Profile.threads().iterator().hasNext());
        assertFalse(Profile.allocations().iterator().hasNext());
        assertEquals(0, EntityDictionary.getMethodDic().get("sample.A:main").getTotalOutData());

        Controller._profile = true;
        EntityDicHelper.addMethod2MethodData("sample/X", "run", "sample/A", "main", 10, true);
        assertNull(EntityDictionary.getMethodDic().get("sample.X:run"));
        assertEquals(0, EntityDictionary.getMethodDic().get("sample.A:main").getTotalInData());
    }
}
