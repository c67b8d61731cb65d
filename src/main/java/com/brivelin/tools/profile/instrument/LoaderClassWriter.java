package com.brivelin.tools.profile.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Computes stack-map frames, reading the super classes it needs from the class files that the
 * instrumented class's own loader sees, so that no class is loaded while it is transformed.
 */
class LoaderClassWriter extends ClassWriter
{
    private ClassLoader _loader;

    LoaderClassWriter(ClassReader reader, ClassLoader loader)
    {
        super(reader, ClassWriter.COMPUTE_FRAMES);
        _loader = loader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2)
    {
        List<String> superClasses = new ArrayList<String>();
        for (String type = type1; type != null; type = getSuperName(type))
            superClasses.add(type);
        for (String type = type2; type != null; type = getSuperName(type))
        {
            if(superClasses.contains(type))
                return type;
        }
        return "java/lang/Object";
    }

    /**
     * The super class of type, null for an interface or java/lang/Object.
     */
    private String getSuperName(String type)
    {
        try (InputStream in = _loader.getResourceAsStream(type + ".class"))
        {
            ClassReader reader = new ClassReader(in);
            return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : reader.getSuperName();
        }
        catch (IOException e)
        {
            throw new TypeNotPresentException(type, e);
        }
    }
}
