/*
 * Callbacks driven in sequence while bundle information is read: start and end calls bracket each
 * bundle and its nested service, the get calls pick the current entity, the setters record its
 * data figures, and the skip list names entries to ignore.
 */
package com.brivelin.tools.profile.output;

public interface IJipBundleHandler {
    public void startBundle() throws Exception;
    public void endBundle() throws Exception;

    public void startService() throws Exception;
    public void endService() throws Exception;

    public void verifyService(String id) throws Exception;
    public void getBundle(String bundleName) throws Exception;
    public void getService(String serviceName) throws Exception;

    public void setAvgDataIn(String datain);
    public void setAvgDataOut(String dataout);
    public void setTotalData(String totaldata);
    
    public void skipListAdd(String elem);
    public void skipListRemove(String elem);
}
