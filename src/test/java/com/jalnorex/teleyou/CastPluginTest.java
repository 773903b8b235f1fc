/*
 * Tests the Cast plugin on the device. started() issues a start call, waits for the chooser, then
 * picks a TV or cancels. The tests check that the castState listener reports connection and
 * position before and after stop, that a cancelled chooser fails only its own call, and that
 * CastRules computes the values listed.
 */
package com.jalnorex.teleyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CastPluginTest extends AppTest {

    /**
     * The 100 ms step lets the chooser dialog open before the act, and 2000 ms lets the cast
     * session report. If no answer comes within the wait, answer returns null and this throws.
     */
    private boolean started(JSONObject media, JSONObject chooser) throws Exception {
        String start = device.call("Cast", "start", media);
        device.run(100);
        if (chooser != null) device.act(chooser);
        device.run(2000);
        return device.answer(start).getJSONObject("data").getBoolean("started");
    }

    @Test
    public void castsToThePickedTvAndStops() throws Exception {
        assertTrue(device.answer(device.call("Cast", "isAvailable", null)).getJSONObject("data").getBoolean("available"));
        String state = device.call("Cast", "addListener", new JSONObject().put("eventName", "castState"));

        // Starts at 12.5 seconds.
        JSONObject media = new JSONObject().put("url", "https://example.test/movie.mp4").put("title", "Movie").put("position", 12.5);
        assertTrue(started(media, new JSONObject().put("pick", 0)));
        List<JSONObject> events = device.answers(state);
        JSONObject last = events.get(events.size() - 1).getJSONObject("data");
        assertTrue(last.getBoolean("connected"));
        assertEquals("Living Room TV", last.getString("device"));
        // At least one second past the start position, after the 2000 ms run.
        assertTrue(last.getDouble("position") >= 13.5);

        device.answer(device.call("Cast", "stop", null));
        events = device.answers(state);
        JSONObject ended = events.get(events.size() - 1).getJSONObject("data");
        assertFalse(ended.getBoolean("connected"));
        // After stop, the position stays at the last connected value.
        assertEquals(last.getDouble("position"), ended.getDouble("position"), 0);
    }

    @Test
    public void startFailsWithoutATvOrAUrl() throws Exception {
        // Cancelling, or picking a TV for media without a url, both answer started false.
        assertFalse(started(new JSONObject().put("url", "https://example.test/movie.mp4"), new JSONObject().put("cancel", true)));
        assertFalse(started(new JSONObject(), new JSONObject().put("pick", 0)));
    }

    @Test
    public void aCancelledChooserFailsOnlyItsOwnStart() throws Exception {
        JSONObject media = new JSONObject().put("url", "https://example.test/movie.mp4");
        String first = device.call("Cast", "start", media);
        device.run(100);
        device.act(new JSONObject().put("cancel", true));
        // Issued before any further time passes, so it opens a chooser of its own.
        String second = device.call("Cast", "start", media);
        // The cancelled chooser's grace runs out while the second chooser is open.
        device.run(2000);
        device.act(new JSONObject().put("pick", 0));
        // The first start fails even though a pick happens later, because the pick goes to the
        // second chooser.
        assertFalse(device.answer(first).getJSONObject("data").getBoolean("started"));
        assertTrue(device.answer(second).getJSONObject("data").getBoolean("started"));
    }

    @Test
    public void rulesDecideWhenAndWhereToStart() {
        // Only the pair (false, true) allows casting.
        assertTrue(CastRules.canCast(false, true));
        assertFalse(CastRules.canCast(true, true));
        assertFalse(CastRules.canCast(false, false));

        // 12.3456 seconds becomes 12346 ms, rounded to the nearest millisecond; when the second
        // argument is true, the result is 0.
        assertEquals(12346, CastRules.startMillis(12.3456, false));
        assertEquals(0, CastRules.startMillis(12.0, true));
        // null, NaN and negative positions all start at 0.
        assertEquals(0, CastRules.startMillis(null, false));
        assertEquals(0, CastRules.startMillis(Double.NaN, false));
        assertEquals(0, CastRules.startMillis(-1.0, false));

        // 1500 ms is 1.5 s, and a negative value gives 0.
        assertEquals(1.5, CastRules.seconds(1500), 0);
        assertEquals(0, CastRules.seconds(-5), 0);
        assertEquals(CastRules.Stream.LIVE, CastRules.stream(true));
    }
}
