package com.brivelin.tools.profile.instrument;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.instrument.bwfilter.BandwidthFilter;
import com.brivelin.tools.profile.runtime.BundleInternals;
import com.brivelin.tools.profile.runtime.EntityDictionary;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Registers each class with its loader (bundle) and instruments the classes the filter allows.
 */
public class ProfileTransformer implements ClassFileTransformer
{
    private BandwidthFilter _filter;
    /** Classes loaded while this thread transforms another are the profiler's own; they are let be. */
    private ThreadLocal<Boolean> _transforming = new ThreadLocal<Boolean>();

    public ProfileTransformer(BandwidthFilter filter)
    {
        _filter = filter;
    }

    /**
     * The loader's name when it has one, else its simple class name and identity hash.
     */
    static String getLoaderID(ClassLoader loader)
    {
        if(loader.getName() != null)
            return loader.getName();
        return loader.getClass().getSimpleName() + "_" + Integer.toHexString(System.identityHashCode(loader));
    }

    /**
     * True when the loader reaches the profiler's own loader through its parents, so that
     * instrumented code can call the profiler.
     */
    static boolean canSeeProfiler(ClassLoader loader)
    {
        for (ClassLoader l = loader; l != null; l = l.getParent())
        {
            if(l == Controller.class.getClassLoader())
                return true;
        }
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer)
    {
        if(loader == null || className == null || Boolean.TRUE.equals(_transforming.get()))
            return null;
        _transforming.set(Boolean.TRUE);
        try
        {
            String loaderID = getLoaderID(loader);
            EntityDictionary.getLoaderClassDic().put(className.replace('/', '.'), loaderID);
            EntityDictionary.getBundleDic().computeIfAbsent(loaderID, id -> new BundleInternals(loader.getName()));
            if(!_filter.allow(className) || !canSeeProfiler(loader))
                return null;

            ClassReader reader = new ClassReader(classfileBuffer);
            ClassWriter writer = new LoaderClassWriter(reader, loader);
            reader.accept(new ProfileClassVisitor(writer, loaderID, loader.getName()), ClassReader.EXPAND_FRAMES);
            byte[] instrumented = writer.toByteArray();
            if(Controller._debug)
                System.err.println("Instrumented " + className + " (" + loaderID + ")");
            return instrumented;
        }
        catch (Throwable t)
        {
            // The class is loaded as it is.
            if(Controller._debug)
                System.err.println("Not instrumented " + className + ": " + t);
            return null;
        }
        finally
        {
            _transforming.set(Boolean.FALSE);
        }
    }
}
