/*
 * Registers three backup storage providers, for the schemes "gs", "s3" and "az", with the server
 * context when the plugin is initialized, and deregisters the same list when it is finalized. Each
 * provider holds a factory that turns a backup storage config into a jclouds BlobStoreContext. The
 * factory runs only when a storage is requested, not at registration. The Google Cloud Storage
 * factory reads a JSON key file whose path comes from a config property or from an environment
 * variable named by another property. The S3 and Azure factories read an identity and a secret
 * from environment variables through CloudUtils.
 */
package com.braledex.opendj.server.backup.cloud;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.CredentialNotFoundException;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.PluginCfg;
import org.jclouds.ContextBuilder;
import org.jclouds.aws.s3.AWSS3ProviderMetadata;
import org.jclouds.azureblob.AzureBlobProviderMetadata;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.domain.Credentials;
import org.jclouds.googlecloud.GoogleCredentialsFromJson;
import org.jclouds.googlecloudstorage.GoogleCloudStorageProviderMetadata;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.api.plugin.DirectoryServerPlugin;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupStorageConfig;

/**
 * Plugin initializer for the cloud storage implementation.
 */
public final class CloudStoragePlugin extends DirectoryServerPlugin<PluginCfg> {

    /**
     * Each scheme string is what its provider returns from getStorageScheme. Each property
     * constant is a key looked up in BackupStorageConfig, and the ".env.var" keys hold the name of
     * an environment variable, not the secret itself.
     */
    private static final String GCP_STORAGE_SCHEME = "gs";
    private static final String GCP_CREDENTIALS_PATH_PROPERTY = "gs.credentials.path";
    private static final String GCP_CREDENTIALS_ENV_VAR_PROPERTY = "gs.credentials.env.var";
    private static final String AWS_S3_STORAGE_SCHEME = "s3";
    private static final String AWS_USER_ENV_VAR_PROPERTY = "s3.keyId.env.var";
    private static final String AWS_SECRET_ENV_VAR_PROPERTY = "s3.secret.env.var";
    private static final String AZURE_STORAGE_SCHEME = "az";
    private static final String AZURE_USER_ENV_VAR_PROPERTY = "az.accountName.env.var";
    private static final String AZURE_SECRET_ENV_VAR_PROPERTY = "az.accountKey.env.var";

    /**
     * Built once per plugin instance during field initialization, so registration and
     * deregistration both act on the identical provider objects.
     */
    private final List<CloudStorageProvider> cloudStorageProviders =
            List.of(newGcpCloudStorageProvider(), newAwsS3CloudStorageProvider(), newAzureCloudStorageProvider());

    @Override
    public void initializePlugin(Set<PluginType> pluginTypes, PluginCfg configuration) throws ConfigException {
        // Any plugin type other than INITIALIZATION rejects the configuration before anything is
        // registered, so a failed check leaves no provider registered.
        for (PluginType pluginType : pluginTypes) {
            if (pluginType != PluginType.INITIALIZATION) {
                throw new ConfigException(
                        BackupCloudMessages.ERR_INITIALIZE_PLUGIN.get(pluginType, PluginType.INITIALIZATION));
            }
        }
        this.cloudStorageProviders.forEach(getServerContext()::registerBackupStorageProvider);
    }

    @Override
    public void finalizePlugin() {
        this.cloudStorageProviders.forEach(getServerContext()::deregisterBackupStorageProvider);
    }

    private CloudStorageProvider newGcpCloudStorageProvider() {
        // The lambda defers context creation until a storage is requested, so missing or bad
        // credentials are not detected at plugin start.
        return new CloudStorageProvider(GCP_STORAGE_SCHEME, config -> newGoogleBlobStoreContext(config));
    }

    private BlobStoreContext newGoogleBlobStoreContext(BackupStorageConfig config) throws CredentialException {
        try {
            // An explicit "gs.credentials.path" wins. Only when it is absent is the path read from
            // the environment variable named by "gs.credentials.env.var". getEnvVar throws
            // LocalizedIllegalArgumentException if that property or variable is missing, and the
            // outer catch handles it.
            var credentialsPathValue = config.getProperty(GCP_CREDENTIALS_PATH_PROPERTY);
            if (credentialsPathValue == null) {
                credentialsPathValue = CloudUtils.getEnvVar(config, GCP_CREDENTIALS_ENV_VAR_PROPERTY);
            }
            final Path credentialsFile = Paths.get(credentialsPathValue);
            // A missing file gets its own not-found message. A file that exists but cannot be read
            // falls through to the parse-failure message below.
            if (!Files.exists(credentialsFile)) {
                throw new CredentialNotFoundException(
                        BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND.get(credentialsPathValue).toString());
            }
            try {
                final var credentialsContent = Files.readString(credentialsFile);
                // The key file JSON yields an identity and a credential, which are passed
                // unchanged to the jclouds context builder.
                final Credentials credentials = new GoogleCredentialsFromJson(credentialsContent).get();
                return ContextBuilder.newBuilder(new GoogleCloudStorageProviderMetadata())
                        .credentials(credentials.identity, credentials.credential)
                        .build(BlobStoreContext.class);
            } catch (IOException | JsonParseException | IllegalStateException | NullPointerException e) {
                // Read failures and parse failures, also of a file that is not a key file, are
                // reported as the same credential error; the cause is not kept.
                throw new CredentialException(
                        BackupCloudMessages.ERR_FILE_CREDENTIALS_FAILED_TO_PARSE.get(credentialsFile).toString());
            }
        } catch (LocalizedIllegalArgumentException e) {
            // Turns a failure in getEnvVar into the CredentialException that the factory signature
            // allows, keeping only the localized message.
            throw new CredentialException(e.getLocalizedMessage());
        }
    }

    private CloudStorageProvider newAwsS3CloudStorageProvider() {
        return new CloudStorageProvider(AWS_S3_STORAGE_SCHEME, config -> newAwsBlobStoreContext(config));
    }

    private BlobStoreContext newAwsBlobStoreContext(BackupStorageConfig config) throws CredentialException {
        // The S3 access key id is the identity and the secret is the credential. Both are read
        // from environment variables whose names are held under the "s3." properties.
        return CloudUtils.newBlobStoreContext(
                config, new AWSS3ProviderMetadata(), AWS_USER_ENV_VAR_PROPERTY, AWS_SECRET_ENV_VAR_PROPERTY);
    }

    private CloudStorageProvider newAzureCloudStorageProvider() {
        return new CloudStorageProvider(AZURE_STORAGE_SCHEME, config -> newAzureBlobStoreContext(config));
    }

    private BlobStoreContext newAzureBlobStoreContext(BackupStorageConfig config) throws CredentialException {
        // The Azure account name is the identity and the account key is the credential, read the
        // same way as for S3 but under the "az." properties.
        return CloudUtils.newBlobStoreContext(
                config, new AzureBlobProviderMetadata(), AZURE_USER_ENV_VAR_PROPERTY, AZURE_SECRET_ENV_VAR_PROPERTY);
    }
}
