// Stand-in for the sing-box engine's Java binding ("libbox"), which no registry here serves:
// the callbacks the engine makes into the app. LibboxNativeBridge answers them through a proxy.
package libbox;

/**
 * The real interface declares many more callbacks than openTun.
 */
public interface PlatformInterface {
    /** Builds the Android TUN device from the options and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;
}
