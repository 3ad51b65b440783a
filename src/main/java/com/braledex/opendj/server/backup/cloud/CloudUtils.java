/*
 * Helpers shared by the cloud providers: resolving a secret through a config property that names
 * an environment variable, and building a jclouds BlobStoreContext from two such values. It also
 * defines the "/" delimiter used to build and recognize cloud folder prefixes.
 */
package com.braledex.opendj.server.backup.cloud;

import javax.security.auth.login.CredentialException;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.providers.ProviderMetadata;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupStorageConfig;

/**
 * Cloud utils functions.
 */
final class CloudUtils {

    static final String PATH_DELIMITER = "/";

    /**
     * Resolves in two steps, config key to variable name to value. For example, if
     * "s3.keyId.env.var" holds MY_KEY, the value of MY_KEY is returned. An empty variable is
     * rejected like an unset one.
     */
    static String getEnvVar(BackupStorageConfig config, String key) throws LocalizedIllegalArgumentException {
        final var envVarName = config.getProperty(key);
        if (envVarName == null) {
            throw new LocalizedIllegalArgumentException(
                    BackupCloudMessages.ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND.get(key));
        }
        final var envVar = System.getenv(envVarName);
        if (envVar == null || envVar.isEmpty()) {
            throw new LocalizedIllegalArgumentException(
                    BackupCloudMessages.ERR_ENV_VAR_VALUE_NOT_FOUND.get(envVarName, key));
        }
        return envVar;
    }

    static BlobStoreContext newBlobStoreContext(
            BackupStorageConfig config, ProviderMetadata providerMetadata, String userEnvVarProperty,
            String secretEnvVarProperty)
            throws CredentialException {
        try {
            // The identity is resolved before the credential, so when both are missing the error
            // names the identity property.
            final String identity = getEnvVar(config, userEnvVarProperty);
            final String credential = getEnvVar(config, secretEnvVarProperty);

            return ContextBuilder.newBuilder(providerMetadata)
                    .credentials(identity, credential)
                    .build(BlobStoreContext.class);
        } catch (LocalizedIllegalArgumentException e) {
            throw new CredentialException(e.getLocalizedMessage());
        }
    }

    private CloudUtils() {}
}
