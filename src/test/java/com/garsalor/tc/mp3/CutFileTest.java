/*
 * Drives the cut screen under Robolectric, using real media made by an ffmpeg process. Playing
 * fills the progress slider and the duration, and a restart swaps in a new, playing player. A 2 to
 * 6 second range saved back to the main screen gives a 4 second conversion. Save refuses a start
 * after the end, cancels on an all-zero range, and keeps times typed without key events across a
 * rotation. The size buttons step by a tenth and repeat on a long press until it is released or
 * cancelled, while Host supplies started activities, results and passing time.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CutFileTest {
    /**
     * Each test gets a fresh folder, and the conversion writes its output into the same folder as
     * its input.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void playsRestartsAndTheCutGoesIntoTheConversion() throws Exception {
        // A 10 second tone, so the 2 to 6 second cut below lies well inside it.
        File wav = Host.media(dir.getRoot(), "ten.wav", "-f", "lavfi", "-i", "sine=duration=10");
        MainActivity main = Host.mainWith(wav);
        // Click handlers are called directly with no view, as the layout's onClick would call
        // them.
        main.cutFile(null);
        CutFile cut = Host.next(main, CutFile.class);
        cut.mediaPlay(null);
        // Thumb 1 lies between the start thumb 0 and the end thumb 2 and follows playback, so
        // reaching one second proves the player runs; the wait gives up after 10 seconds.
        Host.waitFor(() -> cut.sProgress.getThumb(1).getValue() >= 1, 10);
        // Progress is shown as whole seconds followed by "s".
        assertTrue(cut.tProgress.getText().toString().matches("\\d+s"));
        // At least 9 rather than exactly 10 allows the reported duration to round down.
        assertTrue(cut.mediaDuration >= 9);

        // The player is private, so reflection reads it before and after the restart; the old one
        // stopped and the new one playing show the restart replaces the player rather than
        // rewinding it.
        Field player = CutFile.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(cut);
        cut.mediaRestart(null);
        assertFalse(first.isPlaying());
        assertTrue(((MediaPlayer) player.get(cut)).isPlaying());

        // Moving the outer thumbs feeds the start and end pickers, which the two asserts below
        // read back.
        cut.sProgress.getThumb(0).setValue(2);
        cut.sProgress.getThumb(2).setValue(6);
        // Dragging the end thumb while playing pauses
        assertFalse(cut.pause);
        assertEquals(2, cut.nSecondsStart.getValue());
        assertEquals(6, cut.nSecondsEnd.getValue());
        cut.save(null);
        // Hands the saved range back to the main screen as Android would deliver the result.
        Host.result(main, cut);

        main.convert(null);
        // A conversion can take a while, so the wait allows 30 seconds.
        Host.waitFor(() -> !main.converting, 30);
        String format = Host.probe(new File(dir.getRoot(), "ten.mp3"), "format=duration");
        // 6 minus 2 gives 4 seconds, checked within a tenth of a second.
        assertEquals(4.0, Double.parseDouble(format.trim().replace("duration=", "")), 0.1);
    }

    /**
     * Builds the cut screen directly with a media path that does not exist and an empty size,
     * returning the controller so a test can also recreate it.
     */
    private ActivityController<CutFile> controller() {
        return Robolectric.buildActivity(CutFile.class, new Intent().putExtra("selectedMedia", "/sdcard/none.wav")
                .putExtra("selectedSize", "")).setup();
    }

    private CutFile open() {
        return controller().get();
    }

    @Test
    public void refusesStartAfterEndSavesNothingForAllZeroAndKeepsTypedTimes() {
        CutFile cut = open();
        cut.nSecondsStart.setValue(6);
        cut.nSecondsEnd.setValue(2);
        cut.save(null);
        // The refusal only warns and leaves the screen open for a correction.
        assertEquals("The start must be before the end", ShadowToast.getTextOfLatestToast());
        assertFalse(cut.isFinishing());

        cut.nSecondsStart.setValue(0);
        cut.nSecondsEnd.setValue(0);
        cut.save(null);
        assertEquals("Nothing to cut: nothing saved", ShadowToast.getTextOfLatestToast());
        assertTrue(cut.isFinishing());
        // An all-zero range closes the screen with a cancelled result instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cut).getResultCode());

        // A start typed on a soft keyboard, which sends no key events, and an end, both kept
        // through a rotation and saved before any playback; a lone "." is no size
        ActivityController<CutFile> typed = controller();
        // Writing the text field directly mimics soft-keyboard input, which fires no key events,
        // so save must read the field itself.
        typed.get().nSecondsStart.valueText.setText("1");
        typed.get().nSecondsEnd.setValue(2);
        cut = typed.recreate().get();
        cut.eSize.setText(".");
        cut.save(null);
        Intent result = shadowOf(cut).getResultIntent();
        // The -1 defaults would show a missing extra.
        assertEquals(1, result.getIntExtra("selectedStartS", -1));
        assertEquals(2, result.getIntExtra("selectedEndS", -1));
        assertEquals("", result.getStringExtra("selectedSize"));
    }

    @Test
    public void sizeStepsByATenthAndALongPressRepeats() {
        CutFile cut = open();
        // From the empty size given in the intent, three steps up and one down give 0.2.
        cut.plussize(null);
        cut.plussize(null);
        cut.plussize(null);
        cut.minussize(null);
        assertEquals("0.2", cut.eSize.getText().toString());

        // After 120 ms of repeating, the press is released; from 0.2 the value ends at 0.5, and
        // the further 500 ms of looper time must add nothing.
        cut.bSizePlus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        long now = SystemClock.uptimeMillis();
        cut.bSizePlus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0.5", cut.eSize.getText().toString());

        // A long press that is cancelled, as when a parent takes the gesture, stops too
        cancelledLongPressStops(cut.bSizeMinus, cut.eSize);
        cancelledLongPressStops(cut.nMinutesEnd.increment, cut.nMinutesEnd.valueText);
        cancelledLongPressStops(cut.nMinutesEnd.decrement, cut.nMinutesEnd.valueText);
    }

    /**
     * Records the shown value at the cancel and checks that 500 ms later it has not changed, which
     * shows the repeat stopped.
     */
    private void cancelledLongPressStops(View button, TextView shown) {
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        String stopped = shown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(stopped, shown.getText().toString());
    }
}
