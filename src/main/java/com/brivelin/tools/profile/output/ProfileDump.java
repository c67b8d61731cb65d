/*
 * Single static entry for writing profile results and parsing bundle information, choosing the
 * concrete output from Controller._outputType while holding the Profile class lock.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.output.ProfileDumpFactory.DumpType;
import com.brivelin.tools.profile.runtime.Profile;

import java.io.IOException;

public final class ProfileDump {			
	public static void dump() throws IOException {

		// Serializes dumps with any other block synchronized on Profile.class.
		synchronized(Profile.class) {
			switch(Controller._outputType) {
			case Dot: {
			    ProfileDumpFactory.getProfileDumpObj(DumpType.DOT_BUNDLE_DUMP).dump();
			}  break;
				
			case Text: {
				ProfileDumpFactory.getProfileDumpObj(DumpType.TXT_DUMP).dump();
			} break;
			
			case XML:{
				ProfileDumpFactory.getProfileDumpObj(DumpType.XML_DUMP).dump();
			} break;
			
			// Any output type other than Dot, Text and XML writes both the bundle DOT graph and
			// the XML dump.
			default: {
			    ProfileDumpFactory.getProfileDumpObj(DumpType.DOT_BUNDLE_DUMP).dump();
				ProfileDumpFactory.getProfileDumpObj(DumpType.XML_DUMP).dump();
			}
			}
		}
    }

    public static void parseBundleInfo(String info) throws IOException {
        synchronized (Profile.class) {
            switch (Controller._outputType) {
                // Text output keeps no bundle info; the note prints only in debug mode.
                case Text: {
                    if (Controller._debug) {
                        System.out.println("BundleInfo is not logged in text format");
                    }
                }
                    break;

                case XML: {
                    ProfileXMLDump.parseBundleInfo(info);
                }
                    break;

                // Dot and any other type also send bundle info to the XML parser.
                default: {
                    ProfileXMLDump.parseBundleInfo(info);
                }
            }
        }
    }
	
}
