package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEULATest {

    @Test
    public void acceptOpensTheAppAndIsNotAskedAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppEULA eula = Host.next(main, AppEULA.class);
        assertTrue(eula.tEULA.getText().toString().startsWith("Licence agreement"));
        assertNull(eula.tEULA.getKeyListener());
        assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(eula.isFinishing());

        eula.acceptedEULA(null);
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        assertTrue(shadowOf(eula).getResultIntent().getBooleanExtra("acceptedEULA", false));
        Host.result(main, eula);
        assertFalse(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void declineClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppEULA eula = Host.next(main, AppEULA.class);
        eula.donotacceptedEULA(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        assertFalse(shadowOf(eula).getResultIntent().getBooleanExtra("acceptedEULA", true));
        Host.result(main, eula);
        assertTrue(main.isFinishing());
    }
}
