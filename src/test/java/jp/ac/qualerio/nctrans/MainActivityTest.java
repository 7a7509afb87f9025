/*
 * Checks MainActivity's screen, its baud-rate list in the action bar, USB connect, the display of
 * received bytes and program transfer, all under Robolectric. A serial adapter is faked by adding
 * a UsbDevice to the shadow UsbManager. Traffic is read and written through the shadow
 * UsbDeviceConnection's outgoing and incoming streams, which connection() reaches by reflection.
 * Receiving and transfer finish off the main thread, so those tests poll with waitFor, which also
 * runs queued main-looper work.
 */
package jp.ac.qualerio.nctrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can pause, stop or destroy the activity and then start a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds in all. Idling each time runs UI updates
        // posted from background threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Attaches a USB serial adapter: one interface, with or without its bulk IN and OUT endpoints. */
    private UsbDevice attach(boolean bulkEndpoints) {
        // The CDC data class marks this as a serial data interface.
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(bulkEndpoints ? new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)} : new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "maker",
                "adapter", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The true flag grants permission, so connect can open the device without a permission
        // request.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void startConnected() {
        start();
        attach(true);
        click(R.id.bt_conn);
    }

    /** The connection that "connect" opened. */
    private UsbDeviceConnection connection() {
        // Reads private fields by name; renaming mSerialDevice in MainActivity or mConnection in
        // the driver breaks every test that uses this.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSerialDevice"), "mConnection");
    }

    private void load(String program) throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "prog.nc").toPath(), program.getBytes(StandardCharsets.UTF_8));
        // Calls the load listener directly, skipping the dialog, with the same Downloads-relative
        // path it would get.
        activity.mLoadFileListener.handleFile("prog.nc");
    }

    @Test
    public void startShowsTheClosedScreenWithTheBaudListInTheBar() {
        start();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // Two baud choices, with the first selected on a fresh install.
        assertEquals(2, bar.getNavigationItemCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals("Closed", text(R.id.title));
        assertEquals("connect", text(R.id.bt_conn));
        assertEquals("File", text(R.id.fileload));
        // Transfer and progress stay hidden until a device is open.
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        assertEquals(0, ((ListView) activity.findViewById(R.id.src_list)).getCount());
    }

    @Test
    public void chosenBaudRateIsStoredHidesTransferAndIsSelectedOnTheNextStart() {
        startConnected();
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        // The index of the choice is stored as the string "1" under "BAUD".
        assertEquals("1", activity.getSharedPreferences("BaudrateData", Context.MODE_PRIVATE).getString("BAUD", null));
        // A new rate hides transfer even while connected.
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));

        // A full teardown, so the next start reads the rate back only from the stored preference.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void connectReportsNoDeviceOpensTheDeviceOrTellsWhyItCouldNot() {
        start();
        click(R.id.bt_conn);
        assertEquals("No Serial Device.", text(R.id.title));
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));

        UsbDevice unusable = attach(false);
        click(R.id.bt_conn);
        // Without bulk endpoints the device opens but can't be used, and the reason is shown in
        // the title.
        assertTrue(text(R.id.title), text(R.id.title).startsWith("Error opening device: No bulk endpoints"));
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));

        // The unusable device is removed first so the next connect finds only the working one.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(unusable);
        attach(true);
        click(R.id.bt_conn);
        assertEquals("Serial Device OK.", text(R.id.title));
        assertEquals(View.VISIBLE, visibility(R.id.bt_start));
    }

    @Test
    public void bytesFromTheMachineAreShownWithoutXonAndXoff() throws InterruptedException {
        startConnected();
        // 0x11 and 0x13 are the ASCII XON and XOFF control bytes mixed into "G01 X10"; the shown
        // text must drop them.
        shadowOf(connection()).writeIncomingData("G01\u0011 X1\u00130".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> text(R.id.receive).equals("G01 X10"));
    }

    @Test
    public void transferSendsTheHeaderThenEachLineAndCanBeRepeated() throws Exception {
        startConnected();
        load("O1234 (TEST)\nG00 X1\nM30\n%\n");
        InputStream sent = shadowOf(connection()).getOutgoingDataStream();
        // Traced from the program: a leading CRLF, "O1234" without its "(TEST)" comment, each
        // later line with CRLF, a final empty line, and no "%" line.
        String expected = "\r\nO1234\r\nG00 X1\r\nM30\r\n\r\n";
        for (int round = 0; round < 2; round++) {
            activity.findViewById(R.id.bt_start).performClick();
            // The second click lands while the first transfer runs; only one copy may be sent,
            // which available() of zero checks below.
            activity.findViewById(R.id.bt_start).performClick();
            // Checked before idling, so the bar is shown synchronously by the click.
            assertEquals(View.VISIBLE, visibility(R.id.progressBar));
            waitFor(() -> visibility(R.id.progressBar) == View.INVISIBLE);
            assertEquals("completed.", ShadowToast.getTextOfLatestToast());
            byte[] bytes = new byte[expected.length()];
            // readFully blocks until the whole expected length has arrived.
            new DataInputStream(sent).readFully(bytes);
            assertEquals(expected, new String(bytes, StandardCharsets.US_ASCII));
            assertEquals(0, sent.available());
        }
    }

    @Test
    public void aFileLoadedDuringATransferDoesNotChangeWhatIsSent() throws Exception {
        startConnected();
        load("O1\nG00 X1\nG01 X2\nM30\n%\n");
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the second load happens before the
        // transfer starts sending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        activity.findViewById(R.id.bt_start).performClick();
        load("O2\nM30\n%\n");
        // Runs the transfer on the test thread; it must send the program that was loaded when
        // transfer was clicked.
        background.get(0).run();
        idle();
        assertEquals("completed.", ShadowToast.getTextOfLatestToast());
        // Sizes the buffer to everything written so nothing extra can hide.
        byte[] sent = new byte[shadowOf(connection()).getOutgoingDataStream().available()];
        shadowOf(connection()).readOutgoingData(sent);
        assertEquals("\r\nO1\r\nG00 X1\r\nG01 X2\r\nM30\r\n\r\n", new String(sent, StandardCharsets.US_ASCII));
    }

    @Test
    public void transferWithNothingLoadedAsksForData() {
        startConnected();
        click(R.id.bt_start);
        assertEquals("Select Data", ShadowToast.getTextOfLatestToast());
        // With nothing loaded, transfer must not start, so the bar stays hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
    }

    @Test
    public void leavingDuringATransferClosesTheDeviceAndReturningShowsClosed() throws Exception {
        startConnected();
        load("O1\nG00 X1 Y2 Z3\nG01 X4 Y5 Z6\nM30\n%\n");
        UsbDeviceConnection connection = connection();
        activity.findViewById(R.id.bt_start).performClick();

        // Pausing must close the device: the closed connection then rejects incoming data and
        // fails outgoing reads.
        controller.pause();
        idle();
        assertThrows(IllegalStateException.class, () -> shadowOf(connection).writeIncomingData(new byte[] {'%'}));
        assertThrows(IOException.class, () -> shadowOf(connection).getOutgoingDataStream().read());

        controller.resume();
        // After resume the screen is back to its unconnected state.
        assertEquals("Closed", text(R.id.title));
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));
    }
}
