package com.brivelin.tools.profile;

import com.brivelin.tools.profile.instrument.ProfileTransformer;
import com.brivelin.tools.profile.instrument.bwfilter.BandwidthFilter;
import com.brivelin.tools.profile.instrument.bwfilter.MethodBWFilter;
import com.brivelin.tools.profile.output.ProfileDump;

import java.io.IOException;
import java.lang.instrument.Instrumentation;

/**
 * The agent's entry point. Holds the profiler's switches and the JVM's Instrumentation.
 */
public class Controller
{
    public enum OutputType { Text, XML, Dot, Both }

    /** Nothing is recorded while this is false. */
    public static boolean _profile = false;
    public static boolean _debug = false;
    public static OutputType _outputType = OutputType.Both;
    static Instrumentation _instrumentation;
    static BandwidthFilter _filter;

    /**
     * Reads the comma-separated key=value options (output, debug, filter, bundleinfo), starts
     * profiling and instruments every class loaded from now on. The dump is written at JVM exit.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception
    {
        String filterName = MethodBWFilter.class.getName();
        String bundleInfo = null;
        if(agentArgs != null)
        {
            for (String option : agentArgs.split(","))
            {
                String[] pair = option.split("=", 2);
                String value = pair.length > 1 ? pair[1].trim() : "";
                switch(pair[0].trim())
                {
                case "output": _outputType = getOutputType(value); break;
                case "debug": _debug = Boolean.parseBoolean(value); break;
                case "filter": filterName = value; break;
                case "bundleinfo": bundleInfo = value; break;
                }
            }
        }
        // A name without a package is taken from the package of the shipped filters.
        if(filterName.indexOf('.') < 0)
            filterName = MethodBWFilter.class.getPackage().getName() + "." + filterName;
        _filter = (BandwidthFilter) Class.forName(filterName).getDeclaredConstructor().newInstance();

        _profile = true;
        _instrumentation = instrumentation;
        instrumentation.addTransformer(new ProfileTransformer(_filter));
        final String info = bundleInfo;
        Runtime.getRuntime().addShutdownHook(new Thread("profile-dump")
        {
            @Override
            public void run()
            {
                try
                {
                    if(info != null)
                        ProfileDump.parseBundleInfo(info);
                }
                catch (IOException e)
                {
                    System.err.println("Bundle info " + info + " not read: " + e.getMessage());
                }
                try
                {
                    ProfileDump.dump();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    static OutputType getOutputType(String value)
    {
        for (OutputType type : OutputType.values())
        {
            if(type.name().equals(value))
                return type;
        }
        throw new IllegalArgumentException("Unknown output type: " + value + " (use Text, XML, Dot or Both)");
    }

    /**
     * Asked by instrumented code at each call site, before the call: whether the filter measures
     * the data that the call passes.
     */
    public static boolean accept(String className, String methodName, String owner, String name)
    {
        return _filter.canFilter() && _filter.accept(className, methodName, owner, name);
    }

    /**
     * The size of a value as instrumented code passes it, boxed; null counts 0.
     */
    public static long sizeOf(Object value)
    {
        return value == null ? 0 : _instrumentation.getObjectSize(value);
    }
}
