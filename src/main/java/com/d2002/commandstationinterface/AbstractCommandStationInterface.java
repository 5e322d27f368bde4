package com.d2002.commandstationinterface;

import com.d2002.commandstationinterface.messages.AbstractMessageOutgoing;
import com.d2002.commandstationinterface.messages.AbstractMessageSequence;
import com.d2002.commandstationinterface.messages.EMessageTransmissionMode;
import com.d2002.commandstationinterface.messages.IMessageProcessor;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.messages.MessageReceiver;
import com.d2002.commandstationinterface.messages.MessageTransmitter;
import com.d2002.misc.Classes;
import com.d2002.misc.ExtendedThread;
import com.d2002.misc.Log;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.PersistentEventNotifier;

import java.awt.Color;

/**
 * Super class for all command station interfaces providing a basic
 * implementation of methods to use one. A CSI is responsible of the connection
 * to a command station (through hardware or software). It also provides means
 * to manage the reception and transmission of messages from/to this CSI.
 *
 * @param <S> Settings object for the CSI.
 */
public abstract class AbstractCommandStationInterface<S> extends PersistentEventNotifier<ICommandStationInterfaceListener> implements IMessageProcessor {

    // -------- MEMBERS -------------------------------------------------------
    /**
     * State of the CSI.
     */
    private transient ECommandStationInterfaceState state = ECommandStationInterfaceState.CLOSED;

    /**
     * Provides handling capabilities for receiver thread.
     */
    private transient MessageReceiver messageReceiver = null;

    /**
     * Provides handling capabilities for transmitter thread.
     */
    private transient MessageTransmitter messageTransmitter = null;

    /**
     * Name of the CSI.
     */
    private transient String name = "no name";

    /**
     * CSI settings.
     */
    private transient S settings = null;

    /**
     * Connector for the CSI (Driver).
     */
    private transient AbstractCSIConnector connector = null;

    /**
     * transmission mode.
     */
    private transient EMessageTransmissionMode transmissionMode = EMessageTransmissionMode.none;

    // --------------- Panel Components --------------------------------
    /**
     * Control panel for the CSI.
     */
    private transient JPanelCSI jPanelCSI;

    /**
     * Log for this CSI.
     */
    private transient Log logCSI = new Log("CSI");

    /**
     * Log for this Message Processor.
     */
    private transient Log logMessageProcessor = new Log("Message Processor");

    /**
     * Creates a new instance of this class
     */
    protected AbstractCommandStationInterface() {
        // The two grey shades tell message-processor entries apart from CSI entries, since the
        // panel shows both logs together.
        logMessageProcessor.setDefaultStyle(Misc.createSimpleAttributeSet(Color.lightGray, false, false));
        logCSI.setDefaultStyle(Misc.createSimpleAttributeSet(Color.darkGray, false, false));
        // The panel gets this before any subclass constructor has run; it only reads the two logs,
        // which field initialisers have already set.
        jPanelCSI = new JPanelCSI(this);
    }

    // ------------ GETTERS --------------------------------------------------
    /**
     * Returns the CSI control panel.
     *
     * @return The panel.
     */
    public JPanelCSI getJPanelCSI() {
        return jPanelCSI;
    }

    /**
     * Returns the connector of this CSI.
     *
     * @return
     */
    public AbstractCSIConnector getConnector() {
        return connector;
    }

    /**
     * Returns the current mode used by the CSI when transmitting messages.
     *
     * @return Mode.
     */
    public EMessageTransmissionMode getTransmissionMode() {
        return transmissionMode;
    }

    /**
     * Bytes are widened to ints and then formatted according to the current transmission mode.
     */
    public String toString(byte[] data) {
        return toString(Misc.byte2Int(data));
    }

    @Override
    public String toString(int[] data) {
        // For example, in ASCII mode the bytes of "A\r\n" give 'A<cr><nl>'. In mode none, and
        // before startMessenger has set a mode, the result is an empty string.
        switch (transmissionMode) {
            case ASCII:
                return "'" + new String(Misc.int2Byte(data)).replace("\n", "<nl>").replace("\r", "<cr>") + "'";
            case binary:
                return "(0x)" + Misc.byteArrayToString(data);
            default:
                return "";
        }
    }

    @Override
    public Log getMessageProcessorLog() {
        return logMessageProcessor;
    }

    /**
     * Returns the log for this CSI.
     *
     * @return
     */
    public Log getLog() {
        return logCSI;
    }

    /**
     * Returns the settings of the CSI
     *
     * @return
     */
    public S getSettings() {
        // The settings object is created lazily from the generic type. If creation fails, the
        // exception is logged, null is returned, and creation is tried again on the next call.
        if (settings == null) {
            Class clazz = Classes.getGenericTypeSuperClass(this.getClass(), 1);
            try {
                // Needs an accessible no-argument constructor on the settings class.
                settings = (S) clazz.newInstance();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return settings;
    }

    /**
     * Sets the settings of the CSI
     *
     * @param settings
     */
    public void setSettings(S settings) {
        this.settings = settings;
    }

    // ---------------- ACTIONS -------------------------------------
    public void open() throws MessageException {
        // Opening is left entirely to the subclass, which decides whether to call startMessenger.
        openImpl();
    }

    protected abstract void openImpl() throws MessageException;

    /**
     * Starts the messenger (threads handling reception and transmission of
     * messages) and opens the connector.
     *
     * @param connector The connector to use for transfers.
     * @param transmissionMode Transmission mode to use for transfers.
     * @param stacksize Transmission stack size.
     * @param cleaningThreshold Transmission stack cleaner threshold.
     * @throws java.lang.Exception
     */
    protected void startMessenger(AbstractCSIConnector connector, EMessageTransmissionMode transmissionMode, int stacksize, int cleaningThreshold) throws Exception {

        // Are we handling receiving and transmitting messages through the serial connection
        if (transmissionMode.equals(EMessageTransmissionMode.none)) {

            // set parameters
            this.transmissionMode = EMessageTransmissionMode.none;

            // no transmission of messages
        } else {

            // Show connector panel and its log
            getJPanelCSI().setPanelConnector(connector.getControlPanel());
            // Connector log entries appear in this CSI's log panel.
            connector.getLog().addListener(getJPanelCSI().getJLogPanel().getLogListener());

            // Start reception and transmission threads
            try {
                // processRxData passes data straight to the receiver, so the receiver and the
                // transmitter are created before the connector is opened.
                messageReceiver = new MessageReceiver(this, stacksize, cleaningThreshold);
                messageTransmitter = new MessageTransmitter(this);
                getMessageTransmitter().start();
                getMessageReceiver().start();
            } catch (Exception e) {
                // If either thread fails to start, the connector is neither stored nor opened.
                throw new MessageException("Unable to start reception or transmission thread", e);
            }

            // start serial connection
            try {
                // The connector and mode are stored before open, so if open throws, close() still
                // treats the messenger as running and closes this connector. In mode none, no
                // connector is stored and getConnector keeps its previous value.
                this.connector = connector;
                this.transmissionMode = transmissionMode;
                this.connector.open();
            } catch (Exception e) {
                throw new MessageException(e);
            }

        }

    }

    /**
     * Closes the connection with a CSI
     *
     * @throws MessageException
     */
    public void close() throws MessageException {

        // only stops the messenger if it was running.
        if (transmissionMode.equals(EMessageTransmissionMode.none) == false) {

            // Stops reception and transmission threads
            try {
                // Only a thread that is still running is stopped.
                if (getMessageTransmitter().getState().equals(ExtendedThread.eState.running)) {
                    getMessageTransmitter().stop();
                }
                if (getMessageReceiver().getState().equals(ExtendedThread.eState.running)) {
                    getMessageReceiver().stop();
                }
            } catch (Exception e) {
                // If stopping a thread fails, closeImpl and the connector close are skipped.
                throw new MessageException("Unable to stop reception or transmission thread", e);
            }

            // closes connector
            this.connector.close();
        }

        // close CSI
        this.closeImpl();

    }

    /**
     * Closes connection with an exception exception object which will be passed
     * to listeners.
     *
     * @param e
     */
    public void closeOnException(Exception e) {

        // Listeners receive the original exception first. Any failure while closing is reported as
        // a second event instead of being thrown.
        notifyOnInternalException(e);
        try {
            // close() does not reset the transmission mode, so a later call closes the CSI and the
            // connector again.
            this.close();
        } catch (Exception e2) {
            notifyOnInternalException(e2);
        }
    }

    /**
     * Closes the connection with a CSI. This is the implementation performed
     * from the event handling class.
     */
    protected abstract void closeImpl();

    /**
     * Returns a description of this CSI.
     *
     * @param detailed True for detailed description. False for short
     * description.
     * @return Description.
     */
    public abstract String getDescription(boolean detailed);

    /**
     * Must return the available settings panels classes
     *
     * @return
     */
    public abstract Class<? extends JPanelSettings>[] getPanelSettingsClasses();

    /**
     * Returns the name of the CSI.
     *
     * @return
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the CSI.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    // ------------------------ Listeners ----------------------------------------------------------
    @Override
    public void addListener(ICommandStationInterfaceListener listener) {
        super.addListener(listener);
    }

    @Override
    public void addListener(int index, ICommandStationInterfaceListener listener) {
        super.addListener(index, listener);
    }

    @Override
    public void removeListener(ICommandStationInterfaceListener listener) {
        super.removeListener(listener);
    }

    // ------------- CALLBACKS/EVENTS --------------------------------------------------------------
    /**
     * Returns the current state.
     *
     * @return
     */
    public ECommandStationInterfaceState getState() {
        // state is transient and can be null after deserialisation; it is then treated as CLOSED.
        if (state == null) {
            state = ECommandStationInterfaceState.CLOSED;
        }
        return state;
    }

    /**
     * Changes the state of the CSI (and notifies listeners)
     *
     * @param state The new state.
     */
    protected void setState(ECommandStationInterfaceState state) {

        // nothing to do
        if (getState().equals(state)) {
            // Listeners are notified only of real transitions, never when the state is set to its
            // current value.
            return;
        }

        // update sate
        this.state = state;

        // notify listeners
        notifyOnStateChange(state);
    }

    /**
     * Notifies all listeners of a change of state.
     *
     * @param state The new state.
     */
    protected final void notifyOnStateChange(ECommandStationInterfaceState state) {
        this.notifyEvent("onStateChange", state);
    }

    /**
     * Notifies all listeners of an exception.
     *
     * @param e The exception.
     */
    @Override
    public final void notifyOnInternalException(Exception e) {
        this.notifyEvent("onInternalException", e);
    }

    @Override
    public MessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    @Override
    public MessageTransmitter getMessageTransmitter() {
        return messageTransmitter;
    }

    /**
     * Handles new data to be processed by the CSI.
     *
     * @param data The data.
     */
    public final void processRxData(int[] data) {
        // Requires startMessenger to have created the receiver; in mode none it is never created.
        getMessageReceiver().processReceivedBytes(data);
    }

    @Override
    public void txData(int[] packet) throws Exception {
        // Writing is refused unless the state is OPEN, even when a connector is present.
        if (getState().equals(ECommandStationInterfaceState.OPEN) == false) {
            throw new Exception("Unable to send data when CSI is not open");
        }
        getConnector().write(packet);
    }

    /**
     * Sends one or more messages to the hardware.
     *
     * @param messages Messages to send.
     * @throws MessageException
     */
    @Override
    public void sendMessage(final AbstractMessageOutgoing... messages) throws MessageException {
        // The CSI name plus a nanosecond timestamp tells separate sequences from the same CSI
        // apart.
        AbstractMessageSequence sequencer = new AbstractMessageSequence(getName() + " " + System.nanoTime()) {

            @Override
            protected void runSequence() throws MessageException {
                // All messages go out in argument order within a single sequence.
                for (AbstractMessageOutgoing message : messages) {
                    this.sendMessage(message);
                }
            }
        };
        sequencer.run(this, false);
    }

    /**
     * Sends one or more messages to the hardware, the same way as
     * {@link #sendMessage(AbstractMessageOutgoing...)}.
     *
     * @param messages
     * @throws MessageException
     */
    @Override
    public void sendImportantMessage(AbstractMessageOutgoing... messages) throws MessageException {
        // Important messages take exactly the same path as ordinary ones.
        sendMessage(messages);
    }

}
