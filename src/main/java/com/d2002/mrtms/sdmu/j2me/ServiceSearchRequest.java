/*
 * Tracks one service search on one remote device, with its state held in transactionID: 0 means
 * pending and not yet sent, COMPLETED means finished, and any other value means in progress under
 * the ID returned by the discovery agent. send starts the search with the manager as its listener.
 * parseResponseCode or markAsCompleted then end it, and errors are reported to the BTManager's
 * listener.
 */
package com.d2002.mrtms.sdmu.j2me;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

class ServiceSearchRequest {
  /**
   * Sentinel stored in transactionID, set apart from the pending value 0.
   */
  private static final int COMPLETED = -1;
  private transient ServiceSearchManager ssrManager = null;
  private transient int[] attributIDs = null; 
  private transient UUID[] uuids = null;
  private transient int transactionID = 0;
  private transient RemoteDevice device;
  private transient ServiceRecord[] records = null; 

  public ServiceSearchRequest(ServiceSearchManager ssrManager, int[] attributIDs, UUID[] uuids, RemoteDevice device) {
    this.ssrManager = ssrManager;
    this.attributIDs = attributIDs;
    this.uuids = uuids;
    this.device = device;
  }  
  
  public boolean isCompleted() {
    if (transactionID == COMPLETED) {
      return true;
    } else {
      return false;
    }
  }  
  
  public boolean isPending() {
    if (transactionID == 0) {
      return true;
    } else {
      return false;
    }    
  }
  
  /**
   * True only when the ID is neither 0 nor COMPLETED, that is, after a successful send and before
   * completion.
   */
  public boolean isInProgress() {
    if (!isCompleted() && (!isPending())) {
      return true;
    } else {
      return false;
    }
  }

  public RemoteDevice getDevice() {
    return device;
  }  

  public int[] getAttributeIDs() {
    return attributIDs;
  }    

  public UUID[] getUUIDs() {
    return uuids;
  }      
  
  public ServiceRecord[] getRecords() {
    return records;
  }    
  
  public int getTransactionID() {
    return transactionID;
  }     
  
  /**
   * On success the agent's transaction ID is stored. On any exception the request becomes
   * COMPLETED, so the manager removes it and moves on. The log line is built before that
   * assignment and shows 0, while the listener message is built after it and shows the COMPLETED
   * value.
   */
  void send() {
    try {
      transactionID = ssrManager.getBTManager().getDiscoveryAgent().searchServices(attributIDs, uuids, this.device, ssrManager);
      ssrManager.getBTManager().println("SSR> Search " +  device.getBluetoothAddress() + "." + transactionID);
    } catch (Exception e) {
      ssrManager.getBTManager().println("SSR> Can't search services for: " +  device.getBluetoothAddress() + "." + transactionID + " due to " + e);
      transactionID = COMPLETED;
      ssrManager.getBTManager().getListener().onScanError("SSR can't search services for: " + BTManager.getDeviceName(device) + "." + transactionID + " due to " + e);            
    }       
  }                       
  
  void setRecords(ServiceRecord[] records) {
    this.records = records;
  }
  
  /**
   * Logs the outcome, and only error and device-not-reachable results also go to the listener as
   * scan errors. Whatever the code, the request always ends COMPLETED.
   */
  void parseResponseCode(int respCode) {
    ssrManager.getBTManager().print("SSR> Search (" +  device.getBluetoothAddress() + "." + transactionID + " ");      
    switch (respCode) {
      case DiscoveryListener.SERVICE_SEARCH_ERROR: {
        ssrManager.getBTManager().println("error");  
        ssrManager.getBTManager().getListener().onScanError(BTManager.getDeviceName(device) + "." + transactionID + " Error");              
        break;
      } case DiscoveryListener.SERVICE_SEARCH_COMPLETED: {
        ssrManager.getBTManager().println("completed");  
        break;
      } case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE: {
        ssrManager.getBTManager().println("device not reachable");  
        ssrManager.getBTManager().getListener().onScanError(BTManager.getDeviceName(device) + "." + transactionID + " device not reachable");                      
        break;
      } case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS: {        
        ssrManager.getBTManager().println("no service records");  
        break; 
      } case DiscoveryListener.SERVICE_SEARCH_TERMINATED: {        
        ssrManager.getBTManager().println("aborted");  
        break;                        
      }
    }       
    transactionID = COMPLETED;      
  }    
  
  // Called when the search requests are cancelled.
  void markAsCompleted() {
    ssrManager.getBTManager().println("SSR> " +  device.getBluetoothAddress() + "." + transactionID + " marked completed");    
    // The manager calls this only for requests not in progress, so for an unsent one the log shows
    // transaction ID 0.
    transactionID = COMPLETED; 
  }
}
