package com.garsalor.tc.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the part of Android around the app under Robolectric: started activities are built and
 * their results handed back, started services reach one FFsummoner, and time passes.
 */
final class Host {
    static ServiceController<FFsummoner> summoner;

    private Host() {
    }

    /** Starts the app as its launcher does and accepts the licence agreement. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppEULA eula = next(main, AppEULA.class);
        eula.acceptedEULA(null);
        result(main, eula);
        return main;
    }

    /** The main screen with input picked in the file chooser and its streams read. */
    static MainActivity mainWith(File input) {
        MainActivity main = startMain();
        main.selectFile(null);
        choose(main, input);
        waitFor(() -> MainActivity.sList != null, 20);
        return main;
    }

    /** Builds, starts and shows the activity that from last started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /** The same, as a controller that can also recreate it as a rotation does. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the finished activity's result back to its caller. */
    static void result(Activity caller, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
    }

    /** Answers the file chooser that caller last started with file. */
    static void choose(Activity caller, File file) {
        Intent chooser = shadowOf(caller).getNextStartedActivity();
        shadowOf(caller).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a spinner item; its listener runs once the spinner is laid out again. */
    static void select(android.widget.Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void click(android.app.Dialog dialog, int which) {
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers each started service intent to one FFsummoner for the app, as Android does. */
    static void services() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (summoner == null || summoner.get().getApplication() != RuntimeEnvironment.getApplication()) {
                summoner = Robolectric.buildService(FFsummoner.class, intent).create();
            }
            summoner.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Lets real and main-looper time pass, serving services, until done holds. */
    static void waitFor(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            services();
            if (done.getAsBoolean()) {
                return;
            }
            pass(100);
        }
        throw new AssertionError("timed out");
    }

    static void pass(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The file's text, "" while it does not exist. */
    static String read(File file) {
        try {
            return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes a media file with Debian's ffmpeg from the given input arguments. */
    static File media(File dir, String name, String... input) throws Exception {
        File out = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(input));
        cmd.add(out.getPath());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("ffmpeg failed: " + cmd);
        }
        return out;
    }

    /** A field of the file, as ffprobe shows it, e.g. "format=duration". */
    static String probe(File file, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of",
                "default=noprint_wrappers=1", file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
