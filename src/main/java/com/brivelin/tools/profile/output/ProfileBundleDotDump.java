/*
 * Writes a DOT graph of bundles: one node per distinct bundle name among the profiled methods,
 * with UNKNOWN for methods that have none, and one edge per bundle pair that exchanged calls
 * across class loaders. Edge totals are summed into the base class's shared maps and written
 * afterwards by writeDotEdges.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.runtime.Method;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileBundleDotDump extends ProfileDotDump {

    @Override
    void writeNodes(PrintWriter fileWriter, Map<String, Method> methodDic) {
	Set<String> bundleNameSet = new HashSet<>();
	for (Method method : methodDic.values()) {
	    if (method.getBundleName() != null) {
		bundleNameSet.add(method.getBundleName());
	    } else {
		bundleNameSet.add(DEFAULT_BNAME);
	    }
	}
	writeDotNodes(fileWriter, bundleNameSet);
    }

    @Override
    void writeEdges(PrintWriter fileWriter, Map<String, Method> methodDic) {
	// All methods must be processed before writeDotEdges runs, because the maps hold complete
	// totals only after this loop.
	for (String methodKey : methodDic.keySet()) {
	    Method method = methodDic.get(methodKey);
	    calculateEdges(method);
	}
	writeDotEdges(fileWriter);

    }

    @Override
    String getDumpFile() {
	return "graph_bundle";
    }

    private void calculateEdges(Method method) {
	if (method.getOutMap().keySet().size() == 0)
	    return;
	if (Controller._debug) {
	    logWriter.println(">> " + method.getBundleName() + ":" + method.toString());
	}
	for (String methodKey : method.getOutMap().keySet()) {
	    Method inMethod = method.getOutMap().get(methodKey);
	    String outBundle = method.getBundleName() != null ? method.getBundleName() : DEFAULT_BNAME;
	    String inBundle = inMethod.getBundleName() != null ? inMethod.getBundleName() : DEFAULT_BNAME;

	    // Calls that stay within one loader ID are dropped, so only cross-loader calls form edges;
	    // two loaders with the same bundle name give a self-edge.
	    if (method.getLoaderID().equals(inMethod.getLoaderID()))
		continue;

	    // Example: bundles "a.b" and "c-d" give the key "a_b___c_d", which writeDotEdges splits
	    // back on "___".
	    String key = normalizeName(outBundle) + "___" + normalizeName(inBundle);
	    Long data = dataMap.get(key);
	    Long count = countMap.get(key);
	    // The first call into a pair seeds its totals; later calls into the same pair add their
	    // out-data and out-count.
	    if (data == null) {
		data = method.getAvgOutDataForMethod(methodKey);
		count = method.getOutCountForMethod(methodKey);
	    } else {
		data += method.getAvgOutDataForMethod(methodKey);
		count += method.getOutCountForMethod(methodKey);
	    }
	    dataMap.put(key, data);
	    countMap.put(key, count);
	    if (Controller._debug) {
		logWriter.println("\tFROM:" + method.getBundleName() + "- TO:" + inBundle + " ("
			+ method.toString() + ">" + inMethod.toString() + ") == ("
			+ method.getAvgOutDataForMethod(methodKey) + "_" + method.getOutCountForMethod(methodKey) + ")");
	    }
	}

	if (Controller._debug) {
	    logWriter.println(" --- ");
	}
    }

}
