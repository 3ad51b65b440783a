/*
 * Checks that the cloud storage plug-in, once handed a server context and initialized as an
 * INITIALIZATION plug-in, registers a provider for each of the s3, az and gs schemes, and that
 * finalizing removes them again. It also checks that asking for any further plug-in type fails
 * with a ConfigException naming both types and registers nothing.
 */
package com.braledex.opendj.server.backup.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.braledex.opendj.config.server.ConfigException;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.core.ServerContext;
import org.junit.jupiter.api.Test;

class CloudStoragePluginTest {
    /**
     * Each scheme must map to a provider whose getStorageScheme reports that same scheme.
     */
    private static final List<String> SCHEMES = List.of("s3", "az", "gs");

    @Test
    void initializationRegistersAndFinalizeDeregistersTheThreeProviders() throws Exception {
        final ServerContext serverContext = new ServerContext();
        final CloudStoragePlugin plugin = new CloudStoragePlugin();
        plugin.setServerContext(serverContext);

        // The configuration argument is null, so initialization must not need one.
        plugin.initializePlugin(Set.of(PluginType.INITIALIZATION), null);
        for (String scheme : SCHEMES) {
            assertEquals(scheme, serverContext.getBackupStorageProvider(scheme).getStorageScheme());
        }

        plugin.finalizePlugin();
        for (String scheme : SCHEMES) {
            assertNull(serverContext.getBackupStorageProvider(scheme));
        }
    }

    @Test
    void anotherPluginTypeIsRejected() {
        final ServerContext serverContext = new ServerContext();
        final CloudStoragePlugin plugin = new CloudStoragePlugin();
        plugin.setServerContext(serverContext);

        // STARTUP is added beside the only accepted type, and the expected message takes STARTUP
        // first and INITIALIZATION second.
        final ConfigException e = assertThrows(ConfigException.class, () -> plugin.initializePlugin(
                EnumSet.of(PluginType.INITIALIZATION, PluginType.STARTUP), null));
        assertEquals(BackupCloudMessages.ERR_INITIALIZE_PLUGIN
                .get(PluginType.STARTUP, PluginType.INITIALIZATION).toString(), e.getMessage());
        assertTrue(e.getMessage().contains("STARTUP") && e.getMessage().contains("INITIALIZATION"));
        // A rejected initialization must leave the context without providers; "s3" stands for all
        // three.
        assertNull(serverContext.getBackupStorageProvider("s3"));
    }
}
