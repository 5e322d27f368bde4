/*
 * Queues Bluetooth service searches against remote devices and caps how many run at once, and also
 * serves as the DiscoveryListener that the discovery agent calls back. Callers add requests with
 * addRequest and start dispatch with send, which starts the first pending request unless the
 * in-progress count has reached the limit read from the local device. Each serviceSearchCompleted
 * callback removes the finished request and calls send again, so the queue drains itself. Once
 * nothing is left to send, threads waiting on the BTManager monitor are notified. Discovered
 * records collect in a shared vector and are passed on to the BTManager's listener.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

class ServiceSearchManager implements DiscoveryListener {
  private transient Vector ssrList = new Vector();
  private transient boolean cancelling = false;
  private transient BTManager btManager = null;
  /**
   * Defaults to 1, and stays 1 when the constructor cannot read or parse the device property.
   */
  private transient int maxRequest = 1;    
  private Vector records = new Vector();

  public ServiceSearchManager(BTManager btManager) {
    this.btManager = btManager;
    try {
      // A missing or non-numeric property throws here, and the catch below leaves the limit at 1.
      this.maxRequest = Integer.valueOf(LocalDevice.getProperty("bluetooth.sd.trans.max")).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    getBTManager().println("SSM> Max service search request: " + maxRequest);
  }  
  
  BTManager getBTManager() {
    return btManager;
  }  

  Vector getRecords() {
    return records;
  }

  ServiceSearchRequest getServiceSearchRequest(int index) {
    return (ServiceSearchRequest) ssrList.elementAt(index);
  }
  
  synchronized ServiceSearchRequest addRequest(int[] attributIDs, UUID[] uuids, RemoteDevice device) {
    ServiceSearchRequest req = new ServiceSearchRequest(this, attributIDs, uuids, device);
    ssrList.addElement(req);
    // Adding a request clears the cancelling flag so that send dispatches again.
    cancelling = false;
    return req;
  }
  
  /**
   * In-progress searches are cancelled through the discovery agent. Requests not in progress are
   * marked completed, so getNextPendingRequest no longer returns them and they are never sent.
   */
  void cancelRequest() {
    synchronized (ssrList) {
      for (int i = 0; i < ssrList.size(); i++) {
        if (getServiceSearchRequest(i).isInProgress()) {
          getBTManager().getDiscoveryAgent().cancelServiceSearch(getServiceSearchRequest(i).getTransactionID());
        } else {
          getServiceSearchRequest(i).markAsCompleted();
        }
      }
    }
  }

  /**
   * Returns true while work is still outstanding, and false when no pending request remains or
   * cancelling is set. Example: with maxRequest 2, two searches running and one pending, it logs
   * the limit and returns true; the pending request then waits for the next completion callback.
   */
  synchronized boolean send() {
    ServiceSearchRequest ssrPending = getNextPendingRequest();
    if (ssrPending == null) {
      getBTManager().println("SSM> No more pending request.");
      return false;
    } else if (cancelling) {
      getBTManager().println("SSM> Cancelling request.");
      return false;
    }
    if (getRequestInProgressCount() >= maxRequest){
      getBTManager().println("SSM> Too many request in progress(" + maxRequest + ")");    
      return true;
    } else {
      ssrPending.send();
      // A failed ssrPending.send marks the request completed, so it is dropped and the next
      // pending request is tried recursively until one starts or none remain.
      if (!ssrPending.isInProgress()) {
        ssrList.removeElement(ssrPending);
        return send();
      }
      return true;
    }
  }
  
  private synchronized int getRequestInProgressCount() {
    int count = 0;
    for (int i = 0; i < ssrList.size(); i++) {
      if (getServiceSearchRequest(i).isInProgress()) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Scans in insertion order, so requests are dispatched first in, first out.
   */
  private synchronized ServiceSearchRequest getNextPendingRequest() {
    for (int i = 0; i < ssrList.size(); i++) {
      if (getServiceSearchRequest(i).isPending()) {
        return getServiceSearchRequest(i);
      }
    } 
    return null;
  }  
  
  private synchronized ServiceSearchRequest getServiceSearchRequestByTransactionID(int transactionID) {
    for (int i = 0; i < ssrList.size(); i++) {
      if (getServiceSearchRequest(i).getTransactionID() == transactionID) {
        return getServiceSearchRequest(i);
      }
    } 
    return null;
  }


  // DiscoveryListener methods
  public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
  } 
  
  public void inquiryCompleted(int discType) {
  }   
  
  /**
   * The batch replaces any records held earlier by the request and is appended to the shared
   * records vector. Failures are caught per record, so one bad record does not stop the rest from
   * being delivered.
   */
  public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    ServiceSearchRequest ssr = getServiceSearchRequestByTransactionID(transID);
    if (ssr == null) {
      getBTManager().println("SSM> Unexpected transaction index: " + transID);
      getBTManager().getListener().onScanError("SSM Unexpected transaction index: " + transID);         
      return;
    }
    getBTManager().println("SSM> Discovered " + servRecord.length + " services for " + ssr.getDevice().getBluetoothAddress() + "." + transID);
    ssr.setRecords(servRecord);   
    for (int i = 0; i < servRecord.length; i++) {
      try {
        records.addElement(servRecord[i]);
        getBTManager().println("SSM> Discovered service " + servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        getBTManager().getListener().onServiceDiscovered(servRecord[i]);         
      } catch (Exception e) { 
        e.printStackTrace(); 
      }
    }
  } 
  
  public void serviceSearchCompleted(int transID, int respCode) {
    ServiceSearchRequest ssr = getServiceSearchRequestByTransactionID(transID);
    if (ssr == null) { 
      System.out.println("Unexpected transaction index: " + transID);      
      getBTManager().getListener().onScanError("SSM Unexpected transaction index: " + transID);             
      return;
    }
    // This sets the request's transaction ID to COMPLETED, so it stops counting as in progress.
    ssr.parseResponseCode(respCode);
    ssrList.removeElement(ssr);
    System.out.println("Total=" + ssrList.size() + ",InProgress=" + getRequestInProgressCount() + ",HasNext=" + (getNextPendingRequest() != null));
    // send returning false means nothing more will start, so this is the point where the whole
    // batch of searches ends.
    if (!send()) {
      System.out.println("All Service Search requests completed"); 
      // notify needs the BTManager monitor, so it is acquired here.
      synchronized (getBTManager()) {                
        getBTManager().notify();
      }
    } 
  }  
}
