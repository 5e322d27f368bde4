/*
 * Builds and drives the screens of a MIDlet that reaches a vehicle unit over Bluetooth and shows
 * its speed and distance. The outer object owns one instance of each screen, the shared SDMUData
 * and the BTManager, and every nested screen keeps a back-reference to it so it can switch screens
 * and reach that state. Pressing start on the splash screen creates the BTManager, whose listener
 * shows the known-vehicle list once Bluetooth is ready. A new vehicle goes from a discovery prompt
 * through the scan form and detected-device list to the info form, then to the result form.
 * Bluetooth callbacks come back through the inner listener, which updates those screens and their
 * command sets.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class SDMUScreens {
	/**
	 * Used as the title of every form and of the alerts built here.
	 */
	public static String title = "SDMU 0.c";
	/**
	 * Restored into the shared ticker when the connection drops, replacing the vehicle name shown
	 * while connected.
	 */
	private static String tickerStr = "Acme MRTMS speed and distance mesurement unit version 0.1";
    
	SDMUMIDlet midlet;
	
	/**
	 * Null until start is pressed on the splash screen, and set back to null when Bluetooth is not
	 * ready; the pre-connect, scan and result screens call it without a null check, so they are
	 * reachable only after a successful start.
	 */
	BTManager btManager;
	
	SDMUData data = new SDMUData(this);
	
	/**
	 * One Ticker object is set on several forms, so one setString changes the text on all of them.
	 */
	private Ticker ticker = new Ticker(tickerStr);

	private SplashForm splashForm = new SplashForm(this);

	private DebugForm debugForm = new DebugForm(this);

	private TargetList targetList = new TargetList(this);

	private PreConnectForm preConnectForm = new PreConnectForm(this);

	private BTErrorForm btErrorForm = new BTErrorForm(this);

	private BTScanCanvas btScanCanvas = new BTScanCanvas(this);

	private BTScanForm btScanForm = new BTScanForm(this);

	private BTList btList = new BTList(this);

	/**
	 * Replaced by a new instance whenever edit mode is entered, so other code must go through this
	 * field rather than keep its own reference.
	 */
	private SDMUInfo sDMUInfo = new SDMUInfo(this);

	private SDMUResult sDMUResult = new SDMUResult(this);
	
	/**
	 * The field initializers have already built every screen, with this object as owner, before
	 * this body runs.
	 */
	public SDMUScreens(SDMUMIDlet midlet) {
		this.midlet = midlet;
		Display.getDisplay(this.midlet).setCurrent(splashForm);
		// If the settings cannot be read, the start command is removed so only exit is left; the
		// warning shows for 5 seconds and then returns to the splash form.
		if (!data.load()) {
			splashForm.removeCommand(splashForm.startCommand);
			Alert alert = new Alert(title, "Impossible de lire les paramètres.", null, AlertType.WARNING);
			alert.setTimeout(5000);
			Display.getDisplay(this.midlet).setCurrent(alert, splashForm);
		}
	}
	
	/**
	 * Saves the data first, then releases the Bluetooth manager; each step is skipped when its
	 * object was never created.
	 */
	void destroy() {
		if (data != null) data.save();
		if (btManager != null) btManager.destroy();
	}
	
	static class SplashForm extends Form implements CommandListener {
		final SDMUScreens screens;
		private Command exitCommand;
		private Command startCommand;
		
		SplashForm(SDMUScreens screens) {
			super(title);
			this.screens = screens;

			exitCommand = new Command("Fin", Command.SCREEN, 1);
			startCommand = new Command("Démmarer", Command.SCREEN, 1);
			
			StringItem test;
			
			test = new StringItem("", "Bienvenue\n");
			test.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			append(test);

			test = new StringItem("", "SDMU a été developpé par Acme pour Club Exemple\n");
			test.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			append(test);
            
			addCommand(startCommand);
			addCommand(exitCommand);
			setCommandListener(this);
			setTicker(screens.ticker);
		}

		/**
		 * Exit opens the debug log rather than quitting; that form's own exit command is the one
		 * that ends the MIDlet.
		 */
		public void commandAction(Command c, Displayable d) {
	        if (c == exitCommand) {
	        	Display.getDisplay(screens.midlet).setCurrent(screens.debugForm);
	        }
	        if (c == startCommand) {
	        	// Any earlier manager is destroyed before its replacement is made, so only one is
	        	// active; the next screen is chosen later by onInitializationCompleted.
	        	if (screens.btManager != null) screens.btManager.destroy();
	        	screens.btManager = new BTManager(screens.new SDMUBTManagerListener());
	        }
		}
	}
	
	static class DebugForm extends Form implements CommandListener {
		final SDMUScreens screens;
		private Command exitCommand;
		private StringItem text;;
		
		DebugForm(SDMUScreens screens) {
			super(title);
			this.screens = screens;

			exitCommand = new Command("Fin", Command.SCREEN, 1);
			
			text = new StringItem("", "");
			text.setText("Debug\n>");
			append(text);
            
			addCommand(exitCommand);
			setCommandListener(this);
			setTicker(screens.ticker);
		}

		public void commandAction(Command c, Displayable d) {
	        if (c == exitCommand) {
	        	screens.midlet.exit();
	        }
		}
		
		/**
		 * Appends the message and a new ">" prompt, e.g. "Debug\n>" plus println("ok") gives
		 * "Debug\n>ok\n>".
		 */
		public void println(String msg) {
			text.setText(text.getText() + msg + "\n>");
		}

		public void print(String msg) {
			text.setText(text.getText() + msg);
		}
	}
	
	static class TargetList extends List implements CommandListener {
		final SDMUScreens screens;
		/**
		 * Snapshot taken by load; list entry i is targets[i], which is why the selected index can
		 * be passed straight to the data object.
		 */
		private SDMUData.SDMUTarget[] targets;
		private Command newCommand;
		private Command deleteCommand;
		private Command cancelCommand;
		
		TargetList(SDMUScreens screens) {
			super("Liste des véhicules connus", List.IMPLICIT);
			this.screens = screens;
			
			newCommand = new Command("Nouveau", Command.SCREEN, 1);
			deleteCommand = new Command("Supprimer", Command.SCREEN, 2);
			cancelCommand = new Command("Annuler", Command.SCREEN, 3);
	
			// Add commands and set listener
			addCommand(newCommand);
			addCommand(deleteCommand);
			addCommand(cancelCommand);
			setCommandListener(this);
		}
		
		/**
		 * Rebuilds the entries from the data object and reselects the stored target, so it must be
		 * called after every change to the targets.
		 */
		public void load() {
			deleteAll();
			targets = screens.data.getSDMUTargets();
			for (int i = 0; i < targets.length; i++) {
				append(targets[i].name, null);
			}
			setSelectedIndex(screens.data.getSelectedSDMUTargetIndex(), true);
		}

		public void commandAction(Command c, Displayable d) {
	        // An implicit list fires SELECT_COMMAND when an entry is chosen; the choice is stored
	        // and the info form opens read-only.
	        if (c == List.SELECT_COMMAND) {
	        	screens.data.setSelectedSDMUTargetIndex(getSelectedIndex());
	        	screens.sDMUInfo.modify = false;
	        	screens.sDMUInfo.load();
	        	Display.getDisplay(screens.midlet).setCurrent(screens.sDMUInfo);
	        }
	        if (c == newCommand) {
	        	// The canvas is the screen that follows the prompt if the alert advances on its
	        	// own; with commands in place, the prompt's listener decides what comes next.
	        	Display.getDisplay(screens.midlet).setCurrent(screens.preConnectForm, screens.btScanCanvas);
	        }
	        if (c == deleteCommand) {
	        	// The list is rebuilt right away so the entries match the data again.
	        	screens.data.deleteSDMUTarget(getSelectedIndex());
	        	load();
	        }
	        if (c == cancelCommand) {
	        	Display.getDisplay(screens.midlet).setCurrent(screens.splashForm);
	        }
		}
	}
	
	/**
	 * One reusable warning alert; callers replace its message with setString before each display,
	 * and it closes after 5 seconds.
	 */
	static class BTErrorForm extends Alert {
		final SDMUScreens screens;
		
		BTErrorForm(SDMUScreens screens) {
			super(title, "Erreur bleutooth", null, AlertType.WARNING);
			this.screens = screens;
			setTimeout(5000);
		}
	}

	static class PreConnectForm extends Alert implements CommandListener {
		final SDMUScreens screens;
		private Command okCommand;
		private Command cancelCommand;
		
		PreConnectForm(SDMUScreens screens) {
			super(title, "Veuillez mettre votre véhicule en mode 'découverte'", null, null);
			this.screens = screens;
			
			okCommand = new Command("OK", Command.OK, 1);
			cancelCommand = new Command("Annuler", Command.CANCEL, 1);

			// FOREVER keeps the prompt up until the user picks a command.
			setTimeout(Alert.FOREVER);
	
			// Add commands and set listener
			try {
				addCommand(okCommand);
				addCommand(cancelCommand);
				setCommandListener(this);
			} catch (Exception e) {
				// If the commands cannot be added, a 5 second timeout lets the alert advance by
				// itself to its next screen.
				setTimeout(5000);
			}
		}

		public void commandAction(Command c, Displayable d) {
			if (c == okCommand) {
	        	Display.getDisplay(screens.midlet).setCurrent(screens.btScanForm);
	        	screens.btManager.requestScan();
			}
			// DISMISS_COMMAND is handled too, so a dismissed prompt returns to the known-vehicle
			// list.
			if (c == cancelCommand || c == Alert.DISMISS_COMMAND) {
	        	Display.getDisplay(screens.midlet).setCurrent(screens.targetList);
			}
		}
	}
	
	/**
	 * Blank canvas shown after the discovery prompt; as soon as it becomes visible, showNotify
	 * hands over to the scan form, which replaces it and starts the scan.
	 */
	public static class BTScanCanvas extends Canvas {
		final SDMUScreens screens;
		
		public BTScanCanvas(SDMUScreens screens) {
			this.screens = screens;
		}
		
		protected void paint(Graphics g) {
		}
		
		protected void showNotify() {
			screens.btScanForm.init();
	    }
		
	    protected void hideNotify() {
	    }
	}
	
	static class BTScanForm extends Form implements CommandListener {
		final SDMUScreens screens;
		private Command cancelCommand;
		private Gauge gauge;
		private int deviceCount;
		private StringItem text;
		
		BTScanForm(SDMUScreens screens) {
			super(title);
			this.screens = screens;
			
			cancelCommand = new Command("Annuler", Command.SCREEN, 1);
	
			// An indefinite, continuously running gauge serves as a busy indicator, since the
			// number of devices is not known in advance.
			gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			deviceCount = 0;
			append("Detection en cours.");
			append(gauge);
			
			addCommand(cancelCommand);
			// append(String) wraps the text in a StringItem and returns its index; keeping that
			// item lets the listener rewrite the status line during the scan.
			int i = append("");
			text = (StringItem) get(i);
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
	        // Cancelling stops the scan and goes back to the splash form, not to the vehicle list.
	        if (c == cancelCommand) {
	        	screens.btManager.cancelScan();
	        	Display.getDisplay(screens.midlet).setCurrent(screens.splashForm);
	        }
		}
		
		/**
		 * Resets the device counter, shows this form and starts a scan; the Bluetooth manager must
		 * already exist.
		 */
		public void init() {
			deviceCount = 0;
			Display.getDisplay(screens.midlet).setCurrent(this);
			screens.btManager.requestScan();
		}
	}
	
	static class BTList extends List implements CommandListener {
		final SDMUScreens screens;
		/**
		 * Kept parallel to the list entries, so the selected index picks the matching service
		 * record.
		 */
		private ServiceRecord[] records;
		private Command cancelCommand;
		
		BTList(SDMUScreens screens) {
			super("Liste des véhicules détectés", List.IMPLICIT);
			this.screens = screens;
	
			cancelCommand = new Command("Annuler", Command.SCREEN, 1);
	
			// Add commands and set listener
			addCommand(cancelCommand);
			setCommandListener(this);
		}
		
		/**
		 * screens.btList is this same instance, so the entries are cleared and refilled here, one
		 * per record in the vector's order.
		 */
		public void load(Vector records) {
			screens.btList.deleteAll();
            this.records = new ServiceRecord[records.size()];

            for (int i = 0; i < records.size(); i++) {
                 this.records[i] = (ServiceRecord) records.elementAt(i);
                 RemoteDevice device = this.records[i].getHostDevice();
                 // getFriendlyName(false) may throw when the name cannot be fetched; the Bluetooth
                 // address is then shown instead.
                 try {
                     screens.btList.append(
                          device.getFriendlyName(false), null);
                 } catch (Exception e) {
                     // If the friendly name is not available, add the
                     // device's bluetooth address instead
                     screens.btList.append(
                          device.getBluetoothAddress(), null);
                 }
            }
		}

		public void commandAction(Command c, Displayable d) {
	        if (c == List.SELECT_COMMAND) {
	        	// The new target is named as in load, by friendly name with the address as
	        	// fallback, and gets a connection URL without authentication or encryption.
	        	SDMUData.SDMUTarget newTarget = screens.data.createNewSDMUTarget();
	        	try {
	        		newTarget.name = records[getSelectedIndex()].getHostDevice().getFriendlyName(false);
	        	} catch (Exception e) {
	        		newTarget.name = records[getSelectedIndex()].getHostDevice().getBluetoothAddress();
	        	}
	        	newTarget.uRL = records[getSelectedIndex()].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        		// Reloaded so the new vehicle already appears in the known-vehicle list when the
        		// user returns to it.
        		screens.targetList.load();

	        	// A new form, so that its text fields take focus (see SDMUInfo's modifyCommand).
	        	screens.sDMUInfo = new SDMUInfo(screens);
	        	screens.sDMUInfo.modify = true;
	        	screens.sDMUInfo.load();
	        	Display.getDisplay(screens.midlet).setCurrent(screens.sDMUInfo);
	        }
	        if (c == cancelCommand) {
	        	Display.getDisplay(screens.midlet).setCurrent(screens.targetList);
	        }
		}
	}
	
	/**
	 * Shows the selected target either read-only (name, wheel diameter, URL) or as editable
	 * fields, according to modify; load rebuilds the item set for the current mode.
	 */
	static class SDMUInfo extends Form implements CommandListener {
		final SDMUScreens screens;
		private TextField nameM;
		private TextField wdM;
		private StringItem name;
		private StringItem wd;
		private StringItem url;
		private Command okCommand;
		private Command modifyCommand;
		private Command cancelCommand;
		/**
		 * Set by callers before load, which reads it to pick the mode.
		 */
		private boolean modify;
		
		SDMUInfo(SDMUScreens screens) {
			super(title);
			this.screens = screens;
			
			// The name allows up to 50 characters; the diameter is numeric and limited to 6
			// characters.
			nameM = new TextField("Nom", "", 50, TextField.ANY);
			wdM = new TextField("Diamètre de roue", "", 6, TextField.NUMERIC);
			
			name = new StringItem("Nom: ", "h", StringItem.PLAIN);
			wd = new StringItem("Diamètre de roue: ", "", StringItem.PLAIN);
			url = new StringItem("URL: ", "", StringItem.PLAIN);

			okCommand = new Command("OK", Command.SCREEN, 1);
			modifyCommand = new Command("Modifier", Command.SCREEN, 2);
			cancelCommand = new Command("Annuler", Command.SCREEN, 3);
			
			modify = false;
			
			append(name);
			append(wd);
	
			// Add commands and set listener
			addCommand(okCommand);
			addCommand(modifyCommand);
			setCommandListener(this);
		}
		
		/**
		 * Fills both item sets from the selected target, then clears the form and appends only the
		 * set for the current mode, e.g. a diameter of 650 shows as "650 mm".
		 */
		void load() {
			name.setText(screens.data.getSelectedSDMUTarget().name);
			wd.setText(screens.data.getSelectedSDMUTarget().wheelDiameter + " mm");
			url.setText(screens.data.getSelectedSDMUTarget().uRL);
			nameM.setString(screens.data.getSelectedSDMUTarget().name);
			wdM.setString("" + screens.data.getSelectedSDMUTarget().wheelDiameter);
			deleteAll();
			if (modify) {
				append(nameM);
				append(wdM);
				addCommand(okCommand);
				addCommand(cancelCommand);
			}
			else {
				append(name);
				append(wd);
				append(url);
				addCommand(modifyCommand);
				addCommand(okCommand);
				addCommand(cancelCommand);
			}
		}
	
		public void commandAction(Command c, Displayable d) {
			// In edit mode the name is stored before the diameter is parsed, so a non-numeric or
			// empty diameter leaves the new name saved and the old diameter unchanged.
			if (c == okCommand) {
				if (modify) {
					try {
						screens.data.getSelectedSDMUTarget().name = nameM.getString();
						screens.data.getSelectedSDMUTarget().wheelDiameter = Integer.valueOf(wdM.getString()).intValue();
					} catch (Exception e) {

					}
				}
				Display.getDisplay(screens.midlet).setCurrent(screens.sDMUResult);
			}
			if (c == cancelCommand) {
				// Cancelling edit mode switches this form back to read-only before returning to
				// the list.
				if (modify) {
					modify = false;
					load();
				}
				Display.getDisplay(screens.midlet).setCurrent(screens.targetList);
			}
			if (c == modifyCommand) {
				// MicroEmulator focuses a form's first text field only when it is first shown; once
				// shown without one, as this read-only view is, it never does, so editing takes a new form.
				screens.sDMUInfo = new SDMUInfo(screens);
				screens.sDMUInfo.modify = true;
				screens.sDMUInfo.load();
				Display.getDisplay(screens.midlet).setCurrent(screens.sDMUInfo);
			}
		}
	}
	
	static class SDMUResult extends Form implements CommandListener {
		final SDMUScreens screens;
		private StringItem speedL, distanceL, debugL;
		private StringItem speed, distance, debug;
		private Command exitCommand;
		private Command openCommand;
		private Command closeCommand;
		
		private double previousDistanceM = -1;
		/**
		 * Length of one timestamp unit in microseconds: usecPerTick multiplied by a timestamp
		 * difference gives elapsed microseconds.
		 */
		private double usecPerTick = 34.5;
		
		/**
		 * Counters from the previous message, both starting at 0; speed is computed from the
		 * change between two messages.
		 */
		private int previousTS = 0, previousTICKS = 0;

		private double previousSpeedMPS = 0, currentSpeedMPS = 0;
		private int currentTICKS;
		private int currentTS;
		
		SDMUResult(SDMUScreens screens) {
			super(title);
			this.screens = screens;
			
			speedL = new StringItem("Vitesse: ", "", StringItem.PLAIN);
			distanceL = new StringItem("Distance: ", "", StringItem.PLAIN);
			debugL = new StringItem("Debug: ", "", StringItem.PLAIN);

			speed = new StringItem("", "0 km/h", StringItem.PLAIN);
			distance = new StringItem("", "0 m", StringItem.PLAIN);
			debug = new StringItem("", "", StringItem.PLAIN);
			
			exitCommand = new Command("Fin", Command.SCREEN, 1 );
			openCommand = new Command("Connecter", Command.SCREEN, 1 );
			closeCommand = new Command("Deconnecter", Command.SCREEN, 1 );
			
			speedL.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			speed.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			distanceL.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			distance.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			debugL.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			debug.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			
			append(speedL);
			append(speed);
			append(distanceL);
			append(distance);
			append(debugL);
			append(debug);
			
			addCommand(openCommand);
			addCommand(exitCommand);
			setCommandListener(this);
			setTicker(screens.ticker);
		}

		// Parses "D=<hex ticks>;T=<hex timestamp>" messages and updates speed and distance
		public void refresh(String msg) {
			// Wheel circumference in metres from the diameter in millimetres, e.g. 650 mm gives
			// about 2.042 m.
			double distancePerWheelTurnMeter = screens.data.getSelectedSDMUTarget().wheelDiameter * Math.PI / 1000.0f;
			debug.setText(msg);

			System.out.println(msg);
			// The trailing ";" ends the last field too, e.g. "D=1A;T=3E8" is read as ticks 26 and
			// timestamp 1000; a field missing from a message keeps its earlier value.
			msg = msg + ";";
			int idx = msg.indexOf(";");
			while (idx != -1) {
				String property = msg.substring(0, idx);
				// Each field must be at least two characters long; an empty field, as between
				// ";;", makes substring throw, and invalid hex makes valueOf throw, both out to
				// the caller.
				if (property.substring(0, 2).equals("D=")) {
					currentTICKS = Integer.valueOf(property.substring(2), 16).intValue();
				}
				if (property.substring(0, 2).equals("T=")) {
					currentTS = Integer.valueOf(property.substring(2), 16).intValue();
				}
				msg = msg.substring(idx + 1);
				idx = msg.indexOf(";");
			}
			
			// Unchanged ticks mean the wheel has not turned, which also avoids dividing by a zero
			// tick difference.
			if (currentTICKS == previousTICKS) {
				currentSpeedMPS = 0;
			} else {
				// Time per wheel turn is usecPerTick times the timestamp change over the tick
				// change; both changes are masked to 16 bits so counter wrap still gives a
				// positive step, e.g. from 0xFFF0 to 0x0010 gives 32. A change of 29000 over 1
				// tick gives about 1.0005 s per turn, or 2.041 m/s.
				currentSpeedMPS = distancePerWheelTurnMeter * 1000 * 1000/ (((double)usecPerTick * (double)((currentTS - previousTS)&0xffff) / (double)((currentTICKS - previousTICKS)&0xffff)));
			}

			// Integer division truncates to whole km/h: 2.041 m/s times 36 gives 73, and 73/10
			// gives 7 km/h.
			speed.setText ( (int)(currentSpeedMPS*36)/10 + " km/h");
			// Uses the tick total rather than the change, e.g. 26 ticks times 2.042 m gives 53 m.
			distance.setText ( (int)(currentTICKS*distancePerWheelTurnMeter) + " m");
			
			previousTICKS = currentTICKS;
			previousTS = currentTS;
			previousSpeedMPS = currentSpeedMPS;
		}

		public void commandAction(Command c, Displayable d) {
			if (c == exitCommand) {
				screens.midlet.exit();
			}
			if (c == openCommand) {
				// Open and exit are removed while connecting; the listener adds them back when the
				// connection closes or is lost.
				this.removeCommand(openCommand);
				this.removeCommand(exitCommand);
				screens.btManager.requestProcess(screens.data.getSelectedSDMUTarget().uRL);
			}
			if (c == closeCommand) {
				this.removeCommand(closeCommand);
				screens.btManager.cancelProcess();
			}
		}
	}
	
	private boolean isTesting() {
		return false;
	}
	
	/**
	 * Shows the splash form now and queues the alert with callSerially, so it is shown after the
	 * current event processing, with nextForm following it.
	 */
	private void displayAlertLater(final Alert next, final Displayable nextForm) {
        Display.getDisplay(midlet).setCurrent(splashForm);
        Display.getDisplay(midlet).callSerially(new Runnable() { 
            public void run() {
            	Display.getDisplay(midlet).setCurrent(next, nextForm); 
            }
        });
	}
		
	/**
	 * Inner class, so each callback reaches the outer object's screens and data directly.
	 */
	class SDMUBTManagerListener implements BTManagerListener {
		public void onInitializationCompleted(boolean isBTReady) {
			// isTesting is constant false here, so the reported readiness is used unchanged.
			if (isTesting()) isBTReady = true;
	        if (isBTReady) {
	            debugForm.println("BT initialisation done.");
	            targetList.load();
	            Display.getDisplay(midlet).setCurrent(targetList);
	        } else {
	            debugForm.println("L' interface Bleutooth n'est pas activée.");
	            btErrorForm.setString("L' interface Bleutooth n'est pas activée.");
	            Display.getDisplay(midlet).setCurrent(btErrorForm, splashForm);
	            // The field is cleared before destroy, so later code sees no manager and a new
	            // start does not destroy this one again.
	            BTManager btm = btManager;
	            btManager = null;
	            btm.destroy();
	        }
		}
		
	    public void onScanError(String msg) {
        	try {
		        debugForm.println("Error: " + msg);
		        btErrorForm.setString(msg);
		        // Adds back the exit command that connecting removes from the result form, so the
		        // user can still quit from it.
		        sDMUResult.addCommand(sDMUResult.exitCommand);
	        	displayAlertLater(btErrorForm, splashForm);
        	} catch (Exception e) {

        	}
	    }
		
	    public void onScanCompleted(Vector records) {
	        // Fills and shows the detected-device list even when no device was found.
	        debugForm.println("Scan completed: " + records.size() + " devices.");
			btList.load(records);
			Display.getDisplay(midlet).setCurrent(btList);
	    }
		
		public void onMessageReceived(String msg) {
			sDMUResult.refresh(msg);
		}
		
		public void onConnectionChange(boolean connected) {
			// While connected the ticker shows the vehicle name and only disconnect is offered; on
			// disconnect, open, exit and the default ticker text come back.
			if (connected) {
				sDMUResult.addCommand(sDMUResult.closeCommand);
				ticker.setString(data.getSelectedSDMUTarget().name);
			} else {
				sDMUResult.addCommand(sDMUResult.openCommand);
				sDMUResult.addCommand(sDMUResult.exitCommand);
				ticker.setString(tickerStr);
			}
		}
		
		/**
		 * Restores the same commands as a disconnect but leaves the ticker text unchanged.
		 */
		public void onConnectionLost(Exception error) {
			sDMUResult.removeCommand(sDMUResult.closeCommand);
			sDMUResult.addCommand(sDMUResult.openCommand);
			sDMUResult.addCommand(sDMUResult.exitCommand);
		}
		
		public void onDeviceDiscovered(RemoteDevice btDevice) {
			btScanForm.deviceCount++;
			btScanForm.text.setText ( "Connection à: " + BTManager.getDeviceName(btDevice) );
		}

		public void onServiceDiscovered(ServiceRecord servRecord) {
			btScanForm.text.setText ( 
				"Service disponible sur: " +
	            BTManager.getDeviceName(servRecord.getHostDevice())
				);
		}
		
		public void onDebug(String msg) {
			// Uses print rather than println, so debug fragments join on one prompt line.
			debugForm.print(msg);
		}
	}
}
