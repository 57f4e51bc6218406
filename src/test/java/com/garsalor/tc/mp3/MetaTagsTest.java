/*
 * Checks the tag screen from the main screen outward, using real media made by an ffmpeg process.
 * A title, an artist and a chosen cover survive a rotation, are handed back, and fill the screen
 * again when it is reopened. They are written into the converted mp3 as tags and as an attached
 * picture. With format item 7 chosen, the cover controls stay hidden even after a rotation. A file
 * that is not an image is refused, and resetting when no image is set only warns.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MetaTagsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void tagsAndCoverComeBackAndGoIntoTheConversion() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=2");
        File cover = Host.media(dir.getRoot(), "cover.jpg", "-f", "lavfi", "-i", "color=red:s=64x64", "-frames:v", "1");
        MainActivity main = Host.mainWith(wav);
        main.metaTags(null);
        // The controller is kept so that the same screen can be recreated as a rotation would.
        ActivityController<MetaTags> controller = Host.started(main, MetaTags.class);
        MetaTags tags = controller.get();
        // With the format left unchanged, the cover controls are shown.
        assertEquals(View.VISIBLE, tags.lImage.getVisibility());
        tags.eTitle.setText("A title");
        tags.eArtist.setText("An artist");
        tags.setImage(null);
        Host.choose(tags, cover);
        // A rotation keeps the tags and the cover
        tags = controller.recreate().get();
        tags.save(null);
        Host.result(main, tags);

        main.metaTags(null);
        // Reopening the tag screen shows the saved title again.
        assertEquals("A title", Host.next(main, MetaTags.class).eTitle.getText().toString());

        main.convert(null);
        Host.waitFor(() -> !main.converting, 30);
        File mp3 = new File(dir.getRoot(), "song.mp3");
        String probe = Host.probe(mp3, "format_tags=title,artist:stream=codec_type:stream_disposition=attached_pic");
        assertTrue(probe, probe.contains("TAG:title=A title") && probe.contains("TAG:artist=An artist"));
        // ffprobe lists the cover as a video stream marked as an attached picture.
        assertTrue(probe, probe.contains("codec_type=video\nDISPOSITION:attached_pic=1"));
    }

    @Test
    public void wavHasNoCoverAlsoAfterARotationAndNonImagesAreRefused() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=1");
        MainActivity main = Host.mainWith(wav);
        Host.select(main.sFormat, 7);
        main.metaTags(null);
        // The screen is recreated straight away, so hiding the cover views must also hold after a
        // rotation.
        MetaTags tags = Host.started(main, MetaTags.class).recreate().get();
        assertEquals(View.GONE, tags.lImage.getVisibility());
        assertEquals(View.GONE, tags.tCoverArt.getVisibility());

        tags.setImage(null);
        // An empty .txt file is chosen as the cover and is refused by its content.
        Host.choose(tags, dir.newFile("cover.txt"));
        assertEquals("The file is not a PNG or JPEG image", ShadowToast.getTextOfLatestToast());
        // No cover was accepted, so reset has nothing to clear and only shows a toast.
        tags.resetImage(null);
        assertEquals("No image to reset", ShadowToast.getTextOfLatestToast());
    }
}
