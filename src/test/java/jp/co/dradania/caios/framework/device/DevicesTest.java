/*
 * Tests each device class in the package against a DeviceDaemon that is started before every test
 * and closed after it. Each test checks both the status a call returns and what the daemon
 * recorded or reports. Success is 0. Before open, each class answers with DEVICE_STAT_OPEN, -3 or
 * false, depending on the class. Bad arguments give DEVICE_STAT_PARAMETER or -1. The last test
 * closes the daemon midway to show that every open then fails and the device stays closed. It
 * starts a fresh daemon at the end so stopDaemon still has one to close.
 */
package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceDaemon;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Tests that close the daemon midway put a new instance here, so stopDaemon always has a
     * running daemon to close.
     */
    private DeviceDaemon daemon;

    @Before
    public void startDaemon() throws Exception {
        daemon = new DeviceDaemon();
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    @Test
    public void drawerKicksOpenAndReportsItsState() {
        Drawer drawer = new Drawer();
        // setOpen before open is refused with DEVICE_STAT_OPEN. Mode 3 is a parameter error, while
        // DEVICE_MODE_COMMON opens.
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawer.setOpen(1));
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, drawer.open(3, null));
        assertEquals(0, drawer.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        // getStatus reads the daemon's state. When the daemon closes drawer 2 itself, getStatus(2)
        // turns false without any call through the Drawer. Drawer 3 is a parameter error.
        assertFalse(drawer.getStatus(1));
        assertEquals(0, drawer.setOpen(2));
        assertTrue(daemon.drawerOpen(2));
        assertTrue(drawer.getStatus(2));
        assertFalse(drawer.getStatus(1));
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, drawer.setOpen(3));
        daemon.closeDrawer(2);
        assertFalse(drawer.getStatus(2));
        assertEquals(0, drawer.close());
        // The first close returns 0. The second returns DEVICE_STAT_OPEN because the drawer is no
        // longer open.
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawer.close());
    }

    @Test
    public void lineDisplayShowsTextAndTakesItsSettings() {
        LineDisplay display = new LineDisplay();
        // setText before open returns -3.
        assertEquals(-3, display.setText(new byte[0], new byte[0], 0));
        assertEquals(0, display.open(DeviceCommon.DEVICE_MODE_EXCLUSIVE, "localhost"));
        assertEquals(0, display.setText("TOTAL".getBytes(), "12.50".getBytes(), LineDisplay.LCD_CONTROL_NORMAL));
        assertEquals("TOTAL               ", daemon.displayLine(1));
        assertEquals("12.50               ", daemon.displayLine(2));
        assertEquals(0, display.clear());
        assertEquals("                    ", daemon.displayLine(1));
        assertEquals(0, display.setBacklight(LineDisplay.LCD_BACKLIGHT_WHITE));
        assertEquals(LineDisplay.LCD_BACKLIGHT_WHITE, daemon.backlight);
        assertEquals(0, display.setContrast(5));
        assertEquals(5, daemon.contrast);
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        assertEquals(LineDisplay.LCD_SLEEP_ON, daemon.sleep);
        assertEquals(0, display.setPowerDefault(LineDisplay.LCD_DEFAULT_MODE_JAPAN, LineDisplay.LCD_DEFAULT_CODE_JAPAN,
                LineDisplay.LCD_DEFAULT_TABLE_JAPAN));
        // The Japan mode, code and table constants reach the daemon as the bytes 2, 9 and 2, in
        // that order.
        assertArrayEquals(new byte[]{2, 9, 2}, daemon.powerDefault);
        assertEquals(0, display.close());

        // Opens, sets the default for the locale's language and closes again.
        Locale saved = Locale.getDefault();
        try {
            // setCurrentCodepage is called on a fresh, unopened display. With GERMANY as the
            // default locale, the daemon records 1, 1, 3. The locale is restored in finally so
            // other tests keep the JVM default.
            Locale.setDefault(Locale.GERMANY);
            assertEquals(0, new LineDisplay().setCurrentCodepage());
        } finally {
            Locale.setDefault(saved);
        }
        assertArrayEquals(new byte[]{1, 1, 3}, daemon.powerDefault);
    }

    @Test
    public void cardReaderAndIButtonReadWhatIsPresented() {
        Mcr mcr = new Mcr();
        byte[] t1 = new byte[Mcr.MCR_LEN_TRACK1];
        byte[] t2 = new byte[Mcr.MCR_LEN_TRACK2];
        byte[] t3 = new byte[Mcr.MCR_LEN_TRACK3];
        // readData returns false both before open and after open while no card has been presented.
        assertFalse(mcr.readData(t1, t2, t3));
        assertEquals(0, mcr.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertFalse(mcr.readData(t1, t2, t3));
        daemon.presentCard("B4111111111111111^DOE/J^2912", "4111111111111111=2912", "");
        // The buffers are fixed length, so trim strips the unused tail, zero bytes included,
        // before the track strings are compared. Track 3 was presented empty and is not checked.
        assertTrue(mcr.readData(t1, t2, t3));
        assertEquals("B4111111111111111^DOE/J^2912", new String(t1, StandardCharsets.US_ASCII).trim());
        assertEquals("4111111111111111=2912", new String(t2, StandardCharsets.US_ASCII).trim());
        assertEquals(0, mcr.close());

        IButton button = new IButton();
        byte[] id = new byte[IButton.IBUTTON_LEN_DATA];
        assertEquals(0, button.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertFalse(button.readData(id));
        daemon.presentIButton(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        assertTrue(button.readData(id));
        // The 8 presented id bytes arrive after a leading 1, so the read buffer is one byte longer
        // than the id.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4, 5, 6, 7, 8}, id);
        assertEquals(0, button.close());
    }

    @Test
    public void serialPortWritesReadsAndControlsItsLines() {
        SerialCom com = new SerialCom();
        // Port type 7 is refused with -1 even before anything is open. writeData before open
        // returns -3.
        assertEquals(-1, com.open(7, 1, null));
        assertEquals(-3, com.writeData(new byte[1], 1));
        assertEquals(0, com.open(SerialCom.SERIAL_TYPE_COM2, DeviceCommon.DEVICE_MODE_COMMON, null));
        // A baud value of 9 is refused. With valid settings, the daemon's COM2 keeps the baud
        // constant at index 5 of its settings.
        assertFalse(com.connectCom(9, SerialCom.SERIAL_BITLEN_8, 0, 0, 0));
        assertTrue(com.connectCom(SerialCom.SERIAL_BOUDRATE_9600, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_EVEN, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON));
        assertEquals(SerialCom.SERIAL_BOUDRATE_9600, daemon.com(2).settings[5]);
        assertEquals(0, com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS));
        // Bits outside 0x09 are masked off before comparing, so only the two lines that were set
        // are checked.
        assertEquals(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS, com.getControl() & 0x09);
        assertEquals(0, com.writeData("hello".getBytes(), 5));
        // A length of 3 with a 2-byte buffer is refused with -1. The daemon still holds only
        // "hello" afterwards.
        assertEquals(-1, com.writeData(new byte[2], 3));
        assertEquals("hello", new String(daemon.com(2).sent(), StandardCharsets.US_ASCII));

        byte[] buffer = new byte[4];
        // readData returns the byte count: 0 while nothing waits. With 6 bytes waiting and a
        // 4-byte buffer it returns 4, and the buffer holds "worl".
        assertEquals(0, com.readData(buffer));
        daemon.com(2).peerSends("world!".getBytes());
        assertEquals(4, com.readData(buffer));
        assertEquals("worl", new String(buffer, StandardCharsets.US_ASCII));
        // A reply that arrives in pieces is read whole.
        daemon.splitReplies = true;
        daemon.com(2).peerSends("ok".getBytes());
        assertEquals(2, com.readData(buffer));
        assertEquals("ok", new String(buffer, 0, 2, StandardCharsets.US_ASCII));
        // Splitting is switched off again so the status and disconnect calls below get whole
        // replies.
        daemon.splitReplies = false;
        byte[] status = new byte[6];
        assertEquals(0, com.getStatus(status));
        assertEquals(0, com.getEndStatus());
        assertTrue(com.disconnectCom());
        // disconnectCom only drops the daemon's port connection; the device stays open, so close
        // still returns 0 and a second close returns -3.
        assertFalse(daemon.com(2).connected);
        assertEquals(0, com.close());
        assertEquals(-3, com.close());
    }

    @Test
    public void builtInPrinterPrintsGraphicsAndReportsStatus() {
        BuildinPrinter printer = new BuildinPrinter();
        // print before open returns DEVICE_STAT_OPEN.
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, printer.print(new byte[1], 1));
        assertEquals(0, printer.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertEquals(0, printer.initPrint());
        assertEquals(0, printer.initCutter());
        // initPrint and initCutter each bump their own daemon counter exactly once.
        assertEquals(1, daemon.printerResets);
        assertEquals(1, daemon.cutterResets);
        // A length of 10 with a 3-byte array still prints just "abc". SerialCom.writeData, by
        // contrast, refuses a length past its buffer.
        assertEquals(0, printer.print("abc".getBytes(), 10));
        assertEquals("abc", new String(daemon.printed(), StandardCharsets.US_ASCII));
        // The 2500-byte image must come back from the daemon byte for byte.
        byte[] image = new byte[2500];
        Arrays.fill(image, (byte) 7);
        assertEquals(0, printer.writeGraphic(image, image.length));
        assertArrayEquals(image, daemon.graphic());
        // A byte set in the daemon's printer status comes back at the same index in getStatus.
        daemon.printerStatus[1] = 0x04;
        byte[] status = new byte[4];
        assertEquals(0, printer.getStatus(status));
        assertEquals(0x04, status[1]);
        assertEquals(0, printer.getEndStatus(status));
        assertEquals(0, printer.close());
    }

    @Test
    public void iocServiceLoadsProgramsAndReportsItsState() {
        IocService ioc = new IocService();
        // checkIPL(9) returns -1 before open, so the argument is checked before the open state.
        // initIPL before open returns -3.
        assertEquals(-1, ioc.checkIPL(9));
        assertEquals(-3, ioc.initIPL());
        assertEquals(0, ioc.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertEquals(0, ioc.initIPL());
        // Right after initIPL, checking the IOC type gives -2. It becomes 0 once writeIOC has
        // written a program.
        assertEquals(-2, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_IOC));
        byte[] program = new byte[3000];
        // A non-zero last byte makes the array comparison catch a 3000-byte program that arrived
        // short.
        program[2999] = 9;
        assertEquals(0, ioc.writeIOC(program, program.length));
        // The daemon keeps loaded images under a number: writeIOC stores under 0x73 and
        // writeBOOTER under 0x80.
        assertArrayEquals(program, daemon.ipl(0x73));
        assertEquals(0, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_IOC));
        assertEquals(0, ioc.writeCG(new byte[100], 100));
        assertEquals(0, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_CG));
        assertEquals(0, ioc.writeBOOTER(new byte[10], 10));
        assertEquals(10, daemon.ipl(0x80).length);

        assertEquals(0, ioc.setPowerMode());
        // setPowerMode leaves the daemon's power mode at 1, and resetPowerMode sets it back to 0.
        assertEquals(1, daemon.powerMode);
        assertEquals(0, ioc.resetPowerMode());
        assertEquals(0, daemon.powerMode);
        byte[] version = new byte[30];
        assertEquals(0, ioc.getVersion(version));
        assertEquals("IOC 01.00", new String(version, StandardCharsets.US_ASCII).trim());
        daemon.iocStatus[2] = 0x08;
        byte[] status = new byte[17];
        assertEquals(0, ioc.getStatus(status));
        assertEquals(0x08, status[2]);

        // Worked case: the daemon holds 0x03. Masking with 0x02 makes getIndication report 0x01,
        // which is 0x03 with the masked bit cleared. resetIndication with 0x01 then clears that
        // bit in the daemon, leaving 0x02.
        daemon.indications[0] = 0x03;
        byte[] indications = new byte[5];
        assertEquals(0, ioc.maskIndication(new byte[]{0x02, 0, 0, 0, 0}));
        assertEquals(0, ioc.getIndication(indications));
        assertEquals(0x01, indications[0]);
        assertEquals(0, ioc.resetIndication(new byte[]{0x01, 0, 0, 0, 0}));
        assertEquals(0x02, daemon.indications[0]);

        byte[] text = new byte[16];
        // The version control fills the 16-byte buffer with the same text getVersion gave. Log
        // level 9 is refused with -1, and INFO is accepted.
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_VERSION, 0, text));
        assertEquals("IOC 01.00", new String(text, StandardCharsets.US_ASCII).trim());
        assertEquals(-1, ioc.iocdControl(IocService.IOCD_TYPE_LOGLEVEL, 9, text));
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_LOGLEVEL, IocService.IOCD_LOGLEVEL_INFO, text));
        assertEquals(0, ioc.close());
    }

    @Test
    public void inlineSetsUpFileTransfersAndControlsTheService() {
        Inline inline = new Inline();
        // getFileTransfer before open returns -3. After open, mode 9 is refused with -1.
        assertEquals(-3, inline.getFileTransfer(1));
        assertEquals(0, inline.open(null));
        assertEquals(-1, inline.setFileTransfer(9, "a", "b", "c", 0));
        assertEquals(0, inline.setFileTransfer(Inline.INLINE_MODE_SEND, "sales.dat", "POS01", "/data/sales.dat",
                Inline.INLINE_OPTION_NORMAL));
        // The daemon records the transfer as mode, local host and file name, then the remote host
        // and path, all taken from the arguments.
        assertEquals("send localhost:sales.dat POS01:/data/sales.dat", daemon.transfers.get(0));
        // The transfer just set up is number 1, and number 2 does not exist. After
        // closeFileTransfer(1), number 1 is a parameter error too.
        assertEquals(0, inline.getFileTransfer(1));
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, inline.getFileTransfer(2));
        assertEquals(0, inline.closeFileTransfer(1));
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, inline.getFileTransfer(1));
        byte[] version = new byte[8];
        assertEquals(0, inline.inlineControl(Inline.CONTROL_TYPE_VERSION, 0, version));
        // The version text is exactly 8 bytes long and fills the buffer with no padding left.
        assertEquals("DEVD 1.0", new String(version, StandardCharsets.US_ASCII));
        // inlineControl refuses CONTROL_TYPE_START with -1, while serviceControl accepts RESTART,
        // which the daemon records as command 3.
        assertEquals(-1, inline.inlineControl(Inline.CONTROL_TYPE_START, 0, version));
        assertEquals(0, inline.serviceControl(Inline.CONTROL_TYPE_RESTART, 0, version));
        assertEquals("[3]", daemon.serviceCommands.toString());
        assertEquals(0, inline.close());
    }

    @Test
    public void failuresReachTheCallerAsStatuses() throws Exception {
        DeviceCommon common = new DeviceCommon();
        assertEquals(0, common.open(DeviceCommon.DEVICE_CMD_DRAWER_OPEN, DeviceCommon.DEVICE_MODE_COMMON, null));
        // A command ChkCommand does not know is refused before anything is sent.
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, common.ioctl(0x99, 0, new byte[64], 0, new byte[64]));
        // Closing the daemon cuts every device below off from it. Each open returns
        // DEVICE_STAT_SYSTEM, or has its result ignored, and the next call then answers as if the
        // device were unopened.
        daemon.close();
        // No daemon: the open fails and the device stays closed.
        Drawer drawer = new Drawer();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, drawer.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawer.setOpen(1));
        IButton button = new IButton();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, button.open(DeviceCommon.DEVICE_MODE_COMMON, null));
        assertFalse(button.readData(new byte[9]));
        BuildinPrinter printer = new BuildinPrinter();
        printer.open(DeviceCommon.DEVICE_MODE_COMMON, null);
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, printer.print(new byte[1], 1));
        IocService ioc = new IocService();
        ioc.open(DeviceCommon.DEVICE_MODE_COMMON, null);
        assertEquals(-3, ioc.initIPL());
        Inline inline = new Inline();
        inline.open(null);
        assertEquals(-3, inline.getFileTransfer(1));
        // A fresh daemon is started so stopDaemon has a running one to close.
        daemon = new DeviceDaemon();
    }
}
