// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.stream.Stream;

/** The backup files at one location. */
public interface BackupStorage extends AutoCloseable {
    boolean exists(String fileName) throws IOException;

    void deleteIfExists(String fileName) throws IOException;

    Stream<String> list() throws IOException;

    InputStream newInputStream(String fileName) throws IOException;

    OutputStream newOutputStream(String fileName) throws IOException;

    @Override
    void close();
}
