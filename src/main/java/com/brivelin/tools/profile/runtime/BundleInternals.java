/*
 * Keeps a bundle's symbolic name, which may be null, and its services keyed by name in insertion
 * order.
 */
package com.brivelin.tools.profile.runtime;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bundle (class loader) and the services the bundle info names for it.
 */
public class BundleInternals
{
    private String _symbolicName;
    private Map<String, ServiceInternals> _services = new LinkedHashMap<String, ServiceInternals>();

    public BundleInternals(String symbolicName)
    {
        _symbolicName = symbolicName;
    }

    public String getBundleSymbolicName()
    {
        return _symbolicName;
    }

    public ServiceInternals getService(String name)
    {
        return _services.get(name);
    }

    public void addService(ServiceInternals service)
    {
        // A service whose name is already present replaces the old one and keeps its place in the
        // order.
        _services.put(service.getName(), service);
    }

    public Collection<ServiceInternals> getServices()
    {
        return _services.values();
    }
}
