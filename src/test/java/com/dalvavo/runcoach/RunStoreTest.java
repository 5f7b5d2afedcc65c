/*
 * Checks that RunStore's saved run comes back ended. A stored active run reads as inactive and
 * interrupted with pace cleared, unless finishedByUser was set. The saved run is removed only by
 * acknowledging its own runId; an empty or different id leaves it in place.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunStoreTest {
    @Test
    public void storedRunsComeBackEndedAndGoOnlyWithTheirId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, read gives an empty object.
        assertEquals(0, RunStore.read(context).length());
        JSObject run = new JSObject();
        run.put("runId", "a").put("active", true).put("pace", 300).put("finishedByUser", false);
        RunStore.write(context, run);
        JSObject stored = RunStore.read(context);
        assertFalse(stored.getBoolean("active"));
        assertTrue(stored.getBoolean("interrupted"));
        // The stored pace of 300 comes back as 0.
        assertEquals(0, stored.getInt("pace"));
        RunStore.write(context, run.put("finishedByUser", true));
        assertFalse(RunStore.read(context).getBoolean("interrupted"));
        RunStore.acknowledge(context, "");
        RunStore.acknowledge(context, "b");
        assertEquals("a", RunStore.read(context).getString("runId"));
        RunStore.acknowledge(context, "a");
        assertEquals(0, RunStore.read(context).length());
    }
}
