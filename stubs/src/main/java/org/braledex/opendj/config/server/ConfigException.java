// Stand-in for the directory server's configuration library: only the members the plug-in calls.
package org.braledex.opendj.config.server;

import org.braledex.i18n.LocalizableMessage;

/** Thrown when a configuration cannot be applied. */
public class ConfigException extends Exception {
    public ConfigException(LocalizableMessage message) {
        super(message.toString());
    }
}
