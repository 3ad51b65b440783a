// Stand-in for the directory server: only the members the plug-in and the example use.
package org.evdevex.server.backup;

import org.braledex.i18n.LocalizableMessage;

/** Thrown when a backup storage cannot be had or used. */
public class BackupException extends Exception {
    public BackupException(LocalizableMessage message, Throwable cause) {
        super(message.toString(), cause);
    }
}
