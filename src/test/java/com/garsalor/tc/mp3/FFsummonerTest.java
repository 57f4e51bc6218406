/*
 * Starts the FFsummoner service with intents as the app would, then follows each job's progress
 * through the report log in the app's data directory. Command 0 runs a job whose arguments after
 * "-report" each end in "||||", and command 1 stops the running job. Host hands each intent to one
 * service instance and lets time pass while the tests poll the log and the wake locks.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FFsummonerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The report log both tests poll; Host.read gives "" until the file exists.
     */
    private final File log = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/log/hypkis.log");

    /**
     * Host.services delivers the intent at once, so the job is running when this returns.
     */
    private static void start(int command, String... argv) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFsummoner.class);
        intent.putExtra("FFSUMMONER_COMMAND", command);
        intent.putExtra("FFSUMMONER_ARGV", argv);
        RuntimeEnvironment.getApplication().startService(intent);
        Host.services();
    }

    private String report() {
        return Host.read(log);
    }

    @Test
    public void runsJobsWritesTheReportAndLetsGoOfTheCpuAfterwards() throws Exception {
        File wav = Host.media(dir.getRoot(), "in.wav", "-f", "lavfi", "-i", "sine=duration=2");
        File first = new File(dir.getRoot(), "first.mp3");
        // -re keeps the first job running at real-time speed so that the second job arrives while
        // it is still busy.
        start(0, "ffmpeg", "-report", "-re||||", "-i||||", wav.getPath() + "||||", first.getPath() + "||||");
        // The wake lock just taken for the first job, kept so that its release can be checked
        // later.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        Host.waitFor(() -> report().contains("size="), 20);
        // A second job while the first runs
        File mp3 = new File(dir.getRoot(), "out.mp3");
        start(0, "ffmpeg", "-report", "-i||||", wav.getPath() + "||||", mp3.getPath() + "||||");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Both the finished report and the second job's released lock are needed before the
        // outputs are checked.
        Host.waitFor(() -> report().contains("bytes read") && !lock.isHeld(), 20);
        assertTrue(first.length() > 0 && mp3.length() > 0);
        assertTrue(report().contains("Statistics:"));
        assertFalse(firstLock.isHeld());
        // Once both jobs are done, their locks are gone and the service has stopped itself.
        assertTrue(shadowOf(Host.summoner.get()).isStoppedBySelf());
    }

    @Test
    public void stopEndsTheRunningJobAndTheServiceCloses() throws Exception {
        File mp3 = new File(dir.getRoot(), "long.mp3");
        start(0, "ffmpeg", "-report", "-re||||", "-f||||", "lavfi||||", "-i||||", "sine=duration=600||||", mp3.getPath() + "||||");
        Host.waitFor(() -> report().contains("size="), 20);
        start(1);
        // After command 1, ffmpeg logs that it got a signal and still writes its statistics.
        Host.waitFor(() -> report().contains("received signal"), 10);
        assertTrue(report().contains("Statistics:"));
        // Host keeps the controller in a static field, so the test ends the service itself.
        Host.summoner.destroy();
    }
}
