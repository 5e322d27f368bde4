/*
 * Probes BlueCove with six Bluetooth stack names one after another and prints, for each, whether
 * the local device could be opened. It then runs a device inquiry through BTManager and prints
 * each device's address, class and friendly name. For every device it also runs a service search
 * limited to the serial port service class. The inquiry and each search go to the shared BTManager
 * instance as requests and are awaited before their results are read, so the whole run is
 * sequential.
 */
package com.d2002.bluetooth.resources;

import com.d2002.bluetooth.AbstractServiceProvider;
import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.DeviceClassDetails;
import com.d2002.bluetooth.DeviceInquiry;
import com.d2002.bluetooth.ServiceClassDetails;
import com.d2002.bluetooth.ServiceSearch;
import com.d2002.misc.AbstractLibrary;
import com.intel.bluetooth.BlueCoveImpl;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

/**
 * Test program probing the Bluetooth stacks and listing nearby devices and
 * their serial port services.
 *
 */
public class Main {

    /**
     * Static, so it is initialized when Main is loaded, before main runs.
     */
    private final static AbstractLibrary library = AbstractLibrary.getInstance(Library.class);

    public static void main(String[] args) {

        String report = "";

        // Each probe ends by shutting BlueCove down, so the next probe selects its stack afresh
        // rather than reusing the previous one.
        report += BTStackTest("toshiba");
        report += BTStackTest("widcomm");
        report += BTStackTest("winsock");
        report += BTStackTest("bluez");
        report += BTStackTest("mac");
        report += BTStackTest("emulator");

        System.out.println("DEVICE INQUIRY.");
        final DeviceInquiry di = new DeviceInquiry("SDMU");
        BTManager.getInstance().addRequest(di);
        // Blocks until the inquiry request has finished, so getDevices is read only once its list
        // is complete.
        di.waitForCompletion();

        for (int i = 0; i < di.getDevices().size(); i++) {

            RemoteDevice device = di.getDevices().get(i);

            System.out.println("NEW DEVICE");
            System.out.println("   Address: " + device.getBluetoothAddress());

            DeviceClassDetails dc = DeviceClassDetails.fromDeviceClass(BTManager.getInstance().getDeviceClass(device));
            System.out.println("   Class: " + dc.toString());

            String fn = BTManager.getFriendlyName(device);
            System.out.println("   Name: " + fn);

            // An empty attribute id array and a single UUID restrict the search to serial port
            // service records of this one device.
            final ServiceSearch ss = new ServiceSearch(fn, device, new int[0], new UUID[]{ServiceClassDetails.SerialPort.getUUID()});
            BTManager.getInstance().addRequest(ss);
            ss.waitForCompletion();
            System.out.println("   Services: " + ss.getServices().size());

            for (ServiceRecord srv : ss.getServices()) {
                System.out.println("       " + srv);
            }

        }

        System.out.println("DEVICE INQUIRY COMPLETED.");
    }

    private static String BTStackTest(String stack) {

        String report = "";

        // Throwable is caught rather than Exception, so errors raised while loading native code
        // end up in the report instead of stopping the remaining probes.
        try {

            report += stack.toUpperCase() + "\n";
            System.setProperty("bluecove.native.path", "D:\\Data\\EVA\\MRTMS\\JB2007\\Plugins\\Java Libs\\Bluecove\\bluecove-2.1.0");
            BlueCoveImpl.setConfigProperty("bluecove.stack", stack);

            // The returned device is ignored; only whether the call throws matters for the report.
            LocalDevice.getLocalDevice();
            report += "OK\n";
        } catch (Throwable e) {
            report += e.toString() + "\n";
        }

        System.out.println(report);

        // Runs after both success and failure, since the try block already caught everything.
        BlueCoveImpl.shutdown();
        return report;
    }

    private static void test2() {

        final UUID RC_SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);
        final int CONTROLLERLIST_ATTRIBUTE_ID = 0x4321;

        System.out.println("START.");

        final AbstractServiceProvider sp = new AbstractServiceProvider("MRTMS Remote Control Access Point", RC_SERVER_UUID) {

            @Override
            public boolean onConnectionAccepted(StreamConnection conn) {
                return false;
            }
        };

        BTManager.getInstance().addRequest(sp);
        sp.waitForCompletion();

        System.out.println("COMPLETED.");
        // Nothing ever notifies this local lock, so wait acts as a pause of up to 10000 ms before
        // the provider is cancelled; an interrupt only shortens it, and its exception is
        // swallowed.
        Object lock = new Object();
        synchronized (lock) {
            try {
                lock.wait(10000);
            } catch (Exception e) {
            }
            sp.cancel();
        }

    }
}
