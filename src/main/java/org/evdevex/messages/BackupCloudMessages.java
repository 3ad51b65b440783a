/*
 * Declares constant message descriptors for the backup-cloud errors, all tied to one resource
 * name, in a final class that cannot be instantiated.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;

public final class BackupCloudMessages
{
  /**
   * Every descriptor below passes this same resource name, and resourceName returns it.
   */
  private static final String RESOURCE = "org.evdevex.messages.backup_cloud";

  private BackupCloudMessages()
  {
    // private constructor
  }

  /**
   * @return the resource name.
   */
  public static String resourceName()
  {
    return RESOURCE;
  }

  /**
   * Each key ends in the number passed as the last argument, here _1 with 1, rising by one per
   * entry, so a new entry would take 8.
   */
  public static final Arg1<Object> ERR_FILE_CREDENTIALS_NOT_FOUND =
      new Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_FILE_CREDENTIALS_NOT_FOUND_1", 1);
  public static final Arg1<Object>  ERR_FILE_CREDENTIALS_FAILED_TO_PARSE =
      new Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_FILE_CREDENTIALS_FAILED_TO_PARSE_2", 2);
  /**
   * Arg2 descriptors are typed for two Object arguments, and Arg1 descriptors for one.
   */
  public static final Arg2<Object, Object>  ERR_INITIALIZE_PLUGIN =
      new Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_INITIALIZE_PLUGIN_3", 3);
  public static final Arg2<Object, Object> ERR_CREDENTIALS_ISSUE =
      new Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_CREDENTIALS_ISSUE_4", 4);
  public static final Arg1<Object>  ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND =
      new Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND_5", 5);
  public static final Arg2<Object, Object> ERR_ENV_VAR_VALUE_NOT_FOUND =
      new Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_ENV_VAR_VALUE_NOT_FOUND_6", 6);
  public static final Arg2<Object, Object> ERR_NO_CLOUD_FILE_FOUND =
      new Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_NO_CLOUD_FILE_FOUND_7", 7);
}
