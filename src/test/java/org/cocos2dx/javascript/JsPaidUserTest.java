package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import android.app.Activity;

import com.quavara.teaapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C10 in a class of its own: Analytics keeps one connection to its measurement service for the
 * whole process, and one that an earlier test left half made never finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class JsPaidUserTest {
    @Test
    public void c10_instanceIdPaidUserAndVersion() throws Exception {
        Activity app = Host.launch(null);
        assertSame(AppActivity.instance.firebaseAppInstanceId, JsInterface.getGA4AppInstanceId());
        JsInterface.setPaidUser();
        assertTrue(Host.await("FA", "Setting user property: paid_user, 1"));
        assertEquals("1.4.134", JsInterface.getVersionName(app));
        assertNull(JsInterface.getVersionName(new android.content.ContextWrapper(app) {
            @Override public String getPackageName() { return "not.installed"; }
        }));
    }
}
