package info.ixdatra.tabsswipewipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.trtrtr.freevideodownloadhd.freevideodownload.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomListBolumGetirTest {
    private static MainActivity start(String[]... arrays) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (arrays.length > 0) {
            activity.setListAdapter(new CustomListBolumGetir(activity, arrays[0], arrays[1], arrays[2]));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void click(MainActivity activity, int row, int button) {
        activity.getListView().getChildAt(row).findViewById(button).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void showsEachEpisodeWithItsIcon() throws Exception {
        MainActivity activity = start();
        ListView list = activity.getListView();
        String[] names = activity.getResources().getStringArray(R.array.bolumadi);
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.textView1diziadi)).getText());
            ImageView icon = list.getChildAt(i).findViewById(R.id.imageView1dizler);
            waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
            Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            assertEquals(200, bitmap.getWidth());
            assertEquals(200, bitmap.getHeight());
        }
    }
}
