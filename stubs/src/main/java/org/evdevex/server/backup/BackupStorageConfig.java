// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.backup;

import java.net.URI;
import java.util.Map;

/** A backup location and the storage properties given with it. */
public class BackupStorageConfig {
    private final URI backupLocation;
    private final Map<String, String> properties;

    public BackupStorageConfig(URI backupLocation, Map<String, String> properties) {
        this.backupLocation = backupLocation;
        this.properties = properties;
    }

    public URI getBackupLocation() {
        return backupLocation;
    }

    public String getStorageScheme() {
        return backupLocation.getScheme();
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
