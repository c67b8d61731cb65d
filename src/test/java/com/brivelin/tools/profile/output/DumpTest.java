/*
 * Records a small profile by hand through Dictionaries.recordSample and checks every output made
 * from it. These are the bundle, class and execution graphs, the text and XML reports, bundle info
 * parsing and its errors, PNG rendering, and which files each output type writes. Dumps go to the
 * working directory, so setUp resets the static dictionaries and the Controller switches, deletes
 * every file a dump can leave, then records the sample again. Tests that set _outputType go
 * through ProfileDump.dump; the others ask ProfileDumpFactory for a single writer.
 */
package com.brivelin.tools.profile.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.output.ProfileDumpFactory.DumpType;
import com.brivelin.tools.profile.runtime.Dictionaries;
import com.brivelin.tools.profile.runtime.Profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The dumps of a profile recorded by hand. Files are written to the working directory, target/.
 */
public class DumpTest
{
    /**
     * This covers every file a dump here can write; deleting them all means a file's existence
     * proves the current dump wrote it.
     */
    private static final String[] FILES = { "graph_bundle.txt", "graph_class.txt", "graph_execbundle.txt", "profile.txt",
            "profile.xml", "MTrace_graph_bundle.txt", "graph_bundle.png", "bundleinfo.xml" };
    private long _thread = Thread.currentThread().getId();

    @Before
    public void setUp()
    {
        // reset also sets _profile to true; without that, Profile.start, end and alloc record
        // nothing.
        Dictionaries.reset();
        for (String name : FILES)
            new File(name).delete();
        Dictionaries.recordSample();
    }

    private static String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(name).toPath()), "UTF-8");
    }

    private static void writeBundleInfo(String xml) throws IOException
    {
        Files.write(new File("bundleinfo.xml").toPath(), xml.getBytes("UTF-8"));
    }

    @Test
    public void bundleGraphSumsEdgesBetweenLoaders() throws IOException
    {
        Controller._outputType = Controller.OutputType.Dot;
        ProfileDump.dump();
        String dot = read("graph_bundle.txt");
        assertTrue(dot.contains("\t\tcore;\n") && dot.contains("\t\tplugin;\n"));
        // Each label is the sum of the per-call averages, then the sum of the counts, in that
        // direction. For core -> plugin, main sends 100 to handle twice, giving 100 and 2. For
        // plugin -> core, helper's average of 40 plus the average of 20 returned to main gives 60,
        // and counts of 2 and 2 give 4.
        assertTrue(dot.contains("core -> plugin [ label = \"100__2\" ];"));
        assertTrue(dot.contains("plugin -> core [ label = \"60__4\" ];"));
    }

    @Test
    public void classGraphWritesStyledNodesBeforeEdges() throws IOException
    {
        ProfileDumpFactory.getProfileDumpObj(DumpType.DOT_CLASS_DUMP).dump();
        String dot = read("graph_class.txt");
        int edge = dot.indexOf("->");
        assertTrue(dot.indexOf("node [weight=1") < edge);
        assertTrue(dot.indexOf("\t\tsample_A;") < edge && dot.indexOf("\t\tsample_B;") < edge);
        assertTrue(dot.contains("sample_A -> sample_B [ label = \"100__2\" ];"));
        assertTrue(dot.contains("sample_B -> sample_A [ label = \"60__4\" ];"));
    }

    @Test
    public void execGraphFollowsBundleChangesInTheCallTree() throws IOException
    {
        // A second interaction whose call stays in the root's bundle: helper counts once on core.
        Profile.start("sample.A", "main");
        Profile.start("sample.A", "helper");
        Profile.end("sample.A", "helper");
        Profile.end("sample.A", "main");
        ProfileDumpFactory.getProfileDumpObj(DumpType.DOT_EXEC_GRAPH_DUMP_BUNDLE).dump();
        String dot = read("graph_execbundle.txt");
        String core = "core_" + _thread + "_1", plugin = "plugin_" + _thread + "_1";
        assertTrue(dot.contains("start_0_0 -> " + core + " [ label = \"0__0\" ];"));
        // main sent 200 to handle and got 40 back, in two calls; handle sent 80 to helper.
        assertTrue(dot.contains(core + " -> " + plugin + " [ label = \"240__2\" ];"));
        assertTrue(dot.contains(plugin + " -> " + core + " [ label = \"80__2\" ];"));
        assertTrue(dot.contains(core + " -> end"));
        assertTrue(dot.matches("(?s).*\t\t" + core + " \\[ label = \" core__[0-9.E]+_1\" \\];.*"));
    }

    @Test
    public void textReportListsTreeMethodsAndAllocations() throws IOException
    {
        Controller._outputType = Controller.OutputType.Text;
        ProfileDump.dump();
        String text = read("profile.txt");
        assertTrue(text.contains("Thread: " + _thread));
        // The root line shows count 1 and 100.0. handle and helper, each entered twice, show count
        // 2 and sit one and two levels deeper.
        assertTrue(text.matches("(?s).* 1 .* 100\\.0  \\+--sample\\.A:main\n.* 2 .*  \\| \\+--sample\\.B:handle\n"
                + ".* 2 .*  \\| \\| \\+--sample\\.A:helper\n.*"));
        // main must also appear after the heading of the method list, not only in the tree above
        // it.
        assertTrue(text.indexOf("Methods by net time:") < text.indexOf("  sample.A:main", text.indexOf("Methods")));
        // Allocations are counted per class, with slashes turned into dots. helper allocates a
        // String on each of its two calls, and main allocates one sample.B.
        assertTrue(text.contains("         2  java.lang.String\n         1  sample.B\n"));
    }

    @Test
    public void xmlReportHoldsBundlesMethodDataAndFrames() throws IOException
    {
        Controller._outputType = Controller.OutputType.XML;
        ProfileDump.dump();
        String xml = read("profile.xml");
        assertTrue(xml.contains("<bundle id=\"plugin\" name=\"plugin\">"));
        // main sent 100 on each of two calls, giving total 200 and average 100. The returned 20s,
        // recorded with false, are not in this total.
        assertTrue(xml.contains("<method name=\"sample.A:main\" bundle=\"core\"><out method=\"sample.B:handle\" total=\"200\" average=\"100\" count=\"2\"/>"));
        assertTrue(xml.contains("<thread id=\"" + _thread + "\"><interaction id=\"1\"><frame class=\"sample.A\" method=\"main\" bundle=\"core\" count=\"1\""));
        assertTrue(xml.matches("(?s).*<frame class=\"sample.B\" method=\"handle\" bundle=\"plugin\" count=\"2\" time=\"\\d+\" net=\"\\d+\">"
                + "<frame class=\"sample.A\" method=\"helper\" bundle=\"core\" count=\"2\".*"));
    }

    @Test
    public void bundleInfoAddsServicesAndSkipsListedEntries() throws IOException
    {
        // core and old are listed as skips. The old service disappears from plugin, and core's own
        // service is never written, though core still appears.
        writeBundleInfo("<bundles><skip name=\"core\"/><skip name=\"old\"/><bundle name=\"plugin\">"
                + "<service name=\"trade\" id=\"7\" avgdatain=\"10\" avgdataout=\"20\" totaldata=\"300\"/>"
                + "<service name=\"old\" id=\"8\"/><service name=\"quote\" id=\"9\"/></bundle>"
                + "<bundle name=\"core\"><service name=\"never\" id=\"1\"/></bundle></bundles>");
        ProfileDump.parseBundleInfo("bundleinfo.xml");
        ProfileDump.dump();
        String xml = read("profile.xml");
        // A service keeps its optional data attributes in the given order; a service without them
        // is written with name and id only.
        assertTrue(xml.contains("<bundle id=\"plugin\" name=\"plugin\"><service name=\"trade\" id=\"7\" avgdatain=\"10\" avgdataout=\"20\""
                + " totaldata=\"300\"/><service name=\"quote\" id=\"9\"/></bundle>"));
        assertTrue(xml.contains("<bundle id=\"core\" name=\"core\"></bundle>"));
    }

    @Test
    public void bundleInfoErrorsReachTheCallerWithTheHandlersMessage() throws IOException
    {
        // Each case pairs a bad file with the message the caller must receive: a service outside
        // any bundle, a bundle with no loader of that name, and a bundle nested in another.
        String[][] cases = { { "<bundles><service name=\"s\" id=\"1\"/></bundles>", "Improper Service Start" },
                { "<bundles><bundle name=\"nowhere\"/></bundles>", "Bundle Not Found For Name: nowhere" },
                { "<bundles><bundle name=\"core\"><bundle name=\"plugin\"/></bundle></bundles>", "The State is already in another bundle" } };
        for (String[] c : cases)
        {
            writeBundleInfo(c[0]);
            try
            {
                ProfileXMLDump.parseBundleInfo("bundleinfo.xml");
                // Reaching fail means the bad file was accepted. fail throws an AssertionError,
                // which the IOException catch does not take.
                fail(c[0]);
            }
            catch (IOException e)
            {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void bundleHandlerRefusesEventsOutOfOrder()
    {
        String[] expected = { "Bundle is not started yet", "Service is not started yet", "Bundle Element Not Started",
                "Service Element Not Started", "Improper File Format. Bundle not started." };
        JipBundleHandler handler = new JipBundleHandler();
        // An entry stays null when a call does not throw, so assertArrayEquals then shows which
        // step got through.
        String[] got = new String[expected.length];
        try { handler.endBundle(); } catch (Exception e) { got[0] = e.getMessage(); }
        try { handler.endService(); } catch (Exception e) { got[1] = e.getMessage(); }
        try { handler.getBundle("core"); } catch (Exception e) { got[2] = e.getMessage(); }
        // This is a fresh handler. startBundle and getBundle must succeed here so that the next
        // two calls fail with their own messages.
        handler = new JipBundleHandler();
        try
        {
            handler.startBundle();
            handler.getBundle("core");
        }
        catch (Exception e)
        {
            fail(e.getMessage());
        }
        try { handler.getService("s"); } catch (Exception e) { got[3] = e.getMessage(); }
        try { handler.verifyService("1"); } catch (Exception e) { got[4] = e.getMessage(); }
        assertArrayEquals(expected, got);
    }

    @Test
    public void dumpGraphRendersThePng() throws IOException
    {
        ProfileBundleDotDump dump = new ProfileBundleDotDump();
        dump.dump();
        dump.dumpGraph("graph_bundle.txt", "graph_bundle.png");
        byte[] png = Files.readAllBytes(new File("graph_bundle.png").toPath());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
        try
        {
            // dumpGraph must throw when dot fails on a missing input, and the message must carry
            // the exit status and the input name.
            dump.dumpGraph("missing.txt", "graph_bundle.png");
            fail("dot failed but dumpGraph returned");
        }
        catch (IOException e)
        {
            assertEquals("dot exited with 2 for missing.txt", e.getMessage());
        }
    }

    @Test
    public void dumpWritesTheFilesOfTheOutputType() throws IOException
    {
        // In the order of Controller.OutputType: Text, XML, Dot (here with debug on), Both.
        String[][] expected = { { "profile.txt" }, { "profile.xml" }, { "graph_bundle.txt", "MTrace_graph_bundle.txt" },
                { "graph_bundle.txt", "profile.xml" } };
        for (Controller.OutputType type : Controller.OutputType.values())
        {
            for (String name : FILES)
                new File(name).delete();
            Controller._outputType = type;
            // Only the Dot run has debug on, which is why MTrace_graph_bundle.txt is expected for
            // Dot alone.
            Controller._debug = type == Controller.OutputType.Dot;
            ProfileDump.dump();
            // Filtering keeps FILES order, and rows are indexed by ordinal, so each row lists its
            // names in FILES order and the rows follow the enum's order.
            String[] written = Arrays.stream(FILES).filter(name -> new File(name).exists()).toArray(String[]::new);
            String[] wanted = expected[type.ordinal()];
            assertArrayEquals(type.name(), wanted, written);
        }
    }
}
