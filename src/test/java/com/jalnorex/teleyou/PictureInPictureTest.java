/*
 * Checks picture-in-picture through the plugin and through the PictureInPictureRules helper. A
 * Robolectric shadow records the params the app sets on its activity, so auto-enter and the aspect
 * ratio can be read back. The mode test registers a pipChanged listener first, so the events
 * caused by the later act calls land on it in order. Another test turns the system feature off and
 * expects every path to refuse, and the last checks the SDK thresholds with no device at all.
 */
package com.jalnorex.teleyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.util.Rational;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@Config(shadows = {Device.WebContent.class, PictureInPictureTest.ParamsKept.class})
public class PictureInPictureTest extends AppTest {

    /** Keeps the params that the app sets on its activity. */
    @Implements(Activity.class)
    public static class ParamsKept extends ShadowActivity {
        /**
         * Holds only the last params passed, and stays null until the app calls the setter.
         */
        PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            this.params = params;
        }
    }

    // Gives the answer's data object, or null when the answer carries none.
    private JSONObject data(String method, JSONObject options) throws Exception {
        return device.answer(device.call("PictureInPicture", method, options)).optJSONObject("data");
    }

    @Test
    public void entersAutoEntersAndReportsModeChanges() throws Exception {
        String listener = device.call("PictureInPicture", "addListener", new JSONObject().put("eventName", "pipChanged"));
        assertTrue(data("isSupported", null).getBoolean("supported"));

        // setAutoEnter answers with no data object; the params it set are then read back from the
        // shadow.
        assertNull(data("setAutoEnter", new JSONObject().put("enabled", true)));
        PictureInPictureParams params = ((ParamsKept) Shadow.extract(device.app.get())).params;
        assertTrue(params.isAutoEnterEnabled());
        assertEquals(new Rational(16, 9), params.getAspectRatio());

        assertTrue(data("enter", null).getBoolean("entered"));
        assertTrue(device.app.get().isInPictureInPictureMode());
        // Reports the mode as on to the app; a second enter while in the mode must answer entered
        // false.
        device.act(new JSONObject().put("pip", true));
        assertFalse(data("enter", null).getBoolean("entered"));
        device.act(new JSONObject().put("pip", false));
        // Gives the app time to deliver both pipChanged events before they are read.
        device.run(100);

        List<JSONObject> events = device.answers(listener);
        assertEquals(2, events.size());
        assertTrue(events.get(0).getJSONObject("data").getBoolean("active"));
        assertFalse(events.get(1).getJSONObject("data").getBoolean("active"));
    }

    @Test
    public void withoutTheFeatureNothingShrinks() throws Exception {
        // With the feature off in the shadow package manager, isSupported, enter and the
        // activity's own mode must all say no.
        shadowOf(device.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertFalse(data("isSupported", null).getBoolean("supported"));
        assertFalse(data("enter", null).getBoolean("entered"));
        assertFalse(device.app.get().isInPictureInPictureMode());
    }

    @Test
    public void rulesFollowTheSdkLevel() {
        // canEnter needs a level of at least 26 and the feature; level 35 without the feature
        // still fails.
        assertFalse(PictureInPictureRules.canEnter(25, true));
        assertTrue(PictureInPictureRules.canEnter(26, true));
        assertFalse(PictureInPictureRules.canEnter(35, false));

        // auto picks how auto-enter works at each level: none at 25, the user-leave hint at 30,
        // params from 31.
        assertEquals(PictureInPictureRules.Auto.NONE, PictureInPictureRules.auto(25));
        assertEquals(PictureInPictureRules.Auto.ON_USER_LEAVE_HINT, PictureInPictureRules.auto(30));
        assertEquals(PictureInPictureRules.Auto.PARAMS, PictureInPictureRules.auto(31));

        // Leaving shrinks only from 26 to 30, with auto-enter on, outside picture-in-picture.
        assertTrue(PictureInPictureRules.shrinkOnLeave(26, true, false, true));
        // Each false case breaks one condition of the rule above: auto-enter off, already in
        // picture-in-picture, level 31, level 25.
        assertFalse(PictureInPictureRules.shrinkOnLeave(26, false, false, true));
        assertFalse(PictureInPictureRules.shrinkOnLeave(30, true, true, true));
        assertFalse(PictureInPictureRules.shrinkOnLeave(31, true, false, true));
        assertFalse(PictureInPictureRules.shrinkOnLeave(25, true, false, true));
    }
}
