// Stand-in for the sing-box engine's Java binding ("libbox"), which no registry here serves:
// a configured engine instance. start() opens the TUN through the platform; close() stops it.
package libbox;

import org.json.JSONObject;

public final class BoxService {
    private final JSONObject tunInbound;
    private final PlatformInterface platform;
    private boolean started;
    private volatile boolean closed;

    BoxService(JSONObject tunInbound, PlatformInterface platform) {
        this.tunInbound = tunInbound;
        this.platform = platform;
    }

    /** Hands the tun inbound's settings to the platform; fails if the platform cannot open the TUN. */
    public void start() throws Exception {
        synchronized (this) {
            if (closed) throw new IllegalStateException("service is closed");
            if (started) throw new IllegalStateException("service already started");
            started = true;
        }
        int fd = platform.openTun(new TunOptions(tunInbound));
        if (fd < 0) throw new IllegalStateException("openTun returned an invalid descriptor: " + fd);
    }

    /** Stops the service; later calls do nothing. The descriptor stays owned by the platform. */
    public void close() {
        // Only sets a flag in this stub; the real service also stops the running engine.
        closed = true;
    }
}
