/*
 * Base for the DOT graph outputs: dump resets the shared edge maps, opens "<name>.txt", writes the
 * digraph header, then has the subclass write its nodes and fill and emit its edges before the
 * closing brace. Subclasses supply the node set, edge totals and file name, and the static helpers
 * format nodes, edges and DOT-safe names. In debug mode a second file, "MTrace_<name>.txt",
 * receives trace lines. dumpGraph can render a written file to PNG.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.runtime.EntityDictionary;
import com.brivelin.tools.profile.runtime.Method;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ProfileDotDump implements IFProfileDump {
	final static String DEFAULT_BNAME = "UNKNOWN";
	/**
	 * Static, so a dump shares them with its subclass's calculateEdges; keys are
	 * "source___target", and dump replaces both maps so totals never carry over from an earlier
	 * dump.
	 */
	static Map<String, Long> dataMap;
	static Map<String, Long> countMap;
	/**
	 * Opened by dump only in debug mode; subclasses test the same flag before writing to it.
	 */
	static PrintWriter logWriter = null;

	abstract void writeNodes(PrintWriter fileWriter,
			Map<String, Method> methodDic);
	abstract void writeEdges(PrintWriter fileWriter,
			Map<String, Method> methodDic);

	abstract String getDumpFile();

	@Override
	public void dump() throws IOException {
		dataMap = new HashMap<>();
		countMap = new HashMap<>();

		PrintWriter bundleFileWriter = new PrintWriter(new File(getDumpFile()
				+ ".txt"));
		Map<String, Method> methodDic = EntityDictionary.getMethodDic();
		bundleFileWriter.write("digraph Rubis {\n");
		try {
			if (Controller._debug) {
                logWriter = new PrintWriter(new File("MTrace_" + getDumpFile() + ".txt"));
            }
			writeNodes(bundleFileWriter, methodDic);
			writeEdges(bundleFileWriter, methodDic);
			bundleFileWriter.write("}\n");
			bundleFileWriter.flush();
		} finally {
			bundleFileWriter.close();
		    if (Controller._debug) {
                if (logWriter == null) {
                    return;
                }
                logWriter.flush();
                logWriter.close();
            }
		}
	}

	protected static synchronized void writeDotNodes(PrintWriter fileWriter, Set<String> set) {
	    fileWriter
		.write("\t\tnode [weight=1, height=1, color=lightblue2, style=filled];\n");
	    for (String methodName : set) {
		writeDotNode(fileWriter, methodName);
	    }
	}

	protected static void writeDotNode(PrintWriter fileWriter, String methodName) {
	    fileWriter.write("\t\t" + normalizeName(methodName) + ";\n");
	}

	protected static void writeDotNode(PrintWriter fileWriter, String methodName, String label) {
		fileWriter.write("\t\t" + normalizeName(methodName) + " [ label = \" "
		+ label + "\" ]" + ";\n");
	}

	protected static synchronized void writeDotEdges(PrintWriter fileWriter) {
		// Each key is split back into its two node names and is also echoed to standard error.
		for (String jointBundle : dataMap.keySet()) {
			System.err.println(jointBundle);
			String[] bundles = jointBundle.split("___");
			writeDotEdge(fileWriter, bundles[0], bundles[1],
					dataMap.get(jointBundle), countMap.get(jointBundle));
		}
	}

	protected static void writeDotEdge(PrintWriter fileWriter, String n1,
			String n2, Long weight, Long count) {
		String edgeString = "\t    " + normalizeName(n1) + " -> "
				+ normalizeName(n2);
		// The label reads "weight__count", such as 512__3, and is left off when either total is
		// missing.
		if (weight != null && count != null)
			edgeString += " [ label = \"" + weight + "__" + count + "\" ]";
		fileWriter.write(edgeString + ";\n");
	}

	/**
	 * Replaces - . : $ / and \ with underscores so names can stand as DOT node IDs: "org.x-y/Z$1"
	 * becomes "org_x_y_Z_1".
	 */
	protected static String normalizeName(String name) {
		return name.replace("-", "_").replace(".", "_").replace(":", "_")
				.replace("$", "_").replace("/", "_").replace("\\", "_");
	}

	public void dumpGraph(String sourceFile, String targetFile) throws IOException {
		try {
			// Runs the Graphviz dot tool to render sourceFile as PNG into targetFile and waits for
			// it; a nonzero exit becomes an IOException, an interrupt is only printed, and the
			// closing message prints either way.
			Process pr = Runtime.getRuntime().exec(new String[] { "dot", "-Tpng", "-o" + targetFile, sourceFile });
			if (pr.waitFor() != 0)
				throw new IOException("dot exited with " + pr.exitValue() + " for " + sourceFile);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			System.out.println("Done Drawing the Bundle Graph.");
		}
	}
}
