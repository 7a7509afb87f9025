/*
 * Drives the file dialog through MainActivity under Robolectric. Each test starts with prog.nc and
 * sub/part.nc in Downloads and the dialog already opened by the File button. The helpers read each
 * row's displayed text from the newest dialog's adapter and click rows by that text. The tests
 * check the order of rows, folder navigation and the "..", and what the activity shows after a
 * file is chosen.
 */
package jp.ac.qualerio.nctrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    private MainActivity activity;

    @Before
    public void downloadsHoldAProgramAndAFolder() throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        new File(downloads, "sub").mkdirs();
        // Four lines ending in "%"; the loaded list is expected to hold only the three lines
        // before it.
        Files.write(new File(downloads, "prog.nc").toPath(), "O0001\nG00 X1\nM30\n%\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(downloads, "sub/part.nc").toPath(), "O0002\nG01 X2\n%\n".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only queues the dialog; the idle call runs the main looper so it is showing
        // before any test reads rows.
        activity.findViewById(R.id.fileload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView fileList() {
        // Relies on the file dialog being the most recently shown dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.fileList);
    }

    private static List<String> rows() {
        ListView list = fileList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text is what getView
            // sets, such as "..", not the File's toString.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static void choose(String row) {
        int position = rows().indexOf(row);
        // The row text is the failure message, so a missing row is named in the report.
        assertTrue(row, position >= 0);
        // Calls the list's item click listener with this position, as a tap would.
        fileList().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void chosenFileIsLoadedWithoutItsLastLine() {
        assertEquals(List.of("prog.nc", "sub"), rows());
        Dialog dialog = ShadowDialog.getLatestDialog();
        choose("prog.nc");
        // The dialog is kept from before the click because choosing a file dismisses it.
        assertFalse(dialog.isShowing());
        assertEquals("Load: prog.nc", ShadowToast.getTextOfLatestToast());
        ListView lines = activity.findViewById(R.id.src_list);
        // "O0001", "G00 X1" and "M30" load; the closing "%" line does not.
        assertEquals(3, lines.getCount());
        assertEquals("O0001", lines.getItemAtPosition(0));
        assertEquals("3 lines", title());

        // Calls the listener directly with a name that doesn't exist, which must empty the list
        // and reset the count.
        activity.mLoadFileListener.handleFile("missing.nc");
        assertEquals(0, lines.getCount());
        assertEquals("0 lines", title());
    }

    @Test
    public void foldersOpenAndUpGoesBackButNeverAboveDownloads() {
        choose("sub");
        // Inside a folder the parent row comes first, before the sorted contents.
        assertEquals(List.of("..", "part.nc"), rows());
        choose("..");
        assertEquals(List.of("prog.nc", "sub"), rows());
        choose("sub");
        choose("part.nc");
        // The listener gets the path relative to Downloads, including the folder name.
        assertEquals("Load: sub/part.nc", ShadowToast.getTextOfLatestToast());
        assertEquals("2 lines", title());
    }
}
