/*
 * Runs a calls file from start to end. It builds a Device, acts out each non-blank line as a JSON
 * object in file order, lets the app run for 100 ms after every line, and finishes the device when
 * the file ends.
 */
package com.jalnorex.teleyou;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app on the example's device and acts out the file named by -Dcalls, one
 * JSON object a line (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.WebContent.class)
public class Start {
    /** Time for an answer to reach the web content before the next line is acted out. */
    private static final long SETTLE_MS = 100;

    @Test
    public void run() throws Exception {
        Device device = new Device();
        // Without the calls property, Path.of(null) throws NullPointerException.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            device.act(new JSONObject(line));
            device.run(SETTLE_MS);
        }
        device.finish();
    }
}
