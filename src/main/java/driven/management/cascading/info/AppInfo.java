/*
 * Describes the running application and its host for reporting. Identity, name, version, tags and
 * jar path come from the Cascading application properties map it is built with. Plugin and
 * protocol versions are read from and written into that same map, and the setters change the map
 * passed to the constructor, not a copy. The remaining values are read live from JVM system
 * properties, the default locale and the runtime. Only the process id and the local host address
 * are cached: each is looked up on first use and kept once found, and a lookup that throws is not
 * tried again.
 */
package driven.management.cascading.info;

import cascading.property.AppProps;
import cascading.property.PropertyUtil;
import cascading.util.Version;

import driven.management.rest.PluginAware;
import driven.management.util.ReflectUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppInfo extends Info implements PluginAware {
    private Map<Object, Object> properties;

    // Cached so the lookups are only attempted once.
    private Integer pid = null;
    private boolean noPid = false;
    private InetAddress localHost;
    private boolean noHost = false;

    public AppInfo( Map<Object, Object> properties ) {
        this( null, properties );
    }

    AppInfo( InfoFactory infoFactory, Map<Object, Object> properties ) {
        super( infoFactory );
        this.properties = properties;
    }

    @Override
    public String getID() {
        // The ID, name, version, tags and jar path all come from AppProps over the same map on
        // each call, so they follow any later change to it.
        return AppProps.getApplicationID( properties );
    }

    @Override
    public String getDocumentParentID() {
        // An application is its own document parent, so both IDs are the same value.
        return getID();
    }

    @Override
    public String getName() {
        return AppProps.getApplicationName( properties );
    }

    public String getVersion() {
        return AppProps.getApplicationVersion( properties );
    }

    @Override
    public String getMessagingProtocolVersion() {
        // String.valueOf turns a missing key into the text "null" rather than a null reference;
        // getPluginVersion behaves the same way.
        return String.valueOf(
          properties.get( "cascading.management.document.service.messaging.protocol.version" ) );
    }

    @Override
    public void setMessagingProtocolVersion( String protocolVersion ) {
        // Writes under the same key the getter reads, so a later call to the getter returns this
        // value as text.
        properties.put( "cascading.management.document.service.messaging.protocol.version", protocolVersion );
    }

    @Override
    public String getPluginVersion() {
        return String.valueOf(
          properties.get( "cascading.management.document.service.plugin.version" ) );
    }

    public String getPluginJarPath() {
        // Resolved from where the AppInfo class itself was loaded, so it locates this plugin's
        // code, unlike getJarPath, which reports the application's jar from the properties.
        return ReflectUtil.findContainingJar( AppInfo.class );
    }

    @Override
    public void setPluginVersion( String pluginVersion ) {
        properties.put( "cascading.management.document.service.plugin.version", pluginVersion );
    }

    public String getTags() {
        return AppProps.getApplicationTags( properties );
    }

    public String getJarPath() {
        return AppProps.getApplicationJarPath( properties );
    }

    public String getFrameworks() {
        // Calls AppProps.getApplicationFrameworks by reflection, with the properties map as its
        // single Map argument, and casts the result to String.
        return (String) ReflectUtil.invokeStaticMethodIfExists( AppProps.class,
          "getApplicationFrameworks", new Object[]{properties}, new Class[]{Map.class} );
    }

    public String getCascadingVersion() {
        // The Cascading library's own version string, independent of the properties map.
        return Version.getVersionString();
    }

    public String getAgentVersion() {
        // Agent values come only from the properties map, and are null when the key is unset.
        return PropertyUtil
          .getProperty( properties, "driven.agent.version", (String) null );
    }

    public String getAgentJarPath() {
        return PropertyUtil
          .getProperty( properties, "driven.agent.jar.path", (String) null );
    }

    public String getCommand() {
        // Each System.getProperty getter reads the live JVM property on every call and returns
        // null when that property is not set.
        return System.getProperty( "sun.java.command" );
    }

    public String getClasspath() {
        return System.getProperty( "java.class.path" );
    }

    public String getJavaClassVersion() {
        return System.getProperty( "java.class.version" );
    }

    public String getCompiler() {
        return System.getProperty( "java.compiler" );
    }

    public String getJavaHome() {
        return System.getProperty( "java.home" );
    }

    public String getTempDir() {
        return System.getProperty( "java.io.tmpdir" );
    }

    public String getJavaInterpreterVersion() {
        return System.getProperty( "java.version" );
    }

    public String getJavaVendor() {
        return System.getProperty( "java.vendor" );
    }

    public String getJavaVendorURL() {
        return System.getProperty( "java.vendor.url" );
    }

    public String getLineSeparator() {
        return System.getProperty( "line.separator" );
    }

    public String getOSName() {
        return System.getProperty( "os.name" );
    }

    public String getOSArch() {
        return System.getProperty( "os.arch" );
    }

    public String getOSVersion() {
        return System.getProperty( "os.version" );
    }

    public String getPathSeparator() {
        return System.getProperty( "path.separator" );
    }

    public String getUserDir() {
        return System.getProperty( "user.dir" );
    }

    public String getUserHome() {
        return System.getProperty( "user.home" );
    }

    public String getUserLanguage() {
        return System.getProperty( "user.language" );
    }

    public String getUserName() {
        return System.getProperty( "user.name" );
    }

    public String getUserRegion() {
        return System.getProperty( "user.region" );
    }

    public String getUserTimezone() {
        return System.getProperty( "user.timezone" );
    }

    public String getLocaleLanguage() {
        // Locale parts come from the JVM default locale and are empty strings when that part is
        // not defined, for example a locale without a variant.
        return Locale.getDefault().getLanguage();
    }

    public String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLocaleVariant() {
        return Locale.getDefault().getVariant();
    }

    public String getFileEncoding() {
        return System.getProperty( "file.encoding" );
    }

    public String getFileEncodingPkg() {
        return System.getProperty( "file.encoding.pkg" );
    }

    public String getFileSeparator() {
        return System.getProperty( "file.separator" );
    }

    public Long getMaxMemory() {
        // Maximum heap the JVM will try to use, in bytes; it is Long.MAX_VALUE when there is no
        // limit.
        return Runtime.getRuntime().maxMemory();
    }

    public Integer getPid() {
        // The lookup runs only while pid is null and no earlier attempt has thrown; otherwise the
        // cached value is returned as is.
        if( !noPid && pid == null ) {
            try {
                RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
                // The runtime name must be digits, then "@", then more text: "4711@worker1" yields
                // 4711. A name of any other shape leaves pid null without setting noPid, so the
                // next call tries again.
                Pattern pattern = Pattern.compile( "^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE );
                Matcher matcher = pattern.matcher( runtimeBean.getName() );
                if( matcher.matches() ) {
                    // A digit run too large for an int makes parseInt throw, and the catch below
                    // then marks the pid as unavailable.
                    pid = new Integer( Integer.parseInt( matcher.group( 1 ) ) );
                }
            }
            catch( Throwable t ) {
                // Remember the failure so the lookup is not retried.
                noPid = true;
            }
            return pid;
        }
        else {
            return pid;
        }
    }

    public String getHostName() {
        // Both host getters share the cached address and return null once the lookup has failed.
        if( getInetAddress() == null )
            return null;
        else
            return getInetAddress().getHostName();
    }

    public String getIPAddress() {
        if( getInetAddress() == null )
            return null;
        else
            return getInetAddress().getHostAddress();
    }

    private InetAddress getInetAddress() {
        // InetAddress.getLocalHost either returns an address or throws, so each instance performs
        // this lookup at most once.
        if( !noHost && localHost == null ) {
            try {
                localHost = InetAddress.getLocalHost();
            }
            catch( Throwable t ) {
                // Remember the failure so the lookup is not retried.
                noHost = true;
            }
            return localHost;
        }
        else {
            return localHost;
        }
    }
}
