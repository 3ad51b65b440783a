// Stand-in for the directory server's configuration library: the plug-in calls none of its members.
package org.braledex.opendj.server.config.server;

/** A plug-in's configuration, handed in by the server. */
public interface PluginCfg {
}
