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
        // The bridge needs a created service; Robolectric builds one without a device.
        bridge = new LibboxNativeBridge(Robolectric.buildService(DalbeTorVpnService.class).create().get());
    }

    @After
    public void tearDown() {
        // Closed after every test so one bridge never leaks into the next.
        bridge.close();
    }

    @Test
    public void startRejectsEmptyConfigs() {
        long begin = System.currentTimeMillis();
        try {
            bridge.start("  ");
            fail("start accepted a blank config");
        } catch (Exception e) {
            assertEquals(IllegalArgumentException.class, e.getClass());
            assertEquals("empty sing-box config", e.getMessage());
            // A blank config must fail in validation, well before any wait for the TUN interface.
            assertTrue("failed without waiting for the TUN timeout", System.currentTimeMillis() - begin < 20_000);
        }
    }
}
