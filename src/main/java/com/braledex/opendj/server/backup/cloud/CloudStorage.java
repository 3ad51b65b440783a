package com.braledex.opendj.server.backup.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.BlobStores;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListAllOptions;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupStorage;

/**
 * {@link BackupStorage} implemented using JClouds API to manipulate backups using a cloud storage.
 */
final class CloudStorage implements BackupStorage {
    private final CloudLocation cloudLocation;
    private final BlobStoreContext context;

    CloudStorage(CloudLocation cloudLocation, BlobStoreContext context) {
        this.cloudLocation = cloudLocation;
        this.context = context;
    }

    /**
     * Indicates whether a backup file exists.
     *
     * @param fileName The backup file to be verified.
     * @return <code>true</code> if the file exists in the cloud storage or
     * <code>false</code> otherwise.
     */
    @Override
    public boolean exists(String fileName) {
        return getBlobStore().blobExists(container(), path(fileName));
    }

    /**
     * Delete a backup file if it exists, otherwise do nothing.
     *
     * @param fileName The backup file to be deleted.
     */
    @Override
    public void deleteIfExists(String fileName) {
        // removeBlob is called with no prior existence check; this relies on the store treating a
        // missing blob as a no-op.
        getBlobStore().removeBlob(container(), path(fileName));
    }

    /**
     * Return all backups available in the cloud storage location.
     *
     * @return Backup names.
     */
    @Override
    public Stream<String> list() {
        // listAll pages through the whole listing; the stream is sequential and lazy, so store
        // calls happen as it is consumed.
        return StreamSupport.stream(
                        BlobStores.listAll(getBlobStore(),
                                container(),
                                cloudLocation.containerOptions(),
                                ListAllOptions.NONE).spliterator(),
                        false)
                .filter(this::isNotCloudFolder)
                .map(StorageMetadata::getName)
                .map(cloudLocation::getFileName);
    }

    private boolean isNotCloudFolder(StorageMetadata metadata) {
        return !metadata.getName().endsWith(CloudUtils.PATH_DELIMITER);
    }

    /**
     * Opens an input stream to a backup.
     *
     * @param fileName The backup file to be opened.
     * @return A new {@link InputStream}.
     * @throws IOException in case of any error.
     */
    @Override
    public InputStream newInputStream(String fileName) throws IOException {
        final String path = path(fileName);
        final Blob blob = getBlobStore().getBlob(container(), path);
        // getBlob returns null for a missing blob, which is turned into an IOException naming path
        // and bucket.
        if (blob == null) {
            throw new IOException(
                    BackupCloudMessages.ERR_NO_CLOUD_FILE_FOUND.get(path, container()).toString());
        }
        return blob.getPayload().openStream();
    }

    /**
     * Opens an output stream to a backup.
     *
     * @param fileName The backup file to be opened.
     * @return A new {@link OutputStream}
     * @throws IOException if an I/O error occurs
     */
    @Override
    public OutputStream newOutputStream(String fileName) throws IOException {
        return CloudOutputStream.newCloudOutputStream(cloudLocation, fileName, getBlobStore());
    }

    /**
     * Close resources.
     */
    @Override
    public void close() {
        // Closing the context releases the blob store, so streams from this storage should be
        // finished first.
        this.context.close();
    }

    private BlobStore getBlobStore() {
        return this.context.getBlobStore();
    }

    private String container() {
        return this.cloudLocation.getContainer();
    }

    private String path(String fileName) {
        return this.cloudLocation.getPath(fileName);
    }
}
