/*
 * Drives the app through the test device and checks four things: each plugin answers its probe
 * call with success and its expected data key, the menu key reaches the web content, and Immersive
 * enter and exit hide and then restore the system bars.
 */
package com.jalnorex.teleyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchRegistersEveryPluginAndForwardsTheMenuKey() throws Exception {
        // Each row is plugin, method, and the key its data must carry, so a plugin that fails or
        // answers the wrong shape breaks the assertion in the loop.
        String[][] calls = {
            {"AppUpdate", "canInstall", "allowed"},
            {"DeviceType", "isTv", "tv"},
            {"PictureInPicture", "isSupported", "supported"},
            {"Cast", "isAvailable", "available"},
            {"Downloads", "freeSpace", "bytes"},
        };
        for (String[] call : calls) {
            JSONObject answer = device.answer(device.call(call[0], call[1], null));
            assertTrue(call[0] + ": " + answer, answer.getBoolean("success") && answer.getJSONObject("data").has(call[2]));
        }
        // The test device is not a TV, so tv must be false rather than merely present.
        assertEquals(false, device.answer(device.call("DeviceType", "isTv", null)).getJSONObject("data").get("tv"));
        assertTrue(device.answer(device.call("Immersive", "exit", null)).getBoolean("success"));

        device.act(new JSONObject().put("key", KeyEvent.KEYCODE_MENU));
        assertTrue(device.shown.get(device.shown.size() - 1).contains("new KeyboardEvent('keydown',init)"));
        // ContextMenu must appear exactly once among the shown lines, so one menu key press is
        // handled once.
        assertEquals(1, device.shown.stream().filter(line -> line.contains("ContextMenu")).count());
    }

    @Test
    public void immersiveHidesAndShowsTheSystemBars() throws Exception {
        assertTrue(device.answer(device.call("Immersive", "enter", null)).getBoolean("success"));
        // Masking with both bar types: after enter both bits must be clear, giving 0, and after
        // exit both must be set, giving bars itself.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, device.app.get().getWindow().getInsetsController().getRequestedVisibleTypes() & bars);

        assertTrue(device.answer(device.call("Immersive", "exit", null)).getBoolean("success"));
        assertEquals(bars, device.app.get().getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }
}
