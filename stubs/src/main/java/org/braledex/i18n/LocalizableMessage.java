// Stand-in for the directory server's i18n library: only the members the plug-in calls.
package org.braledex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/** A message of a resource bundle with its arguments; its text is the bundle's, formatted. */
public final class LocalizableMessage {
    private final Class<?> owner;
    private final String resourceName;
    private final String key;
    private final Object[] args;

    LocalizableMessage(Class<?> owner, String resourceName, String key, Object[] args) {
        this.owner = owner;
        this.resourceName = resourceName;
        this.key = key;
        this.args = args;
    }

    @Override
    public String toString() {
        final ResourceBundle bundle = ResourceBundle.getBundle(resourceName, Locale.ROOT, owner.getClassLoader());
        return String.format(bundle.getString(key), args);
    }
}
