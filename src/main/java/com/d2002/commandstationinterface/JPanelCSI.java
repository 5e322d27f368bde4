/*
 * Builds a debugging panel for one CSI, made of trace check boxes, a shared log panel, a card area
 * for the connector's own panel, a raw-text send field and two read-only mode boxes. The CSI
 * creates it from its constructor after its log fields are initialized, so both CSI logs can be
 * attached immediately. The CSI is held through a weak reference, so every later access goes
 * through getCSI and may see null. startMessenger later swaps in the connector panel and attaches
 * the connector log. A state listener keeps the mode boxes in step with the CSI's transmission
 * mode.
 */
package com.d2002.commandstationinterface;

import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCListenerAdapter;
import com.d2002.commandstationinterface.messages.EMessageTransmissionMode;
import com.d2002.misc.JLogPanel;
import com.d2002.misc.Log;
import com.d2002.misc.SwingActionListener;
import com.d2002.misc.swing2.JPanelBasicGrid;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel providing access to a CSI debugging features.
 *
 */
public class JPanelCSI extends JPanelBasicGrid {

    /**
     * The CSI.
     */
    private WeakReference<AbstractCommandStationInterface> csiWR;

    /**
     * CSI debugging features.
     */
    private JCheckBox jCheckBoxCSITraces;

    /**
     * Message transportation debugging features.
     */
    private JCheckBox jCheckBoxMessengerTraces;

    /**
     * Connector debugging features.
     */
    private JCheckBox jCheckBoxConnectorTraces;

    /**
     * Log provided by the CSI.
     */
    private JLogPanel jLogPanel;

    private JPanel jPanelConnector;
    private CardLayout cardLayout;

    /**
     * Transmission mode to hardware.
     */
    private JCheckBox jCheckBoxASCIIMode;
    private JCheckBox jCheckBoxBinaryMode;

    private JTextField jTextFieldRaw;
    private JButton jButtonSend;

    JPanelCSI(final AbstractCommandStationInterface csi) {
        super();

        // Keeps the panel from holding the CSI in memory by itself; getCSI returns null once the
        // reference is cleared.
        csiWR = new WeakReference<>(csi);

        this.addLabel(1, 1, "Traces");
        jCheckBoxCSITraces = this.addCheckBox(1, 1, "CSI");
        jCheckBoxMessengerTraces = this.addCheckBox(1, 1, "Messenger");
        jCheckBoxConnectorTraces = this.addCheckBox(1, 1, "Connector");
        // A checked box feeds its log into the log panel below. Both CSI logs start attached.
        jCheckBoxCSITraces.setSelected(true);
        jCheckBoxMessengerTraces.setSelected(true);
        // One listener serves all three boxes, so any click re-applies the state of every box
        // through refreshTraces.
        ActionListener traceListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshTraces();
            }
        };
        jCheckBoxCSITraces.addActionListener(traceListener);
        jCheckBoxMessengerTraces.addActionListener(traceListener);
        jCheckBoxConnectorTraces.addActionListener(traceListener);

        this.nextLine();
        this.setLineWeight(1.0);
        jLogPanel = new JLogPanel();
        jLogPanel.setPreferredSize(new Dimension(500, 200));
        this.addComponent(4, 1, jLogPanel);
        // Attached directly here because setSelected above fires no action event, so refreshTraces
        // has not run yet.
        csi.getLog().addListener(jLogPanel.getLogListener());
        csi.getMessageProcessorLog().addListener(jLogPanel.getLogListener());

        this.nextLine();
        this.setLineWeight(0.5);
        cardLayout = new CardLayout();
        // Starts on the "closed" card; setPanelConnector later adds and shows a "connector" card.
        jPanelConnector = new JPanel(cardLayout);
        JLabel jLabel = new JLabel("Connector closed");
        jPanelConnector.add(jLabel, "closed");
        jPanelConnector.setBorder(BorderFactory.createTitledBorder("Connector"));
        cardLayout.show(jPanelConnector, "closed");
        this.addComponent(4, 1, jPanelConnector);

        nextLine();
        jTextFieldRaw = this.addTextField(3, 1, "");
        // The typed text goes to sendRawInformationToHardware, so the cast needs the CSI to be an
        // AbstractCommandStationInterfaceDCC.
        jButtonSend = this.addButton(1, 1, "Send", JButton.CENTER, new SwingActionListener() {
            @Override
            protected void swingActionPerformed(ActionEvent e) throws Exception {
                ((AbstractCommandStationInterfaceDCC) getCSI()).sendRawInformationToHardware(jTextFieldRaw.getText());
            }
        });

        this.nextLine();
        addLabel(1, 1, "Mode");
        jCheckBoxASCIIMode = addCheckBox(1, 1, "ASCII");
        // Disabled boxes only display the mode; the user cannot change it from here.
        jCheckBoxASCIIMode.setEnabled(false);

        jCheckBoxBinaryMode = addCheckBox(1, 1, "Binary");
        jCheckBoxBinaryMode.setEnabled(false);

        this.nextLine();

        // The mode boxes mirror the transmission mode, which startMessenger sets while the CSI
        // opens, before its state changes.
        csi.addListener(new DCCListenerAdapter() {
            @Override
            public void onStateChange(ECommandStationInterfaceState state) {
                // The weak reference may already be cleared, in which case the boxes keep their
                // last values.
                if (getCSI() != null) {
                    jCheckBoxASCIIMode.setSelected(getCSI().getTransmissionMode().equals(EMessageTransmissionMode.ASCII));
                    // With mode none neither box ends up checked, for example after startMessenger
                    // was given none.
                    jCheckBoxBinaryMode.setSelected(getCSI().getTransmissionMode().equals(EMessageTransmissionMode.binary));
                }
            }
        });
    }

    /**
     * Attaches the log of each checked trace box to the log panel and detaches the others. The
     * connector log counts only once the CSI has a connector.
     */
    private void refreshTraces() {
        AbstractCommandStationInterface csi = getCSI();
        if (csi == null) {
            return;
        }
        setTrace(csi.getLog(), jCheckBoxCSITraces.isSelected());
        setTrace(csi.getMessageProcessorLog(), jCheckBoxMessengerTraces.isSelected());
        // Before startMessenger has run, or when it was given mode none, the CSI has no connector,
        // so the connector box has no effect then.
        if (csi.getConnector() != null) {
            setTrace(csi.getConnector().getLog(), jCheckBoxConnectorTraces.isSelected());
        }
    }

    /**
     * A checked box attaches the shared log panel listener to the log and an unchecked one
     * detaches it.
     */
    private void setTrace(Log log, boolean on) {
        if (on) {
            log.addListener(jLogPanel.getLogListener());
        } else {
            log.removeListener(jLogPanel.getLogListener());
        }
    }

    public AbstractCommandStationInterface getCSI() {
        return csiWR.get();
    }

    public void setPanelConnector(JComponent panel) {
        // The card is registered under "connector", the same name the show call below switches to.
        jPanelConnector.add(panel, "connector");
        // startMessenger attaches the connector log right after this call.
        jCheckBoxConnectorTraces.setSelected(true);
        jPanelConnector.setBorder(BorderFactory.createTitledBorder("Connector"));
        // Replaces the "Connector closed" label in view with the connector's own control panel.
        cardLayout.show(jPanelConnector, "connector");
    }

    public JLogPanel getJLogPanel() {
        return jLogPanel;
    }

}
