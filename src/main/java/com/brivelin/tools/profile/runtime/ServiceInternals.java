/*
 * Holds a service's name, set at construction, and its ID and in, out and total data, which stay
 * null until their setters run.
 */
package com.brivelin.tools.profile.runtime;

/**
 * A service of a bundle, with the data figures given for it in the bundle info.
 */
public class ServiceInternals
{
    private String _name;
    private String _serviceID;
    /**
     * The data figures are kept as text, not parsed, so whatever string is set is returned
     * unchanged; a null one is left out of the XML dump.
     */
    private String _inData;
    private String _outData;
    private String _totalData;

    public ServiceInternals(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public String getServiceID()
    {
        return _serviceID;
    }

    public void setServiceID(String serviceID)
    {
        _serviceID = serviceID;
    }

    public String getInData()
    {
        return _inData;
    }

    public void setInData(String inData)
    {
        _inData = inData;
    }

    public String getOutData()
    {
        return _outData;
    }

    public void setOutData(String outData)
    {
        _outData = outData;
    }

    public String getTotalData()
    {
        return _totalData;
    }

    public void setTotalData(String totalData)
    {
        _totalData = totalData;
    }
}
