/*
 * Drives a line printer, a cash drawer and a line display through the device framework while a
 * DeviceDaemon runs, then prints what the daemon recorded for each. Each device is opened, used
 * and closed before the next one is touched. The daemon's records are read while it is still open,
 * before try-with-resources closes it.
 */
package example;

import java.nio.charset.StandardCharsets;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.Drawer;
import jp.co.dradania.caios.framework.device.LineDisplay;
import jp.co.dradania.caios.framework.device.LinePrinter;
import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceDaemon;

/**
 * The device framework at a till, against the device daemon stand-in, under Robolectric:
 * mvn -q test -Dtest=DeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

    @Test
    public void run() throws Exception {
        // The daemon has to be running before any device opens, because every open goes to it. It
        // stays open until its records have been read.
        try (DeviceDaemon daemon = new DeviceDaemon()) {
            LinePrinter printer = new LinePrinter();
            System.out.println("open printer: " + printer.open(new BuildinEx840()));
            printer.printNormal("\u001b|bCCORNER SHOP\u001b|N\nCoffee          2.50\nCake            3.20\nTOTAL           5.70\n");
            System.out.println("printer status: " + printer.getStatus());
            System.out.println("close printer: " + printer.close());

            Drawer drawer = new Drawer();
            drawer.open(DeviceCommon.DEVICE_MODE_COMMON, null);
            drawer.setOpen(Drawer.DEVICE_DRAWER_NO1);
            System.out.println("drawer 1 open: " + drawer.getStatus(Drawer.DEVICE_DRAWER_NO1));
            drawer.close();

            LineDisplay display = new LineDisplay();
            display.open(DeviceCommon.DEVICE_MODE_COMMON, null);
            display.setText("TOTAL".getBytes(), "5.70".getBytes(), LineDisplay.LCD_CONTROL_NORMAL);
            display.close();

            System.out.println("--- the daemon received ---");
            // ISO-8859-1 turns each byte into exactly one char. Control bytes other than newline
            // then become dots, so printer commands show up as visible marks while the receipt
            // keeps its line breaks.
            System.out.println("printer:\n" + new String(daemon.printed(), StandardCharsets.ISO_8859_1)
                    .replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "."));
            System.out.println("drawer 1 open: " + daemon.drawerOpen(1));
            System.out.println("display: [" + daemon.displayLine(1) + "] [" + daemon.displayLine(2) + "]");
        }
    }
}
