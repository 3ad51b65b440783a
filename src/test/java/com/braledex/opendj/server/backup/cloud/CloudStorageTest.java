/*
 * Runs each cloud provider end to end through one shared server context. The plug-in is
 * initialized once for the whole class. Each test turns a location URI plus per-scheme properties
 * into a BackupStorage and then writes, lists, reads, checks and deletes files, or expects a
 * BackupException for bad credentials. The buckets are shared across tests and runs, so file
 * locations get a random UUID folder to keep them apart.
 */
package com.braledex.opendj.server.backup.cloud;

import static java.util.stream.Collectors.toList;
import static org.evdevex.messages.BackupCloudMessages.ERR_CREDENTIALS_ISSUE;
import static org.evdevex.messages.BackupCloudMessages.ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND;
import static org.evdevex.messages.BackupCloudMessages.ERR_ENV_VAR_VALUE_NOT_FOUND;
import static org.evdevex.messages.BackupCloudMessages.ERR_FILE_CREDENTIALS_FAILED_TO_PARSE;
import static org.evdevex.messages.BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND;
import static org.evdevex.messages.BackupCloudMessages.ERR_NO_CLOUD_FILE_FOUND;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.core.ServerContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stubs.GcsStandInServer;

/** Runs against the local cloud servers that stubs/emulators.sh starts, and the GCS stand-in. */
class CloudStorageTest {
    /**
     * Relative path, so it is resolved against the working directory of the test run.
     */
    private static final String KEY_FILE = "stubs/gcs-key.json";
    /**
     * For s3 and az the property values are names of environment variables, as the "UNSET_VAR"
     * case below shows, and gs names a key file.
     */
    private static final Map<String, Map<String, String>> CREDENTIALS = Map.of(
            "s3", Map.of("s3.keyId.env.var", "S3_KEY_ID", "s3.secret.env.var", "S3_SECRET"),
            "az", Map.of("az.accountName.env.var", "AZ_ACCOUNT_NAME", "az.accountKey.env.var", "AZ_ACCOUNT_KEY"),
            "gs", Map.of("gs.credentials.path", KEY_FILE));
    /**
     * Filled once by initializePlugin and never finalized, so every test sees the same three
     * providers.
     */
    private static final ServerContext SERVER_CONTEXT = new ServerContext();

    @BeforeAll
    static void initializePlugin() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads the chosen one back; the
        // endpoint property is set before the plug-in is initialized.
        System.setProperty("google-cloud-storage.endpoint",
                "http://127.0.0.1:" + new GcsStandInServer(0).getPort());
        final CloudStoragePlugin plugin = new CloudStoragePlugin();
        plugin.setServerContext(SERVER_CONTEXT);
        plugin.initializePlugin(Set.of(PluginType.INITIALIZATION), null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "az", "gs"})
    void writesListsReadsChecksAndDeletesBackupFiles(String scheme) throws Exception {
        // A random folder per run keeps this test's files apart from those of earlier runs and
        // other schemes in the same "backups" bucket.
        final String folder = "round-trip/" + UUID.randomUUID();
        // A 3,000,000-byte random payload beside a one-byte file covers both a large and a trivial
        // upload; randomness makes any lost or reordered bytes fail the comparison.
        final byte[] content = new byte[3_000_000];
        new Random().nextBytes(content);
        // Taken before any upload so that the check after close can show no "backup" temp
        // directory was left behind.
        final List<String> tempDirs = tempDirs();
        try (BackupStorage storage = storage(scheme + "://backups/" + folder, CREDENTIALS.get(scheme))) {
            write(storage, "first.bak", new byte[] {1});
            write(storage, "second.bak", content);
            // Only bare file names are listed, relative to the location, and they are sorted
            // because no order is assumed.
            assertEquals(List.of("first.bak", "second.bak"), storage.list().sorted().collect(toList()));
            try (InputStream in = storage.newInputStream("second.bak")) {
                assertArrayEquals(content, in.readAllBytes());
            }
            assertTrue(storage.exists("second.bak"));
            assertFalse(storage.exists("unknown.bak"));

            // The second call hits an absent file and must not throw.
            storage.deleteIfExists("second.bak");
            storage.deleteIfExists("second.bak");
            assertFalse(storage.exists("second.bak"));
            final IOException e = assertThrows(IOException.class, () -> storage.newInputStream("second.bak"));
            // The message names the object key inside the bucket and the bucket apart, for example
            // "round-trip/<uuid>/second.bak" and "backups".
            assertEquals(ERR_NO_CLOUD_FILE_FOUND.get(folder + "/second.bak", "backups").toString(), e.getMessage());
        }
        // Runs after the storage is closed, since temp directories may live until then.
        assertEquals(tempDirs, tempDirs());
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "az", "gs"})
    void listsOnlyTheLocationsOwnLevelWhateverFormItsSubFolderTakes(String scheme) throws Exception {
        final String bucket = scheme + "://backups";
        final String folder = "levels-" + UUID.randomUUID();
        final Map<String, String> credentials = CREDENTIALS.get(scheme);
        // Three spellings of one sub-folder: "//a//b/" and "/./…/a/../a/b" must both reduce to
        // folder/a/b, while "deeper" lies one level lower at a/b/c. Bucket-only and
        // bucket-plus-slash locations must both mean the bucket root.
        try (BackupStorage deeper = storage(bucket + "/" + folder + "/a/b/c", credentials);
                BackupStorage doubledSlashes = storage(bucket + "/" + folder + "//a//b/", credentials);
                BackupStorage dots = storage(bucket + "/./" + folder + "/a/../a/b", credentials);
                BackupStorage none = storage(bucket, credentials);
                BackupStorage slash = storage(bucket + "/", credentials)) {
            write(deeper, "deeper.bak", new byte[] {1});
            write(doubledSlashes, "level.bak", new byte[] {2});
            // Only level.bak shows; deeper.bak sits in the c sub-folder and must not appear at
            // this level.
            assertEquals(List.of("level.bak"), dots.list().collect(toList()));

            // A file written through the root with no path must be found and deleted through the
            // root written with a single slash.
            write(none, folder + ".bak", new byte[] {3});
            assertTrue(slash.exists(folder + ".bak"));
            slash.deleteIfExists(folder + ".bak");
        }
    }

    @Test
    void missingCredentialsAreACredentialsIssue() {
        // Three failure cases: a property missing entirely names only the property; a variable
        // that is named but unset names both variable and property. The test expects EMPTY_VAR to
        // give that same not-found error for az.
        assertCredentialsIssue("s3://backups", ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND.get("s3.secret.env.var"),
                Map.of("s3.keyId.env.var", "S3_KEY_ID"));
        assertCredentialsIssue("s3://backups", ERR_ENV_VAR_VALUE_NOT_FOUND.get("UNSET_VAR", "s3.keyId.env.var"),
                Map.of("s3.keyId.env.var", "UNSET_VAR", "s3.secret.env.var", "S3_SECRET"));
        assertCredentialsIssue("az://backups", ERR_ENV_VAR_VALUE_NOT_FOUND.get("EMPTY_VAR", "az.accountKey.env.var"),
                Map.of("az.accountName.env.var", "AZ_ACCOUNT_NAME", "az.accountKey.env.var", "EMPTY_VAR"));
    }

    @Test
    void gsCredentialsComeFromTheKeyFileThatIsNamedOrThatAVariableNames() throws Exception {
        // The first map names the key file directly; the second names an environment variable,
        // GS_CREDENTIALS, instead.
        for (Map<String, String> properties : List.of(
                Map.of("gs.credentials.path", KEY_FILE), Map.of("gs.credentials.env.var", "GS_CREDENTIALS"))) {
            try (BackupStorage storage = storage("gs://backups", properties)) {
                // An exists call on an unknown name is enough to show the credentials were
                // accepted and a request went through.
                assertFalse(storage.exists("unknown.bak"));
            }
        }
        // A key path that does not exist is reported apart from one that exists but cannot be
        // parsed.
        assertCredentialsIssue("gs://backups", ERR_FILE_CREDENTIALS_NOT_FOUND.get("no/such/key.json"),
                Map.of("gs.credentials.path", "no/such/key.json"));
        // Truncated JSON, an array instead of an object, and an object with only a private key
        // must each fail as a parse error naming the file.
        for (String malformed : List.of("{\"client_email\": ", "[]", "{\"private_key\": \"token\"}")) {
            final Path keyFile = Files.writeString(Files.createTempFile("key", ".json"), malformed);
            assertCredentialsIssue("gs://backups", ERR_FILE_CREDENTIALS_FAILED_TO_PARSE.get(keyFile),
                    Map.of("gs.credentials.path", keyFile.toString()));
            Files.delete(keyFile);
        }
    }

    private static void assertCredentialsIssue(String location, LocalizableMessage inner, Map<String, String> properties) {
        final BackupException e = assertThrows(BackupException.class, () -> storage(location, properties));
        assertEquals(ERR_CREDENTIALS_ISSUE.get(URI.create(location).getScheme(), inner.toString()).toString(),
                e.getMessage());
    }

    /**
     * The scheme of the URI picks the registered provider; an unregistered scheme gives a null
     * provider and so a NullPointerException here.
     */
    private static BackupStorage storage(String location, Map<String, String> properties) throws BackupException {
        final BackupStorageConfig config = new BackupStorageConfig(URI.create(location), properties);
        return SERVER_CONTEXT.getBackupStorageProvider(config.getStorageScheme()).backupStorage(config);
    }

    /**
     * The stream is closed before returning, so callers see a write that the storage has fully
     * received.
     */
    private static void write(BackupStorage storage, String fileName, byte[] content) throws IOException {
        try (OutputStream out = storage.newOutputStream(fileName)) {
            out.write(content);
        }
    }

    /** The temp directories that the plug-in's uploads make. */
    private static List<String> tempDirs() {
        // File.list gives null when tmpdir cannot be listed, and then List.of throws
        // NullPointerException.
        return List.of(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("backup")));
    }
}
