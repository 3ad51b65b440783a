// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evdevex.server.backup.BackupStorageProvider;

/** The server's context: here only its backup storage providers, kept by storage scheme. */
public class ServerContext {
    private final Map<String, BackupStorageProvider> backupStorageProviders = new ConcurrentHashMap<>();

    public void registerBackupStorageProvider(BackupStorageProvider provider) {
        backupStorageProviders.put(provider.getStorageScheme(), provider);
    }

    public void deregisterBackupStorageProvider(BackupStorageProvider provider) {
        backupStorageProviders.remove(provider.getStorageScheme(), provider);
    }

    /** Returns the provider registered for the scheme, or {@code null}. */
    public BackupStorageProvider getBackupStorageProvider(String storageScheme) {
        return backupStorageProviders.get(storageScheme);
    }
}
