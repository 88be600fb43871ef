/*
 * Checks the Media screen with its Photos, Videos and Music tabs: which files each lists, toggling
 * selection, searching music by title or artist, and deleting a video. Files are written under the
 * shared storage folder. Songs get a title, an artist and a duration through Robolectric's shadow
 * metadata retriever, keyed by the file URI. AppsTest.page reads the text shown in the media
 * pager.
 */
package com.fenmeza.shareit;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.EditText;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** On the start's screen size, where the music list has room for both songs. */
@Config(qualifiers = "w360dp-h640dp")
public class MediaTest extends AppTest {

    /**
     * Writes size zero bytes under storage, and the byte count becomes the row label, as in "100
     * B".
     */
    private String make(String path, int size) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file.getPath();
    }

    /**
     * The metadata is keyed by the file URI string, so it applies when that same file is read. A
     * duration of 65000 ms is 65 seconds, which shows as 1:05.
     */
    private String song(String path, String title, String artist) throws Exception {
        String file = make(path, 10);
        String uri = Uri.fromFile(new File(file)).toString();
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        return file;
    }

    @Test
    public void listsPhotosVideosAndMusicSearchesMusicAndTogglesSelection() throws Exception {
        // Each file has a different size, so each row can be found by its size label, and
        // notes.txt must not appear in any tab.
        make("DCIM/beach.jpg", 100);
        String video = make("Movies/trip.mp4", 200);
        String blue = song("Music/a.mp3", "Blue Sky", "Ann River");
        song("Music/b.mp3", "Rain", "Bob Stone");
        make("Docs/notes.txt", 300);
        MainActivity activity = start();
        AppHost.click(activity, "Media");
        AppHost.idle(800);
        // The Photos tab lists beach.jpg alone, labelled by its size.
        assertEquals("100 B\n", AppsTest.page(activity, R.id.view_pager_media));

        AppHost.click(activity, "100 B");
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "Selected (1)"));
        // A second tap on the same photo leaves nothing to send.
        AppHost.click(activity, "100 B");
        AppHost.idle(300);
        assertTrue(activity.getPathsToSend().isEmpty());

        AppHost.click(activity, "Videos");
        AppHost.idle(500);
        assertEquals("200 B\n", AppsTest.page(activity, R.id.view_pager_media));
        // The video stays selected and comes first in the list of paths to send.
        AppHost.click(activity, "200 B");

        AppHost.click(activity, "Music");
        AppHost.idle(500);
        String music = AppsTest.page(activity, R.id.view_pager_media);
        assertTrue(music, music.contains("Blue Sky\nAnn River\n1:05\nRain\nBob Stone"));
        ((EditText) AppHost.find(activity, "et_search")).setText("bob");
        AppHost.idle(1200);
        music = AppsTest.page(activity, R.id.view_pager_media);
        // "bob" matches the artist Bob Stone although the case differs, and the search by "blue"
        // below matches a title.
        assertTrue(music, music.contains("Rain") && !music.contains("Blue Sky"));
        ((EditText) AppHost.find(activity, "et_search")).setText("blue");
        AppHost.idle(1200);
        music = AppsTest.page(activity, R.id.view_pager_media);
        assertTrue(music, music.contains("Blue Sky") && !music.contains("Rain"));
        AppHost.click(activity, "Blue Sky");
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "Selected (2)"));
        // Selections made in different tabs are kept together in the order they were made: the
        // video first, then the song.
        assertEquals(Arrays.asList(video, blue), activity.getPathsToSend());
    }

    @Test
    public void searchesAndListsMusicPastASongThatCannotBeRead() throws Exception {
        song("Music/a.mp3", "Blue Sky", "Ann River");
        song("Music/b.mp3", "Rain", "Bob Stone");
        // As the phone's media framework does for a file it cannot read.
        String bad = Uri.fromFile(new File(make("Music/0.mp3", 10))).toString();
        // Reading 0.mp3 now fails as it would on a phone. The list must still show the other two
        // songs, and not 0.mp3, both while searching and after the search is cleared.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException("setDataSource failed"));
        MainActivity activity = start();
        AppHost.click(activity, "Media");
        AppHost.idle(800);
        AppHost.click(activity, "Music");
        AppHost.idle(500);
        ((EditText) AppHost.find(activity, "et_search")).setText("bob");
        AppHost.idle(1200);
        String music = AppsTest.page(activity, R.id.view_pager_media);
        assertTrue(music, music.contains("Rain") && !music.contains("Blue Sky"));
        ((EditText) AppHost.find(activity, "et_search")).setText("");
        AppHost.idle(1200);
        assertEquals("Blue Sky\nAnn River\n1:05\nRain\nBob Stone\n1:05\n", AppsTest.page(activity, R.id.view_pager_media));
    }

    @Test
    public void deletingAVideoDoesNotSelectItToSend() throws Exception {
        String video = make("Movies/trip.mp4", 200);
        MainActivity activity = start();
        AppHost.click(activity, "Media");
        AppHost.idle(800);
        AppHost.click(activity, "Videos");
        AppHost.idle(500);
        assertTrue(AppHost.longClick(activity, "200 B"));
        LongPressTest.menu(activity, "Delete");
        AppHost.click(activity, "Yes");
        AppHost.idle(300);
        assertFalse(new File(video).exists());
        // Deleting the video from the long-press menu must not add it to the paths to send.
        assertTrue(activity.getPathsToSend().isEmpty());
    }
}
