/*
 * Keeps a bundle/service cursor while bundle information arrives as a run of calls, and attaches
 * data figures to the matching service found through the entity dictionary. Calls must nest as
 * startBundle, getBundle, startService, getService, then verifyService or the setters, endService
 * and endBundle; the flags and current names make out-of-order calls throw. A name in the skip
 * list makes the lookups and verification return early, and the current service stays null, so the
 * setters do nothing.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.runtime.BundleInternals;
import com.brivelin.tools.profile.runtime.EntityDictionary;
import com.brivelin.tools.profile.runtime.ServiceInternals;

import java.util.ArrayList;
import java.util.List;

public class JipBundleHandler implements IJipBundleHandler {
	private boolean bundleStart = false, serviceStart = false;
	private BundleInternals bundle;
	private ServiceInternals service;
	/**
	 * Static, so every handler shares one list, and each constructor call swaps in an empty list,
	 * dropping entries added through earlier instances.
	 */
	private static List<String> mBundleServiceSkipList;
	private String bundleName, serviceName;

	public JipBundleHandler() {
		mBundleServiceSkipList = new ArrayList<>();
		
	}
	
	@Override
	public void endBundle() throws Exception {
		if(!bundleStart)
			throw new Exception("Bundle is not started yet");
		bundleStart = false;
		bundle = null;
		bundleName = null;
	}

	@Override
	public void endService() throws Exception{
		if(!serviceStart)
			throw new Exception("Service is not started yet");
		serviceStart = false;
		service = null;
		serviceName = null;
	}

	@Override
	public void getBundle(String _bundleName) throws Exception{
		// Stored before the skip check so that getService and verifyService can see a skipped
		// bundle and return early, and so that startBundle refuses a new bundle until endBundle
		// clears the name.
		bundleName = _bundleName;
		if(inSkipList(bundleName)) {
			return;
		}
		if(!bundleStart)
			throw new Exception("Bundle Element Not Started");
		bundle = EntityDictionary.getBundleDic().get(bundleName);
		if(bundle == null)
			throw new Exception("Bundle Not Found For Name: " + bundleName);
	}

	@Override
	public void getService(String _serviceName) throws Exception {
		serviceName = _serviceName;
		if(inSkipList(serviceName) || inSkipList(bundleName)) {
			return;
		}
		if(!serviceStart)
			throw new Exception("Service Element Not Started");
		// bundle was set by getBundle; an unknown service name is created and added to that bundle
		// instead of being rejected.
		service = bundle.getService(serviceName);
		if(service == null){
			service = new ServiceInternals(serviceName);
			bundle.addService(service);
		}
	}

	@Override
	public void setAvgDataIn(String datain) {
		if(service != null)
			service.setInData(datain);
	}

	@Override
	public void setAvgDataOut(String dataout) {
		if(service != null)
			service.setOutData(dataout);
	}

	@Override
	public void setTotalData(String totaldata) {
		if(service != null)
			service.setTotalData(totaldata);
	}

	@Override
	public void startBundle() throws Exception{
		// bundleName is cleared only by endBundle, so after getBundle a second startBundle fails
		// until the bundle has been ended.
		if(bundleStart || bundleName != null)
			throw new Exception("The State is already in another bundle");
		bundleStart = true;
	}

	@Override
	public void startService() throws Exception{
		if(!bundleStart || serviceStart || serviceName != null)
			throw new Exception("Improper Service Start");
		serviceStart = true;

	}

	@Override
	public void verifyService(String id) throws Exception{
		if(!bundleStart || !serviceStart)
			throw new Exception("Improper File Format. Bundle not started.");
		if(inSkipList(serviceName) || inSkipList(bundleName)) {
			return;
		}
		service.setServiceID(id);

	}

	@Override
	public void skipListAdd(String elem) {
		mBundleServiceSkipList.add(elem);
	}

	@Override
	public void skipListRemove(String elem) {
		mBundleServiceSkipList.remove(elem);
	}

	private boolean inSkipList(String elem) {
		if(mBundleServiceSkipList.contains(elem)) {
			return true;
		}
		return false;
	}
}
