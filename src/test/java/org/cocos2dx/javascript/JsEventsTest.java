/*
 * Checks that JavaScript events reach the analytics log tagged FA, with their parameters and the
 * stored user id. Only some of them reach Amplitude, whose SQLite store is read directly. An empty
 * event name is logged under LOGERROR, and parameters that are not JSON produce no FA event.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quavara.teaapp.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C3 in a class of its own: Amplitude keeps the first context it is given for the whole process,
 * and each test class runs in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEventsTest {
    /** The event types in Amplitude's own store, once its thread has written count of them (60 s at most). */
    static List<String> amplitudeEvents(int count) throws Exception {
        // Polls every 100 ms, at most 600 times, and stops once count events are read. The list is
        // rebuilt on every pass, so a partial read never mixes with an earlier one.
        List<String> types = new ArrayList<>();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api");
        for (int i = 0; i < 600 && types.size() < count; i++) {
            Thread.sleep(100);
            types.clear();
            // Until Amplitude creates its database there is nothing to read. An SQLiteException,
            // for example from a table not yet created, counts as an empty pass.
            if (!db.exists()) continue;
            try (SQLiteDatabase events = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = events.rawQuery("SELECT event FROM events ORDER BY id", null)) {
                while (c.moveToNext()) types.add(new JSONObject(c.getString(0)).getString("event_type"));
            } catch (SQLiteException notYet) {
                types.clear();
            }
        }
        return types;
    }

    @Test
    public void c3_eventsGoToAnalyticsAndTheAllowListToAmplitude() throws Exception {
        Host.launch(null);
        // Sets the stored user id that later appears as the user_id property in the FA log.
        Cocos2dxLocalStorage.setItem("storage_userid", "u1");
        JsInterface.logEvent("level_up", "{\"lv\":\"3\",\"t\":\"1.5\",\"n\":\"abc\"}");
        assertTrue(Host.await("FA", "name=level_up"));
        JsInterface.logEvent("played", "{\"at\":\"1700000000000\"}");
        assertTrue(Host.await("FA", "at=1700000000000"));
        assertTrue(Host.await("FA", "Setting user property: user_id(_id), u1"));
        JsInterface.logEvent("tutorial_begin", "{\"step\":\"1\"}");
        // An empty name sends its parameter JSON to LOGERROR, and invalid JSON must never yield an
        // FA event named bad.
        JsInterface.logEvent("", "{\"a\":\"b\"}");
        assertEquals("{\"a\":\"b\"}", Host.logs("LOGERROR").get(0));
        JsInterface.logEvent("bad", "not json");
        JsInterface.reportException("boom", "at x");
        assertTrue(Host.await("FA", "name=errorAnd"));
        for (String line : Host.logs("FA")) assertFalse(line.contains("name=bad"));
        JsInterface.reportExceptionAmp("boom", "at x");
        // Of everything logged, only tutorial_begin and errorAnd appear in Amplitude, in that
        // order; level_up, played and bad do not.
        assertEquals(Arrays.asList("tutorial_begin", "errorAnd"), amplitudeEvents(2));
    }
}
