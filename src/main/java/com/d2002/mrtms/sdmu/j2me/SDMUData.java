/*
 * Holds a list of targets, each with a name, a connection URL and a wheel diameter, plus the
 * selected index, and keeps them in record 1 of the RMS store "SDMUData". load() must run first.
 * It opens the store, rebuilds it when more than one record id was ever used, and decodes record
 * 1. Otherwise it falls back to two built-in targets, one with the empty URL that
 * BTManager.processMessages() runs as a demo. save() writes through the store that load() opened:
 * an int count, then each target's name, URL and diameter, then the selected index.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class SDMUData {

	/**
	 * Gives load() the MIDlet whose Display shows its warning alerts.
	 */
	SDMUScreens screens;
	/**
	 * Set to null after any failure, so a later save() fails and returns false until load()
	 * succeeds again.
	 */
	private RecordStore recordStore;

	public SDMUData(SDMUScreens sdmuScreens) {
		this.screens = sdmuScreens;
	}

	// Store management.
	static final String dataStoreName = "SDMUData";

	public boolean load() {
		System.out
				.println("Open RMS datastore to load application data.");
		try {
			recordStore = RecordStore.openRecordStore(dataStoreName, true);
			System.out
					.println("Record ID= " + recordStore.getNextRecordID());
			// The next id is 2 when only record 1 has been added. Anything higher means other ids
			// were used, so the store is deleted and recreated empty.
			if (recordStore.getNextRecordID() > 2) {
				// Corrupted Store.
				Alert alert = new Alert(SDMUScreens.title,
						"Fichier de donn\u00e9es application corronpu.", null, AlertType.WARNING);
				alert.setTimeout(5000);
				Display.getDisplay(screens.midlet).setCurrent(alert);
				System.out.println("Clearing corrupted record store.");
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(dataStoreName);
				// During return adjusted form will it self create data store
				// and save its value.
				recordStore = RecordStore.openRecordStore(dataStoreName, true);
			}
			boolean loaded = false;
			// Only a store holding exactly one record is decoded. An empty or just-recreated store
			// goes straight to the built-in targets.
			if (recordStore.getNumRecords() == 1) {
				// Store exists. Load data.
				try {
					System.out.println("Load data");
					byte[] data = recordStore.getRecord(1);
					if (data == null)
						data = new byte[0];
					System.out.println("Decode data (" + data.length
							+ " bytes)");
					ByteArrayInputStream bais = new ByteArrayInputStream(
							recordStore.getRecord(1));
					DataInputStream dis = new DataInputStream(bais);
					// readObject appends to targets. If it throws part way, the fallback below
					// replaces the list, so partially read entries are dropped.
					readObject(dis);
					loaded = true;
				} catch (Exception e) {
					// Corrupted data in store.
					System.err.println("Corrupted data");
					Alert alert = new Alert(SDMUScreens.title,
							"Donn\u00e9es application corronpues.", null, AlertType.WARNING);
					alert.setTimeout(5000);
					Display.getDisplay(screens.midlet).setCurrent(alert);
					e.printStackTrace();
				}
			}
			// The built-in targets are not saved here; they reach the store on the next save().
			if (!loaded) {
				// Create and load an application demo target.
				// Creation for any reason from store creation to decoding
				// error.
				System.out.println("No data, create demo and proto target.");
				targets = new Vector();
				selectedTarget = 0;
				SDMUTarget proto = new SDMUTarget();
				proto.uRL = "";
				proto.name = "D\u00e9mo";
				targets.addElement(proto);
				proto = new SDMUTarget();
				proto.uRL = "btspp://000195060A99:1;authenticate=false;encrypt=false;master=false";
				proto.name = "Proto";
				targets.addElement(proto);
			}
			System.out.println(targets.size() + " targets loaded.");
			return true;
		} catch (Exception rse) {
			System.err.println("General exception during RMS loading");
			rse.printStackTrace();
			recordStore = null;
			return false;
		}
	}

	public boolean save() {

		System.out.println("Open RMS datastore to save application data.");
		try {
			// An empty store hands out id 1 first, so an empty record is added to create it.
			// setRecord then overwrites record 1 on every save.
			if (recordStore.getNextRecordID() == 1) {
				System.out.println("Create record 1.");
				recordStore.addRecord(new byte[0], 0, 0);
			}
			System.out.println("Encode data.");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeObject(dos);
			byte[] data = baos.toByteArray();
			System.out.println("Save data.");
			recordStore.setRecord(1, data, 0, data.length);
			return true;
		} catch (Exception rse) {
			System.err.println("General exception during RMS saving");
			rse.printStackTrace();
			recordStore = null;
			return false;
		}
	}

	/**
	 * readObject and writeObject must keep the same field order (name, URL, diameter), because the
	 * stream carries no tags.
	 */
	class SDMUTarget {

		String uRL;
		String name;
		int wheelDiameter;

		SDMUTarget() {
			uRL = "";

			name = "No Name";
			wheelDiameter = 966;
		}

		void readObject(DataInputStream dis) throws IOException {
			name = dis.readUTF();
			uRL = dis.readUTF();
			wheelDiameter = dis.readInt();
		}

		void writeObject(DataOutputStream dos) throws IOException {
			dos.writeUTF(name);
			dos.writeUTF(uRL);
			dos.writeInt(wheelDiameter);
		}
	}

	private Vector targets = new Vector();
	private int selectedTarget = 0;

	/**
	 * @return the targets of the application datastore, in stored order.
	 */
	public SDMUTarget[] getSDMUTargets() {
		// Each call builds a new array, but it holds the same target objects, so edits to them
		// change what save() writes.
		SDMUTarget[] targets = new SDMUTarget[this.targets.size()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = (SDMUTarget) this.targets.elementAt(i);
		}
		return targets;
	}

	/**
	 * The new target becomes the selected one.
	 */
	public SDMUTarget createNewSDMUTarget() {
		SDMUTarget target = new SDMUTarget();
		targets.addElement(target);
		setSelectedSDMUTargetIndex(targets.size() - 1);
		return target;
	}

	public void deleteSDMUTarget(int index) {
		// Deleting the selected entry or one before it moves the selection back one, or to 0 when
		// the selected entry was the first.
		if (index <= selectedTarget)
			setSelectedSDMUTargetIndex(selectedTarget - 1);
		// An index outside the list makes removeElementAt throw.
		targets.removeElementAt(index);
	}

	/**
	 * Clamps the index to the list. On an empty list, 0 fails the upper check and becomes size -
	 * 1, which is -1.
	 */
	public void setSelectedSDMUTargetIndex(int index) {
		if (index < 0)
			index = 0;
		if (index >= targets.size())
			index = targets.size() - 1;
		selectedTarget = index;
	}

	/**
	 * Applies the same clamping as the setter, so a value read by readObject or left after a
	 * deletion is corrected on use.
	 */
	public int getSelectedSDMUTargetIndex() {
		if (selectedTarget < 0)
			selectedTarget = 0;
		if (selectedTarget >= targets.size())
			selectedTarget = targets.size() - 1;
		return selectedTarget;
	}

	public SDMUTarget getSelectedSDMUTarget() {
		// With no targets the index is -1, and elementAt throws.
		return (SDMUTarget) this.targets.elementAt(getSelectedSDMUTargetIndex());
	}

	// DataInputStream only.
	void readObject(DataInputStream dis) throws IOException {
		// Targets are appended to the current list rather than replacing it. The selected index is
		// taken as stored and is clamped only by the getters.
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			SDMUTarget target = new SDMUTarget();
			target.readObject(dis);
			targets.addElement(target);
		}
		selectedTarget = dis.readInt();
	}

	// DataOutputStream only.
	void writeObject(DataOutputStream dos) throws IOException {
		// Writes the count, then each target's fields, then the selected index, in the order
		// readObject expects.
		dos.writeInt(targets.size());
		for (int i = 0; i < targets.size(); i++) {
			((SDMUTarget) targets.elementAt(i)).writeObject(dos);
		}
		dos.writeInt(selectedTarget);
	}

}
