// Stand-in for the directory server's backup tooling: starts the plug-in as the server does and
// runs one storage command.
package org.evdevex.server.backup;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.braledex.opendj.server.backup.cloud.CloudStoragePlugin;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.core.ServerContext;

/**
 * Usage: {@code <location> <command> [<file-or-name>] [<property>=<value>...]}, with the commands
 * {@code put <local-file>}, {@code get <name>}, {@code list}, {@code exists <name>} and {@code delete <name>}.
 */
public final class BackupStorageExample {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: <location> <command> [<file-or-name>] [<property>=<value>...]");
            System.exit(2);
        }
        final String command = args[1];
        final int firstProperty = command.equals("list") ? 2 : 3;
        final Map<String, String> properties = new HashMap<>();
        for (int i = firstProperty; i < args.length; i++) {
            final String[] property = args[i].split("=", 2);
            properties.put(property[0], property.length > 1 ? property[1] : "");
        }
        final ServerContext serverContext = new ServerContext();
        final CloudStoragePlugin plugin = new CloudStoragePlugin();
        plugin.setServerContext(serverContext);
        try {
            plugin.initializePlugin(Set.of(PluginType.INITIALIZATION), null);
            try {
                final BackupStorageConfig config = new BackupStorageConfig(new URI(args[0]), properties);
                final BackupStorageProvider provider = serverContext.getBackupStorageProvider(config.getStorageScheme());
                if (provider == null) {
                    throw new IllegalArgumentException("No backup storage provider for " + args[0]);
                }
                try (BackupStorage storage = provider.backupStorage(config)) {
                    run(storage, command, firstProperty == 3 ? args[2] : null);
                }
            } finally {
                plugin.finalizePlugin();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void run(BackupStorage storage, String command, String name) throws Exception {
        switch (command) {
        case "put":
            final Path file = Path.of(name);
            try (OutputStream out = storage.newOutputStream(file.getFileName().toString())) {
                Files.copy(file, out);
            }
            break;
        case "get":
            try (InputStream in = storage.newInputStream(name)) {
                in.transferTo(System.out);
            }
            System.out.flush();
            break;
        case "list":
            storage.list().forEach(System.out::println);
            break;
        case "exists":
            System.out.println(storage.exists(name));
            break;
        case "delete":
            storage.deleteIfExists(name);
            break;
        default:
            throw new IllegalArgumentException("Unknown command: " + command);
        }
    }
}
