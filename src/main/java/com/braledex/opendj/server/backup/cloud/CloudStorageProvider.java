package com.braledex.opendj.server.backup.cloud;

import java.net.URI;

import javax.security.auth.login.CredentialException;

import org.braledex.util.Function;
import org.jclouds.blobstore.BlobStoreContext;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.BackupStorageProvider;

/**
 * Cloud storage provider object for backup (JClouds).
 */
final class CloudStorageProvider implements BackupStorageProvider {
    private final String storageScheme;
    private final Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory;

    CloudStorageProvider(
            String storageScheme,
            Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory) {
        this.storageScheme = storageScheme;
        this.factory = factory;
    }

    /**
     * Creates a new {@link BackupStorage} for the {@link BackupStorageConfig} provided.
     *
     * @param config The backup storage config to resolve.
     * @return A new {@link BackupStorage}.
     * @throws BackupException In case of any error creating the storage.
     */
    @Override
    public BackupStorage backupStorage(BackupStorageConfig config) throws BackupException {
        try {
            final URI backupLocation = config.getBackupLocation();
            return new CloudStorage(new CloudLocation(backupLocation.getHost(), backupLocation.getPath()),
                    factory.apply(config));
        } catch (CredentialException e) {
            throw new BackupException(BackupCloudMessages.ERR_CREDENTIALS_ISSUE.get(
                    config.getStorageScheme(), e.getLocalizedMessage()), e);
        }
    }

    /**
     * Returns the storage scheme for this {@link BackupStorageProvider}.
     *
     * @return Storage scheme.
     */
    @Override
    public String getStorageScheme() {
        return storageScheme;
    }
}
