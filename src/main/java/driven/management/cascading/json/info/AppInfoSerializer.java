/*
 * Writes an AppInfo as one JSON object. It opens the object, lets the base InfoSerializer write
 * its shared body fields, and then adds the app's type, id and name, plugin and agent details,
 * tags, and a fixed set of JVM and host properties before closing. The plugin jar, agent jar and
 * app jar paths are each split into a parent directory field and a file name field, and each pair
 * is skipped when its path is null. The protocol config inherited from the base class decides
 * whether the command is written, which default tags are merged in, and whether tags are
 * lowercased.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.AppInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.SystemFields;
import driven.management.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class AppInfoSerializer extends InfoSerializer<AppInfo>
  {
  @Override
  public Class<AppInfo> handledType()
    {
    // Returning AppInfo.class tells Jackson which value type this serializer covers when it is
    // registered without an explicit class.
    return AppInfo.class;
    }

  @Override
  public void serialize( AppInfo appInfo, JsonGenerator generator, SerializerProvider serializerProvider ) throws IOException
    {
    // The object is opened before writeBody so the base fields land inside it, and writeEndObject
    // at the end closes it.
    generator.writeStartObject();

    super.writeBody( appInfo, generator, serializerProvider );

    generator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    generator.writeStringField( CascadingFields.ID, appInfo.getID() );
    generator.writeStringField( CascadingFields.NAME, appInfo.getName() );

    generator.writeStringField( "messagingProtocolVersion", appInfo.getMessagingProtocolVersion() );
    generator.writeStringField( "pluginVersion", appInfo.getPluginVersion() );

    // The path is split with java.io.File: "/opt/lib/plugin.jar" gives pluginJarPath "/opt/lib"
    // and pluginJarName "plugin.jar". A bare "plugin.jar" has no parent, so pluginJarPath is
    // written as JSON null.
    String path = appInfo.getPluginJarPath();
    if( path != null )
      {
      File file = new File( path );
      generator.writeStringField( "pluginJarPath", file.getParent() );
      generator.writeStringField( "pluginJarName", file.getName() );
      }

    // When the config suppresses the command, the field is left out entirely rather than written
    // as null.
    if( !getProtocolConfig().isSuppressCommand() )
      generator.writeStringField( InfoFields.COMMAND, appInfo.getCommand() );

    // Config default tags are merged with the app's own tags before the empty check, so default
    // tags alone are enough to produce the tags fields.
    String tags = SerializerUtils.mergeTags( getProtocolConfig().getDefaultTags(), appInfo.getTags() );

    if( !StringUtil.isEmpty( tags ) )
      {
      // Lowercasing happens before both writes, so the TAGS field and the domain tags derived from
      // it always agree in case.
      if( !getProtocolConfig().isMixedCaseTagsAllowed() )
        tags = StringUtil.toLowerCase( tags );

      generator.writeStringField( InfoFields.TAGS, tags );
      SerializerUtils.writeDomainTags( generator, tags );
      }

    generator.writeStringField( InfoFields.VERSION, appInfo.getVersion() );
    generator.writeStringField( InfoFields.CASCADING_VERSION, appInfo.getCascadingVersion() );
    generator.writeStringField( InfoFields.FRAMEWORKS, appInfo.getFrameworks() );
    generator.writeStringField( InfoFields.AGENT_VERSION, appInfo.getAgentVersion() );
    
    // The agent jar path is split into parent and name the same way as the plugin jar path above,
    // and is omitted when null.
    String agentJarPath = appInfo.getAgentJarPath();
    if( agentJarPath != null )
      {
      File file = new File( agentJarPath );
      generator.writeStringField( InfoFields.AGENT_JAR_PATH, file.getParent() );
      generator.writeStringField( InfoFields.AGENT_JAR_NAME, file.getName() );
      }

    // The application jar path gets the same split, and is omitted when null.
    String jarPath = appInfo.getJarPath();
    if( jarPath != null )
      {
      File file = new File( jarPath );
      generator.writeStringField( InfoFields.JAR_PATH, file.getParent() );
      generator.writeStringField( InfoFields.JAR_NAME, file.getName() );
      }

    // write system properties
    // The classpath goes out as one unsplit string.
    generator.writeStringField( SystemFields.CLASSPATH, appInfo.getClasspath() ); // flat string
    generator.writeStringField( SystemFields.JAVA_CLASS_VERSION, appInfo.getJavaClassVersion() );
    generator.writeStringField( SystemFields.JAVA_COMPILER, appInfo.getCompiler() );
    generator.writeStringField( SystemFields.JAVA_HOME, appInfo.getJavaHome() );
    generator.writeStringField( SystemFields.JAVA_IO_TEMP_DIR, appInfo.getTempDir() );
    generator.writeStringField( SystemFields.JAVA_INTERP_VERSION, appInfo.getJavaInterpreterVersion() );
    generator.writeStringField( SystemFields.JAVA_VENDOR, appInfo.getJavaVendor() );
    generator.writeStringField( SystemFields.JAVA_VENDOR_URL, appInfo.getJavaVendorURL() );
    generator.writeStringField( SystemFields.LINE_SEP, appInfo.getLineSeparator() );
    generator.writeStringField( SystemFields.OS_NAME, appInfo.getOSName() );
    generator.writeStringField( SystemFields.OS_ARCH, appInfo.getOSArch() );
    generator.writeStringField( SystemFields.OS_VERSION, appInfo.getOSVersion() );
    generator.writeStringField( SystemFields.PATH_SEP, appInfo.getPathSeparator() );
    generator.writeStringField( SystemFields.USER_DIR, appInfo.getUserDir() );
    generator.writeStringField( SystemFields.USER_HOME, appInfo.getUserHome() );
    generator.writeStringField( SystemFields.USER_LANG, appInfo.getUserLanguage() );
    generator.writeStringField( SystemFields.USER_REGION, appInfo.getUserRegion() );
    generator.writeStringField( SystemFields.USER_TIMEZONE, appInfo.getUserTimezone() );
    generator.writeStringField( SystemFields.LOCALE_LANGUAGE, appInfo.getLocaleLanguage() );
    generator.writeStringField( SystemFields.LOCALE_COUNTRY, appInfo.getLocaleCountry() );
    generator.writeStringField( SystemFields.LOCALE_VARIANT, appInfo.getLocaleVariant() );
    generator.writeStringField( SystemFields.FILE_ENCODING, appInfo.getFileEncoding() );
    generator.writeStringField( SystemFields.FILE_ENCODING_PKG, appInfo.getFileEncodingPkg() );
    generator.writeStringField( SystemFields.FILE_SEPARATOR, appInfo.getFileSeparator() );

    generator.writeNumberField( SystemFields.JVM_MAX_MEMORY, appInfo.getMaxMemory() );

    // PID, IP address and host name are optional. Each field is omitted, not written as null, when
    // its getter returns null.
    if( appInfo.getPid() != null )
      generator.writeNumberField( SystemFields.PID, appInfo.getPid() );

    if( appInfo.getIPAddress() != null )
      generator.writeStringField( SystemFields.IP_ADDRESS, appInfo.getIPAddress() );

    if( appInfo.getHostName() != null )
      generator.writeStringField( SystemFields.HOST_NAME, appInfo.getHostName() );

    // The owner is written after all app and system fields, just before the object is closed.
    SerializerUtils.writeOwner( generator );

    generator.writeEndObject();
    }


  }
