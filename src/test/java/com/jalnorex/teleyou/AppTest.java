/*
 * Base class for app tests. Before each test it clears DownloadEngine's static instance field by
 * reflection and launches a new Device. After each test it finishes the device.
 */
package com.jalnorex.teleyou;

import com.jalnorex.teleyou.downloads.DownloadEngine;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test launches the app afresh on the example's device; the engine singleton is not kept across tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.WebContent.class)
public abstract class AppTest {
    protected Device device;

    @Before
    public void launch() throws Exception {
        // Looked up by name, so renaming the field makes every test fail with
        // NoSuchFieldException.
        Field instance = DownloadEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The reset comes before the Device because the constructor launches MainActivity.
        device = new Device();
    }

    @After
    public void finish() {
        device.finish();
    }
}
