package com.dalbetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibboxNativeBridgeTest {

    private LibboxNativeBridge bridge;

    @Before
    public void setUp() {
        bridge = new LibboxNativeBridge(Robolectric.buildService(DalbeTorVpnService.class).create().get());
    }

    @After
    public void tearDown() {
        bridge.close();
    }

    private Exception startFailure(String config) {
        long begin = System.currentTimeMillis();
        try {
            bridge.start(config);
        } catch (Exception e) {
            assertTrue("failed without waiting for the TUN timeout", System.currentTimeMillis() - begin < 20_000);
            return e;
        }
        throw new AssertionError("start accepted: " + config);
    }

    @Test
    public void startRejectsEmptyAndEngineRefusedConfigs() {
        for (String empty : new String[]{null, "  "}) {
            Exception e = startFailure(empty);
            assertEquals(IllegalArgumentException.class, e.getClass());
            assertEquals("empty sing-box config", e.getMessage());
        }

        Exception refused = startFailure("{\"inbounds\":[],\"outbounds\":[{\"type\":\"direct\"}]}");
        assertEquals("the engine's own error, unwrapped", IllegalArgumentException.class, refused.getClass());
        assertTrue(refused.getMessage(), refused.getMessage().contains("has no tag"));
    }

    @Test
    public void startWithoutVpnConsentFailsWithPermissionError() {
        String tunConfig = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],"
                + "\"auto_route\":true}],\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}";
        Exception e = startFailure(tunConfig);
        assertEquals(IllegalStateException.class, e.getClass());
        assertEquals("android: missing vpn permission", e.getMessage());
    }
}
