/*
 * Writes a DOT graph of classes: one node per distinct class name among the profiled methods, with
 * UNKNOWN for methods lacking one, and one edge per class pair joined by calls that cross class
 * loaders. Totals for each pair build up in the base class's shared maps across every method
 * before writeDotEdges emits them.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.runtime.Method;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileClassDotDump extends ProfileDotDump {

	@Override
	void writeNodes(PrintWriter fileWriter, Map<String, Method> methodDic) {
		Set<String> classNameSet = new HashSet<>(); 
		for (Method method : methodDic.values()) {
			if(method.getClassName() != null){
				classNameSet.add(method.getClassName());
			} else {
				classNameSet.add(DEFAULT_BNAME);
			}
		}
		writeDotNodes(fileWriter, classNameSet);
	}

	@Override
	void writeEdges(PrintWriter fileWriter, Map<String, Method> methodDic) {
		// Every method is folded into the maps first; writeDotEdges only sees complete totals once
		// this loop ends.
		for (String methodKey : methodDic.keySet()) {
			Method method = methodDic.get(methodKey);
			calculateEdges(method);
		}
		writeDotEdges(fileWriter);
	}

	@Override
	String getDumpFile() {
		return "graph_class";
	}

	private void calculateEdges(Method method) {

		// A method with an empty out-map contributes no edges and writes no trace lines.
		if (method.getOutMap().keySet().size() == 0)
			return;
		if (Controller._debug) {
            logWriter.println(">> " + method.getBundleName() + ":" + method.toString());
        }
		for (String methodKey : method.getOutMap().keySet()) {
			Method inMethod = method.getOutMap().get(methodKey);
			String outClass = method.getClassName() != null ? method
					.getClassName() : DEFAULT_BNAME;
			String inClass = inMethod.getClassName() != null ? inMethod
					.getClassName() : DEFAULT_BNAME;
			// Same-loader calls are skipped, so two classes appear linked only when their methods
			// run under different loader IDs.
			if(method.getLoaderID().equals(inMethod.getLoaderID()))
				continue;
			// Example: "com/x/A" calling "com/x/B$1" gives the key "com_x_A___com_x_B_1".
			String key = normalizeName(outClass) + "___"
					+ normalizeName(inClass);
			Long data = dataMap.get(key);
			Long count = countMap.get(key);
			// A new pair starts from this call's out-data and out-count; a known pair adds them to
			// the running totals.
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
                logWriter.println("\tFROM:" + method.getClassName() + "- TO:" + inClass + " ("
                        + method.toString() + ">" + inMethod.toString() + ") == ("
                        + method.getAvgOutDataForMethod(methodKey) + "_"
                        + method.getOutCountForMethod(methodKey) + ")");
            }
		}

		if (Controller._debug) {
            logWriter.println(" --- ");
        }
	}

}
