// Stand-in for the Paper server API: the server's data version.
package org.bukkit;

public class UnsafeValues {

    /** The data version that this stand-in writes (Minecraft 1.21.4). */
    public static final int DATA_VERSION = 4189;

    public int getDataVersion() {
        return DATA_VERSION;
    }
}
