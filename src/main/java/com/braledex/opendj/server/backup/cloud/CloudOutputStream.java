package com.braledex.opendj.server.backup.cloud;

import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;

/**
 * {@link OutputStream} implemented using the JClouds API to upload backup files to a cloud storage.
 *
 * <p>A temporary file is used to write the backup, which is afterward uploaded into the cloud storage.
 */
final class CloudOutputStream extends FilterOutputStream {
    private final Path tmpPath;
    private final CloudLocation cloudLocation;
    private final BlobStore blobStore;

    private CloudOutputStream(OutputStream out, Path tmpPath, CloudLocation cloudLocation, BlobStore blobStore) {
        super(out);
        this.tmpPath = tmpPath;
        this.cloudLocation = cloudLocation;
        this.blobStore = blobStore;
    }

    /**
     * Creates an {@link OutputStream} implemented using the JClouds API to upload to a cloud storage.
     *
     * @param cloudLocation Cloud storage location information to upload the backup.
     * @param fileName Backup file name to create in the cloud storage.
     * @param blobStore Object to manipulate blobs (file, directory, etc.) in a cloud storage.
     * @return The new {@link OutputStream}.
     * @throws IOException If an error occurs when creating or writing the temporary file used to store the backup.
     */
    static CloudOutputStream newCloudOutputStream(CloudLocation cloudLocation, String fileName, BlobStore blobStore)
            throws IOException {
        // A fresh temp directory per stream lets the temp file keep the exact backup name, which
        // later becomes the blob name, without clashing with other streams.
        final Path tmpFile = Files.createFile(Files.createTempDirectory("backup").resolve(fileName));
        return new CloudOutputStream(Files.newOutputStream(tmpFile), tmpFile, cloudLocation, blobStore);
    }

    /**
     * Closes the streams and upload it to cloud storage.
     *
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // The file must be fully flushed and closed before upload so the length and payload are
        // complete.
        super.close();
        try {
            uploadToCloudStorage();
        } finally {
            // The temp file and its temp directory are deleted even when the upload fails.
            Files.delete(tmpPath);
            Files.delete(tmpPath.getParent());
        }
    }

    private void uploadToCloudStorage() {
        final File tmpFile = tmpPath.toFile();
        final ByteSource byteSource = com.google.common.io.Files.asByteSource(tmpFile);
        // The blob name comes from the temp file name, which equals the fileName given at
        // creation.
        final String fileName = tmpFile.getName();

        final Blob blob = blobStore.blobBuilder(cloudLocation.getPath(fileName))
                .payload(byteSource)
                .contentDisposition(fileName)
                .contentLength(tmpFile.length())
                .contentType("application/octet-stream")
                .build();

        // Multipart upload is requested so large backup files need not be sent in one request.
        blobStore.putBlob(cloudLocation.getContainer(), blob, PutOptions.Builder.multipart());
    }
}
