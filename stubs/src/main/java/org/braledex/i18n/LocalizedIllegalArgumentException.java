// Stand-in for the directory server's i18n library: only the members the plug-in calls.
package org.braledex.i18n;

/** An {@link IllegalArgumentException} whose message is a {@link LocalizableMessage}. */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {
    public LocalizedIllegalArgumentException(LocalizableMessage message) {
        super(message.toString());
    }
}
