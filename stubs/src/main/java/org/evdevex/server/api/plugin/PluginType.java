// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.api.plugin;

/** The kinds of plug-in the server runs. */
public enum PluginType {
    STARTUP, SHUTDOWN, INITIALIZATION, PRE_PARSE_SEARCH
}
