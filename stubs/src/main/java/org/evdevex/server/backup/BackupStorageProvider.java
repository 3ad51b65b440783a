// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.backup;

/** Gives the {@link BackupStorage} of a location whose scheme it serves. */
public interface BackupStorageProvider {
    BackupStorage backupStorage(BackupStorageConfig config) throws BackupException;

    String getStorageScheme();
}
