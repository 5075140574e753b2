package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host and shows that the bridge and all ten plugins are up; the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static final String[] PLUGINS = {
        "IxvevanGoogleAuth", "IxvevanRuntime", "IxvevanScreen", "IxvevanAssist", "IxvevanSecureStore",
        "IxvevanMessageDb", "IxvevanPlayer", "IxvevanCall", "IxvevanAppLock", "IxvevanAttest"
    };

    @Test
    public void mainActivityStartsTheBridgeWithEveryPlugin() {
        Page page = Page.open();
        assertNotNull(page.bridge.getWebView());
        System.out.println("bridge up at " + page.bridge.getLocalUrl());
        for (String plugin : PLUGINS) {
            assertNotNull(plugin, page.bridge.getPlugin(plugin));
            System.out.println("plugin up: " + plugin);
        }
        assertTrue(MainActivity.visible);
        assertEquals(true, page.call("IxvevanMessageDb", "ping").ok);
    }
}
