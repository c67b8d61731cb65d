/*
 * Common contract for profile outputs: each format writes its result through one dump call.
 */
package com.brivelin.tools.profile.output;

import java.io.IOException;

public interface IFProfileDump {

    public abstract void dump() throws IOException;
}
