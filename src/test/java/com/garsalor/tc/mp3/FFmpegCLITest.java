/*
 * Exercises the screen that runs a typed ffmpeg command line, where executing turns the button
 * label to Abort. The tests poll until the label reads Execute again to know that a run has ended.
 * Output is checked for statistics and for errors coloured red, and the log tail helper is checked
 * directly. A rotation must keep the native library path, a long run must stop on Abort, and
 * chosen paths with spaces must be quoted. The options menu shows help, opens the documentation
 * and saves the report to external storage.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FFmpegCLITest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up screen carrying
     * the native library path extra.
     */
    private final FFmpegCLI cli = Robolectric.buildActivity(FFmpegCLI.class,
            new Intent().putExtra("NATIVE_LIB_PATH", "/data/app/lib")).setup().get();

    private void execute(String command) {
        cli.tInput.setText(command);
        cli.bExecute(null);
    }

    /**
     * The label is back to Execute only when no command is running.
     */
    private boolean ready() {
        return cli.bExecute.getText().toString().equals("Execute");
    }

    @Test
    public void executesACommandAndShowsItsReport() throws Exception {
        File wav = Host.media(dir.getRoot(), "in.wav", "-f", "lavfi", "-i", "sine=duration=3");
        File mp3 = new File(dir.getRoot(), "out.mp3");
        execute("-i " + wav + " -c:a libmp3lame " + mp3);
        // Checked at once, before any waiting, which shows the run has begun.
        assertEquals("Abort", cli.bExecute.getText().toString());
        Host.waitFor(this::ready, 30);
        assertTrue(mp3.length() > 0);
        assertTrue(cli.tOutput.getText().toString().contains("Statistics:"));
        // The add-file button is usable again after the run.
        assertTrue(cli.bAddFile.isEnabled());
    }

    @Test
    public void showsErrorsInRedAndRefusesUnbalancedQuotes() {
        execute("-i " + dir.getRoot() + "/missing.wav out.mp3");
        Host.waitFor(this::ready, 30);
        Spanned output = (Spanned) cli.tOutput.getText();
        // The span is looked up at the first character of the error message, and 0xFFFF0000 is
        // opaque red.
        int at = output.toString().indexOf("No such file or directory");
        ForegroundColorSpan[] spans = output.getSpans(at, at + 1, ForegroundColorSpan.class);
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());

        // An error that the screen shows as an end also ends the command, so the button executes
        execute("-f lavfi -i sine=duration=1 -nosuchoption 1 " + dir.getRoot() + "/out.mp3");
        // This wait watches the state field reaching 0 rather than the button label.
        Host.waitFor(() -> cli.CLIstate == 0, 30);
        assertTrue(cli.tOutput.getText().toString().contains("Option not found"));

        // The quote is never closed, so the line is rejected with a toast and the button never
        // turns to Abort.
        execute("-i \"in.wav out.mp3");
        assertEquals("Incorrect input command line. Please fix it.", ShadowToast.getTextOfLatestToast());
        assertTrue(ready());
    }

    @Test
    public void theLogTailIsWholeAndAMissingOrEmptyLogIsNoError() throws Exception {
        File log = dir.newFile("hypkis.log");
        java.nio.file.Files.write(log.toPath(), "size=1\rsize=2\rsize=3".getBytes());
        // The tail splits on carriage returns, the separator ffmpeg uses between progress lines:
        // with three lines and a count of 2 it keeps "size=2" and "size=3", joined by "\r".
        assertEquals("size=2\rsize=3", cli.tail2(log, 2));
        java.nio.file.Files.write(log.toPath(), new byte[0]);
        // An empty log gives an empty string, while a missing one gives null.
        assertEquals("", cli.tail2(log, 2));
        assertNull(cli.tail2(new File(dir.getRoot(), "none.log"), 2));
    }

    @Test
    public void aRotationKeepsTheLibraryPathForTheService() {
        FFmpegCLI again = Robolectric.buildActivity(FFmpegCLI.class,
                new Intent().putExtra("NATIVE_LIB_PATH", "/data/app/lib")).setup().recreate().get();
        assertEquals("/data/app/lib", again.nativeLibPath);
    }

    @Test
    public void abortStopsALongCommand() {
        File mp3 = new File(dir.getRoot(), "long.mp3");
        // -re reads the 600 second source at real-time speed, so the run is still going when the
        // first progress line appears.
        execute("-re -f lavfi -i sine=duration=600 " + mp3);
        Host.waitFor(() -> cli.tOutput.getText().toString().contains("size="), 30);
        // Pressing the button again during a run aborts it, and the label is back to Execute at
        // once.
        cli.bExecute(null);
        assertTrue(ready());
        // The log in the app's data directory must record that ffmpeg got a signal within 10
        // seconds.
        Host.waitFor(() -> Host.read(new File(cli.getApplicationInfo().dataDir + "/log/hypkis.log")).contains("received signal"), 10);
    }

    @Test
    public void addsTheChosenFileAndFolderQuotedWhenTheyHaveSpaces() throws Exception {
        File song = dir.newFile("my song.wav");
        cli.selectFile(null);
        Host.choose(cli, song);
        // A path with a space comes back wrapped in double quotes.
        assertEquals("\"" + song + "\"", cli.tInput.getText().toString());

        File music = new File(Environment.getExternalStorageDirectory(), "My Music");
        assertTrue(music.mkdirs());
        cli.tInput.setText("-i ");
        cli.selectFolder(null);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the folder chooser is ".." for going up, and item 1 here is the only folder
        // made, so clicking it enters that folder and its path becomes the title.
        assertEquals("..", chooser.getListView().getItemAtPosition(0));
        shadowOf(chooser).clickOnItem(1);
        assertEquals(music.getPath(), shadowOf(chooser).getTitle().toString());
        Host.click(chooser, DialogInterface.BUTTON_POSITIVE);
        // The chosen folder is appended after the existing text, quoted and with a trailing slash.
        assertEquals("-i \"" + music + "/\"", cli.tInput.getText().toString());
    }

    @Test
    public void menuShowsHelpOpensTheDocumentationAndSavesTheReport() throws Exception {
        // Menu items 0, 1 and 2 are the help dialog, the documentation page and saving the report.
        cli.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\"Add file\" and \"Add folder\""));

        cli.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("http://www.ffmpeg.org/ffmpeg-all.html", shadowOf(cli).getNextStartedActivity().getDataString());

        cli.onOptionsItemSelected(new RoboMenuItem(2));
        // With empty output, nothing is written and only a toast is shown.
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());

        cli.tOutput.setText("the report");
        cli.onOptionsItemSelected(new RoboMenuItem(2));
        Host.click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Report saved", ShadowToast.getTextOfLatestToast());
        // The saved report's name carries eight digits, then four digits, so the test finds it by
        // pattern.
        File[] reports = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.matches("report-\\d{8}-\\d{4}\\.txt"));
        assertEquals("the report", Host.read(reports[0]));
    }
}
