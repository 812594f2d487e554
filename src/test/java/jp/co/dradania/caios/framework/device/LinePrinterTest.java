/*
 * Tests LinePrinter with each kind of target it opens. These are the built-in printer through
 * DeviceDaemon, UP400 printers on a serial port or on a loopback network port, journal files and
 * dummy targets; the operation log and printer discovery are tested too. Before each test a
 * DeviceDaemon is started and FileProvider is registered, and the daemon is closed after. Journals
 * and logs are written and read back through the application's ContentResolver. Most tests open a
 * target, print the shared receipt with assertPrintsReceipt and close, then look for the receipt's
 * plain lines in what the target captured.
 */
package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import jp.co.dradania.caios.framework.device.lineprintertools.DeviceJournal;
import jp.co.dradania.caios.framework.device.lineprintertools.FileDummy;
import jp.co.dradania.caios.framework.device.lineprintertools.FileJournal;
import jp.co.dradania.caios.framework.device.lineprintertools.JournalData;
import jp.co.dradania.caios.framework.device.lineprintertools.LanUp400;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.SerialUp400;
import jp.co.dradania.caios.framework.device.log.OperationLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceDaemon;
import standin.FileProvider;
import standin.Up400Printer;

@RunWith(RobolectricTestRunner.class)
public class LinePrinterTest {

    /**
     * Checks search the output only for the plain lines, never for the bytes the escape sequences
     * produce.
     */
    private static final String RECEIPT = "\u001b|bCSHOP\u001b|N\nCoffee      2.50\nTOTAL       2.50\n";

    private DeviceDaemon daemon;
    private Application context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        daemon = new DeviceDaemon();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // FileProvider is registered before any journal or log goes through resolver in the test.
        FileProvider.register();
    }

    @After
    public void tearDown() throws Exception {
        daemon.close();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so control bytes cannot break the decode and contains
     * checks still find the text.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * printNormal and the status afterwards must both succeed, so a target that takes the text but
     * then reports an error fails the helper.
     */
    private static void assertPrintsReceipt(LinePrinter printer) {
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal(RECEIPT));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.getStatus());
    }

    @Test
    public void builtInPrinterPrintsAndReportsPaperAndCover() {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.printNormal("x"));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new BuildinEx840()));
        // A second open on an open LinePrinter returns RESULT_ERROR. The first open stays in
        // effect, as the printing that follows shows.
        assertEquals(LinePrinter.RESULT_ERROR, printer.open(new BuildinEx840()));
        assertPrintsReceipt(printer);
        Bitmap logo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.setBitmap(new Bitmap[]{logo}));
        // setBitmap with a 16x8 bitmap sends graphic data to the daemon. Only that some arrived is
        // checked.
        assertTrue(daemon.graphic().length > 0);
        // Bit 0x04 of status byte 1 reads as paper empty, and bit 0x01 of byte 2 reads as paper
        // jam. Each is cleared again so the calls after it succeed.
        daemon.printerStatus[1] = 0x04;
        assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.getStatus());
        // A print that meets the empty roll fails; once paper is back the next one goes through.
        assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.printNormal("x\n"));
        daemon.printerStatus[1] = 0;
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("y\n"));
        daemon.printerStatus[2] = 0x01;
        assertEquals(LinePrinter.RESULT_PAPERJAM, printer.getStatus());
        daemon.printerStatus[2] = 0;
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        String printed = text(daemon.printed());
        assertTrue(printed, printed.contains("SHOP"));
        assertTrue(printed, printed.contains("Coffee      2.50"));
        assertTrue(printed, printed.contains("TOTAL       2.50"));
        // Closing a closed printer returns RESULT_UNOPENED, the same answer printNormal gave
        // before the first open.
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.close());
    }

    @Test
    public void serialAndLanPrintersPrintThroughTheirLines() throws Exception {
        Up400Printer onCom = new Up400Printer();
        // The Up400Printer is attached to the daemon's COM1, so whatever the serial target sends
        // on COM1 reaches it.
        daemon.com(1).attach(onCom);
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new SerialUp400(SerialUp400.Port.PORT_COM1,
                SerialUp400.BaudRate.BAUDRATE_38400, SerialUp400.BitLen.BITLEN_8, SerialUp400.ParityBit.PARITYBIT_NON,
                SerialUp400.StopBit.STOPBIT_1, SerialUp400.FlowCntl.FLOWCNTL_NON)));
        assertPrintsReceipt(printer);
        // Offline, and the offline reason is the paper.
        onCom.setStatus(1, 0x08);
        // Byte 1 bit 0x08 alone reads as offline, as the LAN case below shows. Adding byte 2 bit
        // 0x20 changes the answer to RESULT_PAPEREMPTY, so the reason is reported instead of plain
        // offline.
        onCom.setStatus(2, 0x20);
        assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.getStatus());
        onCom.setStatus(1, 0);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        assertTrue(text(onCom.printed()).contains("Coffee      2.50"));
        // A flow control the line does not take: the open fails and the port is released.
        assertEquals(LinePrinter.RESULT_ERROR, printer.open(new SerialUp400(SerialUp400.Port.PORT_COM2,
                SerialUp400.BaudRate.BAUDRATE_38400, SerialUp400.BitLen.BITLEN_8, SerialUp400.ParityBit.PARITYBIT_NON,
                SerialUp400.StopBit.STOPBIT_1, SerialUp400.FlowCntl.FLOWCNTL_XONOFF)));
        assertEquals(0, daemon.openCount());

        try (Up400Printer lan = new Up400Printer()) {
            // listen returns the port it accepts on. The try block closes the printer once the LAN
            // checks are done.
            int port = lan.listen();
            LinePrinter network = new LinePrinter();
            assertEquals(LinePrinter.RESULT_SUCCESS, network.open(new LanUp400(InetAddress.getLoopbackAddress(), port)));
            assertPrintsReceipt(network);
            lan.setStatus(1, 0x08);
            assertEquals(LinePrinter.RESULT_OFFLINE, network.getStatus());
            lan.setStatus(1, 0);
            assertEquals(LinePrinter.RESULT_SUCCESS, network.close());
            assertTrue(text(lan.printed()).contains("TOTAL       2.50"));
        }
        // Nothing listens there any more.
        assertEquals(LinePrinter.RESULT_CONNECTERR, new LinePrinter().open(new LanUp400(InetAddress.getLoopbackAddress(), 1)));
    }

    @Test
    public void journalsAreWrittenListedAndReadBack() {
        // The journal's name "00000001" is what getFileList later returns. The invoice number
        // header set before open comes back from getLastData.
        FileJournal journal = new FileJournal(resolver, "00000001");
        journal.setHeaderData(FileJournal.HEADERKEY_INVOICENUMBER, "42");
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(journal));
        assertPrintsReceipt(printer);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());

        assertArrayEquals(new String[]{"00000001"}, FileJournal.getFileList(resolver));
        JournalData last = FileJournal.getLastData(resolver);
        assertEquals("42", last.getHeader().get(FileJournal.HEADERKEY_INVOICENUMBER));
        // The body lines are joined only so one contains check can cover all of them.
        String body = String.join("|", last.getBody());
        assertTrue(body, body.contains("Coffee      2.50"));
        JournalData all = new FileJournal(resolver, "00000001").readAll();
        assertTrue(all.getCount() > 0);
        // A journal built from zero bytes has a count of 0.
        assertEquals(0, new JournalData("empty", new byte[0]).getCount());

        DeviceJournal plain = new DeviceJournal(resolver, "day1");
        // DeviceJournal's open, close and delete each return 100 here. The file list still holds
        // one name afterwards, so delete left the FileJournal in place.
        assertEquals(100, plain.open());
        assertEquals(100, plain.close());
        assertEquals(100, plain.delete());
        assertEquals(1, FileJournal.getFileList(resolver).length);
    }

    @Test
    public void dummyPrintersWriteNothingAFileOrTheOperationLog() throws Exception {
        LinePrinter printer = new LinePrinter();
        // FileDummy with no arguments keeps nothing to check. With a context and a name it writes
        // to an app-private file. With a resolver it writes to the "printdummy" log, between open
        // and close markers.
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new FileDummy()));
        assertPrintsReceipt(printer);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());

        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new FileDummy(context, "dummy.txt")));
        assertPrintsReceipt(printer);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        try (InputStream in = context.openFileInput("dummy.txt")) {
            assertTrue(text(in.readAllBytes()).contains("Coffee      2.50"));
        }

        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new FileDummy(resolver)));
        assertPrintsReceipt(printer);
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        try (InputStream in = new jp.co.dradania.caios.framework.device.log.DeviceLogStream(resolver, "printdummy")) {
            String log = text(in.readAllBytes());
            assertTrue(log, log.startsWith("=== LinePrinter Open ==="));
            assertTrue(log, log.contains("TOTAL       2.50"));
            assertTrue(log, log.endsWith("=== LinePrinter Close ==="));
        }
    }

    @Test
    public void operationLogIsWrittenReadAsOneStreamAndDeleted() throws Exception {
        // OperationLog.write and DeviceLogStream.write under "operation" add to the same log. The
        // pieces read back as one stream, "first 2 third": 6 + 2 + 5 = 13 bytes, which available
        // reports before any read.
        assertTrue(OperationLog.write(resolver, "first "));
        assertTrue(jp.co.dradania.caios.framework.device.log.DeviceLogStream.write(resolver, "operation", new byte[]{'2', ' '}));
        assertTrue(OperationLog.write(resolver, "third"));
        try (InputStream in = OperationLog.getInputStream(resolver)) {
            assertEquals(13, in.available());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                all.write(b);
            }
            assertEquals("first 2 third", all.toString("UTF-8"));
        }
        // After deleteAll, the first read already returns -1.
        OperationLog.deleteAll(resolver);
        try (InputStream in = OperationLog.getInputStream(resolver)) {
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void printerInfoFindsTheBuiltInPrinterAndProbesTheRest() throws Exception {
        List<PrinterInfo> found = LinePrinter.getPrinterInfo();
        // With the daemon running, discovery finds exactly one printer, the built-in one.
        assertEquals(1, found.size());
        assertEquals(PrinterInfo.ConnectType.CONNECTTYPE_BUILDIN, found.get(0).getConnectType());
        // Each serial port was opened, set up and probed, and none answered as a printer.
        for (int port = 1; port <= 6; port++) {
            assertTrue(daemon.com(port).sent().length > 0);
        }
        // With the daemon closed, not even the built-in printer is found. A new daemon is then
        // started so tearDown has one to close.
        daemon.close();
        assertTrue(LinePrinter.getPrinterInfo().isEmpty());
        daemon = new DeviceDaemon();
    }
}
