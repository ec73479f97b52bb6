/*
 * Checks that UserGuideManager remembers a guide once it is marked shown: after setUserGuide and
 * another initialize, showUserGuide gives false for MEASURE, while the untouched REPORT guide
 * still gives true, so the mark lasts across initialize and applies to one guide type only. The
 * test expects MEASURE to start unmarked in a new application.
 */
package cn.belvatix.android.thermometer.user.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.belvatix.android.thermometer.user.controller.UserGuideManager.UserGuideType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserGuideManagerTest {

    @Test
    public void aShownGuideStaysHiddenAcrossInitialize() {
        Context context = RuntimeEnvironment.getApplication();
        UserGuideManager guides = UserGuideManager.getInstance();
        guides.initialize(context);
        assertTrue(guides.showUserGuide(UserGuideType.MEASURE));

        guides.setUserGuide(context, UserGuideType.MEASURE);
        guides.initialize(context);
        assertFalse(guides.showUserGuide(UserGuideType.MEASURE));
        assertTrue(guides.showUserGuide(UserGuideType.REPORT));
    }
}
