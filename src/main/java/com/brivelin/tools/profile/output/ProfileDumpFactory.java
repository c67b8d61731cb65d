/*
 * Maps a dump type to a newly created dump object, so each call returns a fresh instance; a type
 * with no case here, such as DOT_EXEC_GRAPH_DUMP_CLASS, yields null.
 */
package com.brivelin.tools.profile.output;

public class ProfileDumpFactory {
	public enum DumpType {
		DOT_BUNDLE_DUMP, DOT_CLASS_DUMP, DOT_EXEC_GRAPH_DUMP_BUNDLE, DOT_EXEC_GRAPH_DUMP_CLASS, XML_DUMP, TXT_DUMP
	}

	public static IFProfileDump getProfileDumpObj(DumpType type) {
		switch (type) {
		case DOT_BUNDLE_DUMP:
			return new ProfileBundleDotDump();

		case DOT_CLASS_DUMP:
			return new ProfileClassDotDump();
			
		case DOT_EXEC_GRAPH_DUMP_BUNDLE:
			return new ProfileExecGraphDotDump();
			
		case XML_DUMP:
			return new ProfileXMLDump();

		case TXT_DUMP:
			return new ProfileTextDump();
			
		default:
			return null;
		}
	}
}
