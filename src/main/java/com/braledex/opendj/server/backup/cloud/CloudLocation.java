package com.braledex.opendj.server.backup.cloud;

import java.io.File;
import java.nio.file.Path;

import org.jclouds.blobstore.options.ListContainerOptions;

/**
 * Represents a cloud location as a bucket with a related sub-folder:
 *
 * <pre>
 *     cloudFilePath = subFolder + blobName
 *
 *     For example, given bucket name and path:
 *           bucket/subFolder/blobName
 * </pre>
 */
final class CloudLocation {
    private final String container;
    private final String subFolder;

    /**
     * @param container Represents a bucket.
     * @param subFolder Represents a blobs group, it could be empty.
     */
    CloudLocation(String container, String subFolder) {
        this.container = container;
        // The stored sub-folder is always either empty or ends with a single "/" and has no
        // leading "/", so getPath can simply concatenate.
        this.subFolder = toCloudSubFolder(subFolder);
    }

    /**
     * Returns the bucket name.
     *
     * @return Cloud bucket name.
     */
    String getContainer() {
        return container;
    }

    /**
     * Returns the full blob name prefixed by the sub-folder.
     *
     * @param fileName Cloud blob name.
     * @return Full cloud blob name.
     */
    String getPath(String fileName) {
        return subFolder + fileName;
    }

    /**
     * Returns the blob name without the sub-folder prefix.
     *
     * @param path Full cloud blob name.
     * @return Cloud blob name.
     */
    String getFileName(String path) {
        // Paths outside the sub-folder are returned unchanged rather than cut, so a foreign prefix
        // never loses characters.
        if (subFolder.isEmpty() || !path.startsWith(subFolder)) {
            return path;
        }
        return path.substring(subFolder.length());
    }

    /**
     * Return the options to query a bucket.
     *
     * @return object representing the search query.
     */
    ListContainerOptions containerOptions() {
        // With a sub-folder, the prefix and "/" delimiter limit the listing to that level; deeper
        // entries come back as folder names ending in "/".
        return (subFolder.isEmpty()) ?
                ListContainerOptions.Builder.withDetails()
                : ListContainerOptions.Builder.withDetails().prefix(subFolder).delimiter(CloudUtils.PATH_DELIMITER);
    }

    private String toCloudSubFolder(String subFolder) {
        if (subFolder == null || subFolder.isEmpty() || subFolder.equals(CloudUtils.PATH_DELIMITER)) {
            return "";
        }
        // Normalizing removes "." and ".." segments and doubled slashes; on Windows the separator
        // is turned back into "/". For example "/a//b/" becomes "a/b/".
        var path = Path.of(subFolder).normalize().toString().replace(File.separator, CloudUtils.PATH_DELIMITER);
        if (path.startsWith(CloudUtils.PATH_DELIMITER)) {
            path = path.substring(1);
        }
        return path + CloudUtils.PATH_DELIMITER;
    }
}
