/*
 * Runs one worker thread that sets up the local Bluetooth device and then serves requests from
 * other threads, one at a time. Callers change the shared state field under this object's monitor
 * and notify, and the worker waits while the state is IDLE, runs the matching job and goes back to
 * IDLE. A scan runs a general device inquiry, with this object as DiscoveryListener collecting
 * devices. It then queues one service search per device through ssrManager and hands the records
 * to the listener. Processing opens a stream connection to the stored URL, or simulates one when
 * the URL is empty, and passes each received text line to the listener.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BTManager implements Runnable, DiscoveryListener
{

  /**
   * The worker starts at once, and state stays CLOSED until run() has initialized Bluetooth, so
   * requestScan() and requestProcess() return false until then. The worker calls the listener
   * right away, so it must not be null.
   */
  public BTManager(BTManagerListener listener)
  {
    this.listener= listener;
    ssrManager= new ServiceSearchManager(this);
    processorThread= new Thread(this);
    processorThread.start();
  }

  /**
   * Cleared by destroy(), which uses null to make a second call do nothing.
   */
  private Thread            processorThread;
  private BTManagerListener listener;
  /**
   * Null until run() has obtained it, and it stays null if initialization failed.
   */
  private DiscoveryAgent    discoveryAgent;
  private ServiceSearchManager ssrManager;

  /**
   * Display debug message with "BTM>" prefix.
   * @param msg
   */
  public void
  println(String msg)
  {
    listener.onDebug("BTM>" + msg + "\n>");
  }

  /**
   * Display debug message, w/o prefix, nor attaching newline character.
   * @param msg
   */
  public void
  print(String msg)
  {
    listener.onDebug(msg);
  }

  DiscoveryAgent
    getDiscoveryAgent()
  {
    return discoveryAgent;
  }

  BTManagerListener
    getListener()
  {
    return listener;
  }

  /**
   * Reports through onInitializationCompleted whether initialization worked, then enters the
   * request loop either way. The loop ends on CLOSED, on an interrupt, or when any job throws,
   * which the outer catch prints before the thread returns.
   */
  public void
  run()
  {
    println("Starting bleutooth");
    boolean isBTReady= false;
    try
    {
      LocalDevice localDevice= LocalDevice.getLocalDevice();
      discoveryAgent= localDevice.getDiscoveryAgent();
      isBTReady= true;
    }
    catch (Exception e)
    {
      println("Can't initialize bluetooth: " + e);
    }
    listener.onInitializationCompleted(isBTReady);

    // One search UUID, 0x1101 (the Serial Port service class), shared by every service request
    // that scanServices() queues.
    uuidSet= new UUID[1];
    uuidSet[0]= new UUID(0x1101);

    try
    {
      // From here on the request methods accept work.
      state= IDLE;
      while (true)
      {
        if (state == CLOSED)
        {
          break;
        }
        println("BTManager Waits for request.");
        // The loop guards against early wakeups, so only a request that moves state off IDLE lets
        // the worker go on.
        synchronized (this)
        {
          try
          {
            while (state == IDLE)
              wait();
          }
          catch (InterruptedException e)
          {
            println("Unexpected interruption: " + e);
            break;
          }
        }
        // Each job sets state back to IDLE itself, or leaves CLOSED from destroy(), so the next
        // pass waits again.
        switch (state)
        {
        case CLOSED:
          println("Processing CLOSE request.");
          break;

        case PROCESS:
          println("Processing PROCESS request.");
          processMessages();
          break;

        case SCANDEVICE:
          println("Processing SCANDEVICE request.");
          // Services are searched only when the inquiry found at least one device. The listener
          // gets the records only when both steps succeed, and each failure has already been
          // reported through onScanError.
          if (scanDevices() && scanServices())
            listener.onScanCompleted(ssrManager.getRecords());
          break;

        case SCANSERVICE:
          println("Processing SCANSERVICE request.");
          break;

        case IDLE:
          println("Processing IDLE request.");
          break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
  }

  // Requires from users.
  private static final int CLOSED     = 0;
  private static final int IDLE       = 1;
  private static final int SCANDEVICE = 2;
  private static final int SCANSERVICE = 3;
  private static final int PROCESS    = 4;   // Process incoming messages.
  /**
   * Written by caller threads and by the worker, and the waits and most writes happen while
   * holding this object's monitor.
   */
  private int              state      = CLOSED;
  /**
   * Filled by deviceDiscovered() during an inquiry and emptied at the start of each scan.
   */
  private Vector           devices    = new Vector();
  /**
   * Set from inquiryCompleted() on the Bluetooth callback thread, and read by scanDevices() once
   * it is woken.
   */
  private int              discType;
  /**
   * Lets scanDevices() see a completion that came before it began waiting, so that notify is not
   * lost.
   */
  private boolean          inquiryDone;
  private UUID        []   uuidSet;

  /**
   * Returns false unless the worker is idle. Otherwise it switches to SCANDEVICE and wakes the
   * worker, and the outcome arrives later through onScanCompleted or onScanError.
   */
  public boolean
  requestScan()
  {
    if (state != IDLE)
    {
      println("requestDeviceScan Invalide BTManager state.");
      return false;
    }
    synchronized (this)
    {
      println("Requesting SCANSERVICE.");
      state= SCANDEVICE;
      notify();
    }
    return true;
  }

  /**
   * Does nothing outside a scan. Cancelling an inquiry makes the stack call inquiryCompleted(),
   * which wakes scanDevices(). It then finds the state is no longer SCANDEVICE and reports the
   * scan as cancelled.
   */
  public void
  cancelScan()
  {
    synchronized (this)
    {
      if (state == SCANDEVICE)
      {
        println("Requesting CANCEL(SCANDEVICE).");
        state= IDLE;
        discoveryAgent.cancelInquiry(this);
      }
      else if (state == SCANSERVICE)
      {
        println("Requesting CANCEL(SCANSERVICE).");
        state= IDLE;
        ssrManager.cancelRequest();
      }
    }
  }

  /**
   * Initiate connection to specified device.
   * @param url
   */
  public boolean
  requestProcess(String url)
  {
    if (state != IDLE)
    {
      println("requestProcess Invalide BTManager state.");
      return false;
    }
    synchronized (this)
    {
      println("Requesting PROCESS.");
      this.url= url;
      state= PROCESS;
      notify();
    }
    return true;
  }

  /**
   * The notify ends processDemo()'s timed wait at once. processMessages() sees the new state only
   * after its current read returns, because that read blocks until at least one byte arrives.
   */
  public void
  cancelProcess()
  {
    synchronized (this)
    {
      if (state == PROCESS)
      {
        println("Requesting CANCEL(PROCESS).");
        state= IDLE;
        synchronized (this)
        {
          notify();
        }
      }
    }
  }

  /**
   * Cancels any running scan, sets CLOSED and wakes the worker, then waits for run() to end.
   * cancelScan() takes the same monitor again, which Java allows. Errors, including an interrupted
   * join, are only printed.
   */
  public void
  destroy()
  {
    if (processorThread == null)
      return;
    try
    {
      println("Destroying.");
      synchronized (this)
      {
        cancelScan();
        state= CLOSED;
        notify();
      }
      println("Bleutooth turned off");
      Thread p= processorThread;
      processorThread= null;
      // On the processor thread itself, run() ends once it sees CLOSED, so there is no join.
      if (p != Thread.currentThread())
        p.join();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  // -------------------------------------------------------------------------------------
  // Bluetooth devices scan support
  // -------------------------------------------------------------------------------------

  private boolean
  scanDevices()
  {
    state= SCANDEVICE;
    inquiryDone= false;
    devices.removeAllElements();
    println("Scaning devices.");
    try
    {
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    }
    catch (BluetoothStateException e)
    {
      println("Can't start inquiry now: " + e);
      listener.onScanError("Demande de d\u00e9tection refus\u00e9e");
      return false;
    }

    // Wait for inquiryCompleted() to be called.
    println("Wait for end of device inquiry");
    synchronized (this)
    {
      try
      {
        // Leaves when inquiryCompleted() sets inquiryDone, or when a notify arrives after
        // cancelScan() or destroy() has changed the state.
        while (!inquiryDone && state == SCANDEVICE)
          wait();
      }
      catch (InterruptedException e)
      {
        println("Unexpected interruption: " + e);
        listener.onScanError("Erreur anormale durant la d\u00e9tection.");
        return false;
      }
    }

    // Process inquiry end event.
    println("Analysis device inquiry result.");
    // Here the state is IDLE after cancelScan() or CLOSED after destroy(). Either is left as it is
    // so that run() acts on it.
    if (state != SCANDEVICE)
    {
      listener.onScanError("D\u00e9tection annul\u00e9 par l'utilisateur");   // Scan canceled
      return false;
    }

    switch (discType)
    {
    case DiscoveryListener.INQUIRY_COMPLETED:
      // A completed inquiry that found no devices still counts as a failed scan.
      if (devices.size() == 0)
      {
        listener.onScanError("Aucun vehicule detect\u00e9");
        state= IDLE;
        return false;
      }
      println("Device Scan completed (" + devices.size() + ")");
      state= IDLE;
      return true;
    case DiscoveryListener.INQUIRY_TERMINATED:
      // A system-terminated inquiry drops any devices already collected.
      devices.removeAllElements();
      listener.onScanError("Detection annul\u00e9e par le syst\u00e8me");
      state= IDLE;
      return false;
    case DiscoveryListener.INQUIRY_ERROR:
      listener.onScanError("Erreur durant la d\u00e9tection");
      state= IDLE;
      return false;
    default:
      println("r: unexpected device discovery code: " + discType);
      listener.onScanError("Code de retour inconnu: " + discType);
      // destroy() sets CLOSED, so run() leaves its loop after this returns.
      destroy();
      return false;
    }
  }

  // -------------------------------------------------------------------------------------
  // Services scan support
  // -------------------------------------------------------------------------------------

  private boolean
  scanServices()
  {
    state= SCANSERVICE;
    // Records from an earlier scan are cleared so that onScanCompleted sees only this run's
    // results.
    ssrManager.getRecords().removeAllElements();
    // Add all devices in discovered devices list to searched devices list.
    for (int i= 0; i < devices.size(); i++)
    {
      RemoteDevice rd= (RemoteDevice) devices.elementAt(i);
      ssrManager.addRequest(null, uuidSet, rd);
    }
    if (!ssrManager.send())     // no device detected.
    {
      listener.onScanError("Aucune demande de d\u00e9tection de service enregistr\u00e9e.");
      state= IDLE;
      return false;
    }
    // Wait for the service search to complete.
    println("Wait for end of service inquiry");
    synchronized (this)
    {
      try
      {
        // This wait has no condition, so it relies on another thread calling notify on this
        // object. The state check below tells a cancel apart from a finished search.
        wait();
      }
      catch (InterruptedException e)
      {
        println("Unexpected interruption: " + e);
        listener.onScanError("Erreur anormale durant la d\u00e9tection des services");
        state= IDLE;
        return false;
      }
    }

    // Process inquiry end event.
    println("Analysis service inquiry result.");
    if (state != SCANSERVICE)
    {
      listener.onScanError("Detection des services annul\u00e9e par l'utilisateur");   // Scan canceled
      return false;
    }
    if (ssrManager.getRecords().size() == 0)
    {
      listener.onScanError("Aucun service disponible");
      state= IDLE;
      return false;
    }

    println("Service scan completed.");
    state= IDLE;
    return true;
  }

  // -------------------------------------------------------------------------------------
  // DiscoveryListener support
  // -------------------------------------------------------------------------------------

  public void
  deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
  {
    println("Device discovered " + btDevice.getBluetoothAddress() + " named " + getDeviceName(btDevice));
    listener.onDeviceDiscovered(btDevice);
    // Keep each device only once.
    if (devices.indexOf(btDevice) == -1)
      devices.addElement(btDevice);
  }

  /**
   * discType is written before the lock is taken. Releasing the lock after notify makes that value
   * visible to scanDevices() once it reacquires the monitor.
   */
  public void
  inquiryCompleted(int discType)
  {
    this.discType= discType;
    println("inquiryCompleted " + discType);
    // Wake up scanDevices().
    synchronized (this)
    {
      inquiryDone= true;
      notify();
    }
  }

  /**
   * Both service-search callbacks do nothing here, so scan results are read only through
   * ssrManager.getRecords().
   */
  public void
  servicesDiscovered(int transID, ServiceRecord[] servRecord)
  {
  }

  public void
  serviceSearchCompleted(int transID, int respCode)
  {
  }

  // -------------------------------------------------------------------------------------
  // Messages processor
  // -------------------------------------------------------------------------------------

  /**
   * Url to require connection of
   */
  private String url;

  /**
   * Simulates a connected device for an empty URL. While the state stays PROCESS it emits one
   * message about every second through onMessageReceived, between onConnectionChange(true) and
   * onConnectionChange(false).
   */
  private void
  processDemo()
  {
    int sequence= 0;
    int ticks= 0;
    int timer= 0;
    listener.onConnectionChange(true);
    while (true)
    {
      if (state != PROCESS)
        break;
      synchronized (this)
      {
        try
        {
          wait(1002);
        }
        catch (InterruptedException e)
        {
          println("Unexpected interruption: " + e);
          return;
        }
      }
      // sequence counts from 1 to 255 and then restarts at 0.
      if (++sequence > 0xff)
        sequence= 0;
      // D adds a quarter of each sequence value, rounded down. Sequences 1 to 8 add 0, 0, 0, 1, 1,
      // 1, 1 and 2, giving 6. T after eight steps is 8 × 29043 = 232344, and masking to 16 bits
      // leaves 232344 − 3 × 65536 = 35736, which is 0x8b98.
      ticks+= (sequence / 4);
      // T is the device timer in ticks of 34.5 us, 16 bits: each step adds the 1002 ms wait
      // (29043 ticks).
      timer= (timer + 29043) & 0xffff;
      // The message is built in the same format the device sends, e.g. "S=8;D=6;T=8b98;E=39".
      listener.onMessageReceived("S=" + Integer.toHexString(sequence) + ";D=" + Integer.toHexString(ticks)
          + ";T=" + Integer.toHexString(timer) + ";E=39");
    }
    listener.onConnectionChange(false);
    // A CLOSED state set by destroy() is kept so run() exits, and any other state returns the
    // worker to IDLE.
    synchronized (this)
    {
      if (state != CLOSED)
        state= IDLE;
    }
  }

  /**
   * Opens the connection and reads text until the state leaves PROCESS or the link fails. It then
   * closes the streams, reports onConnectionChange(false) and returns to IDLE unless the manager
   * is closing.
   */
  private void
  processMessages()
  {
    StreamConnection streamConnection= null;
    InputStream inputStream= null;
    OutputStream outputStream= null;

    // url is the value set by requestProcess(), and an empty one runs processDemo() instead.
    if (url.length() == 0)
    {
      processDemo();
      return;
    }

    println("Open bleutooth connection " + url);
    try
    {
      streamConnection= (StreamConnection) Connector.open(url);
      inputStream= streamConnection.openInputStream();
      outputStream= streamConnection.openOutputStream();
    }
    catch (Exception e)
    {
      // Closes whatever was opened before the failure. Close errors are ignored so that the open
      // error is the one reported.
      try
      {
        if (inputStream != null)
          inputStream.close();
        if (streamConnection != null)
          streamConnection.close();
      }
      catch (IOException ce)
      {
      }
      println("Connection failed: " + e);
      listener.onScanError("Connection failed: " + e);
      e.printStackTrace();
      // Goes back to IDLE without ever having reported onConnectionChange(true).
      state= IDLE;
      return;
    }
    listener.onConnectionChange(true);

    StringBuffer tmp= new StringBuffer();
    while (state == PROCESS)
    {
      // Read data sent by the server.
      try
      {
        // At least one byte is requested so that the read blocks when nothing is waiting instead
        // of looping. For example, with 0 bytes available it reads into a 1-byte buffer, and with
        // 12 available it reads up to 12.
        int length= inputStream.available();
        if (length == 0)
          length= 1;
        byte[] byteBuffer= new byte[length];
        // -1 is the end of the stream: the link is lost.
        length= inputStream.read(byteBuffer, 0, byteBuffer.length);
        if (length < 0)
          throw new IOException("End of stream");
        // The bytes are decoded with the platform default encoding and appended to the text still
        // waiting for its newline.
        tmp.append(new String(byteBuffer, 0, length));

        // Text up to "\n" is one message, without the "\r" before it, and empty ones are
        // skipped. The remainder stays buffered for the next read.
        int index= tmp.toString().indexOf("\n");
        while (index >= 0)
        {
          // For example, a buffer holding "S=1\r\nS=2" emits "S=1" and keeps "S=2" in tmp.
          String line= tmp.toString().substring(0, index).trim();
          if (line.length() > 0)
            listener.onMessageReceived(line);
          tmp= new StringBuffer(tmp.toString().substring(index + 1));
          index= tmp.toString().indexOf("\n");
        }
      }
      catch (Exception e)
      {
        // The link is lost: leave the loop, whose end closes the streams.
        listener.onConnectionLost(e);
        break;
      }
    }

    // Each nested finally still closes the next resource when the one before it throws, and the
    // error that escapes is sent to onScanError.
    try
    {
      try
      {
        inputStream.close();
      }
      finally
      {
        try
        {
          outputStream.close();
        }
        finally
        {
          streamConnection.close();
        }
      }
      streamConnection= null;
    }
    catch (Exception e)
    {
      listener.onScanError("Deconnection failed: " + e);
    }
    listener.onConnectionChange(false);
    synchronized (this)
    {
      if (state != CLOSED)
        state= IDLE;
    }
  }

  /**
   * Returns the friendly name of a Bluetooth device
   * @param dev RemoteDevice objects identifying a bluetooth device
   * @return a hex address - if friendly name cannot be found.
   */
  public static String
  getDeviceName(RemoteDevice dev)
  {
    try
    {
      return dev.getFriendlyName(true);
    }
    catch (Exception e)
    {
    }
    try
    {
      return dev.getFriendlyName(false);
    }
    catch (Exception e)
    {
    }
    return dev.getBluetoothAddress();
  }

}
