/*
 * Robolectric tests that click MainActivity's list rows and check the results: row text with
 * 200×200 icons, an ACTION_VIEW intent for the row's mp4, an error toast on each failed play, and
 * downloads saved under public Downloads. Every test reads the server address from the vimeo.url
 * system property. When that property is unset, startVimeoStandIn runs PlayerServer on a temporary
 * folder and publishes its address there. Background work is awaited with waitFor, which polls and
 * also advances the main looper.
 */
package info.ixdatra.tabsswipewipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.trtrtr.freevideodownloadhd.freevideodownload.R;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vimeo.PlayerServer;

@RunWith(RobolectricTestRunner.class)
public class CustomListBolumGetirTest {
    /**
     * Static and shared by all tests; it is read once when the class loads and filled in by
     * startVimeoStandIn if it is empty.
     */
    private static String vimeo = System.getProperty("vimeo.url");

    /** Starts the stand-in on a folder of its own, unless vimeo.url points at one already. */
    @BeforeClass
    public static void startVimeoStandIn() throws Exception {
        // An external server given through vimeo.url must already serve ids 131533135 and
        // 76979871, because no files are written here.
        if (vimeo != null) {
            return;
        }
        File videos = Files.createTempDirectory("videos").toFile();
        // Row 0 uses 131533135 and row 1 uses 76979871, as the play and download tests expect.
        for (String id : new String[] {"131533135", "76979871"}) {
            // Each body is "video <id>" repeated 600 times, so "video 131533135" (15 chars) gives
            // 9000 non-empty bytes to compare after a download.
            Files.write(new File(videos, id + ".mp4").toPath(), ("video " + id).repeat(600).getBytes());
        }
        // Port 0 lets the system choose a free port; the next line reads back the port actually
        // bound.
        HttpServer server = PlayerServer.start(videos, 0);
        vimeo = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("vimeo.url", vimeo);
    }

    /** Starts the app; given a name and an id, the list shows that one episode instead. */
    private static MainActivity start(String... nameAndId) {
        // setup() runs create, start and resume, so the list rows are laid out and can be reached
        // as children.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (nameAndId.length > 0) {
            // The first icon is reused, so only the name and the link id change.
            String[] icons = {activity.getResources().getStringArray(R.array.bolumicn)[0]};
            activity.setListAdapter(new CustomListBolumGetir(activity, new String[] {nameAndId[0]}, icons,
                    new String[] {nameAndId[1]}));
            // Runs the pending layout of the new adapter, so click() can find row 0 as a child.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Returns exactly what the server sends for the id, so a saved file can be compared byte for
     * byte.
     */
    private static byte[] served(String id) throws Exception {
        try (InputStream in = new URL(vimeo + "/" + id + ".mp4").openStream()) {
            return in.readAllBytes();
        }
    }

    private static void click(MainActivity activity, int row, int button) {
        // getChildAt counts only the rows on screen, so the row must be visible.
        activity.getListView().getChildAt(row).findViewById(button).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 × 20 ms = 10 s without throwing; the caller's next assertion then
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Advances Robolectric's clock so posted main-thread work runs while background
            // threads progress during the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void showsEachEpisodeWithItsIcon() throws Exception {
        MainActivity activity = start();
        ListView list = activity.getListView();
        String[] names = activity.getResources().getStringArray(R.array.bolumadi);
        // All rows must fit on screen, since the child count has to equal the number of names.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.textView1diziadi)).getText());
            ImageView icon = list.getChildAt(i).findViewById(R.id.imageView1dizler);
            // The icon arrives later, so the test waits until a bitmap has been set.
            waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
            Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            assertEquals(200, bitmap.getWidth());
            assertEquals(200, bitmap.getHeight());
        }
    }

    @Test
    public void playOpensTheRowsMp4() throws Exception {
        MainActivity activity = start();
        // Row 1 maps to id 76979871, the URL checked below.
        click(activity, 1, R.id.imageButton1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        assertEquals(vimeo + "/76979871.mp4", intent.getDataString());
    }

    @Test
    public void playErrors() throws Exception {
        // No file starts with 999, so the config request gets a 404.
        MainActivity unknown = start("Unknown", "999");
        click(unknown, 0, R.id.imageButton1);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Errror !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // Answers every path with a config whose progressive list is empty, which covers a config
        // with no playable entries.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "{\"request\":{\"files\":{\"progressive\":[]}}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        System.setProperty("vimeo.url", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            click(unknown, 0, R.id.imageButton1);
        } finally {
            // Restored in finally, so later steps and tests still reach the right server even if
            // the click throws.
            System.setProperty("vimeo.url", vimeo);
        }
        // The server is stopped only after the toast, so its response has been sent by then.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        empty.stop(0);
        assertEquals("Errror !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so this case expects the toast when no player is installed.
        shadowOf(unknown.getApplication()).checkActivities(true);
        MainActivity noPlayer = start();
        click(noPlayer, 0, R.id.imageButton1);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Errror !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheRowsMp4() throws Exception {
        MainActivity activity = start();
        click(activity, 0, R.id.imageButton2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The row name and "Downloaded..." are joined with no space.
        assertEquals("episode 1Downloaded...", ShadowToast.getTextOfLatestToast());
        byte[] served = served("131533135");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The saved file is named after the row, in a subfolder of the public Downloads directory.
        assertArrayEquals(served, Files.readAllBytes(new File(downloads, "VoomDownloaderHDD/episode 1.mp4").toPath()));
        // A second copy with the same bytes is expected at download/test.mp4 on external storage.
        File test = new File(Environment.getExternalStorageDirectory(), "download/test.mp4");
        assertArrayEquals(served, Files.readAllBytes(test.toPath()));
    }

    @Test
    public void downloadRefusesANameLeavingItsFolder() throws Exception {
        // The name starts with "../", which would place the file outside the download folder.
        MainActivity activity = start("../Escape", "131533135");
        click(activity, 0, R.id.imageButton2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, video is not downloadable", ShadowToast.getTextOfLatestToast());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads, "escape.mp4").exists());
    }
}
