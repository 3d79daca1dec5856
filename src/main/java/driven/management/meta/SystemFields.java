/*
 * Declares key names for facts about the running JVM and host: system properties, default locale,
 * file encoding, maximum memory, process id, IP address and host name. Each key is built by
 * MetaBase.createMetaMapping with AppMeta as its only class.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;

/**
 * Extends no base class, unlike StatsFields and TapFields, so only the keys declared here are
 * reachable through it.
 */
public class SystemFields
  {
  // System -> Properties
  public static final String CLASSPATH = MetaBase.createMetaMapping("classpath", AppMeta.class);
  public static final String JAVA_CLASS_VERSION = MetaBase.createMetaMapping("javaClassVersion", AppMeta.class);
  public static final String JAVA_COMPILER = MetaBase.createMetaMapping("javaCompiler", AppMeta.class);
  public static final String JAVA_HOME = MetaBase.createMetaMapping("javaHome", AppMeta.class);
  /**
   * The name passed to createMetaMapping is javaIoTmpdir, which is not a spelling of the field
   * name.
   */
  public static final String JAVA_IO_TEMP_DIR = MetaBase.createMetaMapping("javaIoTmpdir", AppMeta.class);
  /**
   * Registered under the longer name javaInterpreterVersion.
   */
  public static final String JAVA_INTERP_VERSION = MetaBase.createMetaMapping("javaInterpreterVersion", AppMeta.class);
  public static final String JAVA_VENDOR = MetaBase.createMetaMapping("javaVendor", AppMeta.class);
  public static final String JAVA_VENDOR_URL = MetaBase.createMetaMapping("javaVendorUrl", AppMeta.class);
  /**
   * LINE_SEP and PATH_SEP below are registered as lineSeparator and pathSeparator.
   */
  public static final String LINE_SEP = MetaBase.createMetaMapping("lineSeparator", AppMeta.class);
  public static final String OS_NAME = MetaBase.createMetaMapping("osName", AppMeta.class);
  public static final String OS_ARCH = MetaBase.createMetaMapping("osArch", AppMeta.class);
  public static final String OS_VERSION = MetaBase.createMetaMapping("osVersion", AppMeta.class);
  public static final String PATH_SEP = MetaBase.createMetaMapping("pathSeparator", AppMeta.class);
  public static final String USER_DIR = MetaBase.createMetaMapping("userDir", AppMeta.class);
  public static final String USER_HOME = MetaBase.createMetaMapping("userHome", AppMeta.class);
  public static final String USER_LANG = MetaBase.createMetaMapping("userLanguage", AppMeta.class);
  public static final String USER_REGION = MetaBase.createMetaMapping("userRegion", AppMeta.class);
  public static final String USER_TIMEZONE = MetaBase.createMetaMapping("userTimezone", AppMeta.class);

  // System -> locale
  public static final String LOCALE_LANGUAGE = MetaBase.createMetaMapping("localeLanguage", AppMeta.class);
  /**
   * The locale is split into three keys (language, country and variant) rather than one combined
   * value.
   */
  public static final String LOCALE_COUNTRY = MetaBase.createMetaMapping("localeCountry", AppMeta.class);
  public static final String LOCALE_VARIANT = MetaBase.createMetaMapping("localeVariant", AppMeta.class);

  // System -> Encoding
  public static final String FILE_ENCODING = MetaBase.createMetaMapping("fileEncoding", AppMeta.class);
  public static final String FILE_ENCODING_PKG = MetaBase.createMetaMapping("fileEncodingPkg", AppMeta.class);
  /**
   * Sits in the encoding group but is a separate key from PATH_SEP.
   */
  public static final String FILE_SEPARATOR = MetaBase.createMetaMapping("fileSeparator", AppMeta.class);

  // Memory
  public static final String JVM_MAX_MEMORY = MetaBase.createMetaMapping("jvmMaxMemory", AppMeta.class);

  // Network
  public static final String PID = MetaBase.createMetaMapping("pid", AppMeta.class);
  public static final String IP_ADDRESS = MetaBase.createMetaMapping("ipAddress", AppMeta.class);
  public static final String HOST_NAME = MetaBase.createMetaMapping("hostName", AppMeta.class);

  }
