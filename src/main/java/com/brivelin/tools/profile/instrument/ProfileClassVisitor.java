/*
 * Records the class header in visit, then enters each method that has code in the method
 * dictionary under the class's loader ID, bundle, super class and interfaces, and wraps it in a
 * ProfileMethodVisitor. ASM calls visit before any visitMethod, so the class fields are set by
 * then.
 */
package com.brivelin.tools.profile.instrument;

import com.brivelin.tools.profile.runtime.EntityDicHelper;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds each method with code to the method dictionary and instruments it.
 */
class ProfileClassVisitor extends ClassVisitor
{
    private String _loaderID;
    private String _bundleName;
    private String _className;
    private String _superName;
    private String _interfaces;

    ProfileClassVisitor(ClassVisitor cv, String loaderID, String bundleName)
    {
        super(Opcodes.ASM9, cv);
        _loaderID = loaderID;
        _bundleName = bundleName;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        _className = name;
        _superName = superName;
        // A class with no interfaces gives an empty string here.
        _interfaces = String.join(",", interfaces);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
    {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // A method with no code, or one the downstream visitor drops, is passed back unwrapped and
        // is not registered.
        if(mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
            return mv;
        EntityDicHelper.addMethod2Dic(_loaderID, _bundleName, _className, _superName, _interfaces, name);
        return new ProfileMethodVisitor(mv, access, name, descriptor, _className);
    }
}
