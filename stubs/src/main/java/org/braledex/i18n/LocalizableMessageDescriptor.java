// Stand-in for the directory server's i18n library: only the members the plug-in calls.
package org.braledex.i18n;

/** Names a message of a resource bundle; {@code get} fills in its arguments. */
public abstract class LocalizableMessageDescriptor {
    private final Class<?> owner;
    private final String resourceName;
    private final String key;

    LocalizableMessageDescriptor(Class<?> owner, String resourceName, String key, int ordinal) {
        this.owner = owner;
        this.resourceName = resourceName;
        this.key = key;
    }

    LocalizableMessage message(Object... args) {
        return new LocalizableMessage(owner, resourceName, key, args);
    }

    /** A message with one argument. */
    public static final class Arg1<T1> extends LocalizableMessageDescriptor {
        public Arg1(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1) {
            return message(a1);
        }
    }

    /** A message with two arguments. */
    public static final class Arg2<T1, T2> extends LocalizableMessageDescriptor {
        public Arg2(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2) {
            return message(a1, a2);
        }
    }
}
