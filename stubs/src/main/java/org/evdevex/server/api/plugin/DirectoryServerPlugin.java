// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.api.plugin;

import java.util.Set;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.PluginCfg;
import org.evdevex.server.core.ServerContext;

/** A plug-in loaded by the server, which hands it the server context before initializing it. */
public abstract class DirectoryServerPlugin<T extends PluginCfg> {
    private ServerContext serverContext;

    public final void setServerContext(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    public final ServerContext getServerContext() {
        return serverContext;
    }

    public abstract void initializePlugin(Set<PluginType> pluginTypes, T configuration) throws ConfigException;

    public void finalizePlugin() {
    }
}
