/* Stand-in for a library's record of the running Java version; API_VERSION is null when it is unknown. */
package support;

public final class PlatformVersion {
    public static final Integer API_VERSION = Integer.getInteger("java.specification.version");
}
