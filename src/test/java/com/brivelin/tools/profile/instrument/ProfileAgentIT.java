/*
 * Runs the packaged agent in a separate JVM against the sample program and checks the files that
 * the shutdown dump leaves behind. Each test gets a fresh temporary directory, so output from an
 * earlier run cannot satisfy a check. The options string goes after the '=' of -javaagent, and
 * premain splits it at commas and then at the first '='. The last test calls the transformer's
 * loader helpers directly in this JVM.
 */
package com.brivelin.tools.profile.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs sample.Main in a child JVM with the packaged agent, in a temporary working directory.
 */
public class ProfileAgentIT
{
    private File _dir;

    @Before
    public void setUp() throws IOException
    {
        _dir = Files.createTempDirectory("profile").toFile();
    }

    private int run(String options) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child's working directory is _dir, so the dumps it writes at exit, and its
        // redirected stdout and stderr, all land where read looks for them.
        Process process = new ProcessBuilder(java, "-javaagent:" + System.getProperty("agent.jar") + "=" + options, "-cp",
                System.getProperty("sample.classes"), "sample.Main").directory(_dir)
                .redirectOutput(new File(_dir, "stdout.txt")).redirectError(new File(_dir, "stderr.txt")).start();
        // waitFor returns false if the child still runs after 60 seconds, which fails the test
        // before exitValue is called; exitValue would throw on a live process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(_dir, name).toPath()), "UTF-8");
    }

    @Test
    public void profilesCallsDataAndBundlesOfTheProgram() throws Exception
    {
        File info = new File(_dir, "info.xml");
        // The file must exist before the run because the shutdown hook parses it just ahead of the
        // dump.
        Files.write(info.toPath(), "<bundles><bundle name=\"plugin\"><service name=\"upper\" id=\"3\"/></bundle></bundles>".getBytes("UTF-8"));
        assertEquals(0, run("output=Both,debug=true,bundleinfo=" + info.getPath()));

        String dot = read("graph_bundle.txt");
        // Plugin.apply sends a string and an int[3] to Main.record on each of three calls.
        assertTrue(dot, dot.matches("(?s).*plugin -> app \\[ label = \"[1-9]\\d*__3\" \\];.*"));
        // The platform loader's java.sql classes are registered, so the call to them crosses bundles.
        assertTrue(dot, dot.contains("app -> platform [ label = "));

        String xml = read("profile.xml");
        assertTrue(xml.contains("<bundle id=\"plugin\" name=\"plugin\"><service name=\"upper\" id=\"3\"/></bundle>"));
        assertTrue(xml, xml.matches("(?s).*<frame class=\"sample.Main\" method=\"main\" bundle=\"app\" count=\"1\"[^>]*>.*"
                + "<frame class=\"sample.Main\" method=\"check\" bundle=\"app\" count=\"3\"[^>]*></frame>"
                + "<frame class=\"sample.Plugin\" method=\"apply\" bundle=\"plugin\" count=\"3\"[^>]*>.*"
                + "<frame class=\"sample.Main\" method=\"record\" bundle=\"app\" count=\"3\".*"));
        // The transformer registers a class's loader before it tests canSeeProfiler, and that test
        // is false for the platform loader. So java.sql classes have a bundle but are never
        // instrumented and produce no frames.
        assertFalse(xml.contains("class=\"java.sql"));
        assertTrue(xml.contains("<out method=\"sample.Main:check\" total=\"48\" average=\"16\" count=\"3\"/>"));
        assertTrue(read("stderr.txt").contains("INTERCALL :: [sample/Plugin:apply] (called)=> [sample/Main:record]"));
        assertTrue(new File(_dir, "MTrace_graph_bundle.txt").exists());
    }

    @Test
    public void textOutputCountsMethodsAndAllocations() throws Exception
    {
        assertEquals(0, run("output=Text"));
        String text = read("profile.txt");
        assertTrue(text, text.matches("(?s).*Methods by net time:.*\\s3 +[0-9.]+  sample\\.Main:record\n.*"));
        assertTrue(text, text.contains("         3  java.lang.StringBuilder\n"));
        assertFalse(new File(_dir, "profile.xml").exists());
    }

    @Test
    public void filterOptionChoosesTheMeasuredCalls() throws Exception
    {
        // premain prefixes a name without a package with MethodBWFilter's package, so this loads
        // BundleBWFilter from there.
        assertEquals(0, run("output=XML,filter=BundleBWFilter"));
        String xml = read("profile.xml");
        assertTrue(xml, xml.matches("(?s).*<method name=\"sample.Plugin:apply\" bundle=\"plugin\"><out method=\"sample.Main:record\" total=\"\\d+\" average=\"\\d+\" count=\"3\"/>.*"));
        // Calls within one loader are not measured.
        assertFalse(xml, xml.contains("<out method=\"sample.Main:check\""));
    }

    @Test
    public void unknownOutputTypeIsRefused() throws Exception
    {
        // getOutputType matches enum names exactly, so Txt makes premain throw, and the child
        // exits non-zero with the message on stderr.
        assertNotEquals(0, run("output=Txt"));
        assertTrue(read("stderr.txt").contains("Unknown output type: Txt"));
    }

    @Test
    public void unnamedLoaderIsKnownByClassAndIdentityHash() throws IOException
    {
        try (URLClassLoader loader = new URLClassLoader(new URL[0]))
        {
            // This loader has no name, so its ID falls back to the simple class name, an
            // underscore and the identity hash in hex.
            assertEquals("URLClassLoader_" + Integer.toHexString(System.identityHashCode(loader)), ProfileTransformer.getLoaderID(loader));
            // The loader gets the default parent, the system class loader; the assertion needs
            // Controller's loader on that chain.
            assertTrue(ProfileTransformer.canSeeProfiler(loader));
        }
        assertEquals("platform", ProfileTransformer.getLoaderID(ClassLoader.getPlatformClassLoader()));
        // The platform loader's parents end at the bootstrap loader without meeting Controller's
        // loader.
        assertFalse(ProfileTransformer.canSeeProfiler(ClassLoader.getPlatformClassLoader()));
    }
}
