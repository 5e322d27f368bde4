/*
 * Runs a setup wizard that checks whether Bluetooth is on and the remote launch file can be
 * reached. It then either points Java Web Start at the remote file or copies local resources and
 * rewrites their codebase, and it launches the result when the wizard closes. The constructor adds
 * seven panes in a fixed order. Each pane's navigator decides through isSkip whether the pane is
 * shown, using the isBTOK and isInternetOK flags that background SwingWorkers set. The
 * connectivity, Bluetooth and install panes start their work in onShow and advance themselves with
 * moveNext. The install step stores a command in javawsCmd, which the dispose listener runs before
 * exiting, and every caught failure goes through showError to the error pane, which stays hidden
 * while its label is empty.
 */
package com.d2002.sdmu.installer;

import com.d2002.bluetooth.BTManager;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.resources.ResourceManager;
import com.d2002.sdmu.util.IWizardEventListener;
import com.d2002.sdmu.util.IWizardPaneNavigator;
import com.d2002.sdmu.util.ImageIcon2;
import com.d2002.sdmu.util.JWizard;
import com.d2002.sdmu.util.JWizardPane;
import com.d2002.sdmu.util.Jnlp;
import com.d2002.misc.Misc;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class JWizzardInstaller extends JWizard {

    private static final long serialVersionUID = -3740736772878050078L;
    /**
     * Public and static, and passed to the JWizard superclass constructor, so it is loaded when
     * the class initializes, before any wizard instance exists.
     */
    public static ImageIcon logo = new ImageIcon2(ResourceManager.pngLogo);
    private static ImageIcon wizard = new ImageIcon2(ResourceManager.pngWizard);
    private static ImageIcon iexplorer = new ImageIcon2(ResourceManager.pngIE64,
            null);
    /**
     * Shown centred on the JAAS pane between its two text labels; it is built with two extra
     * numeric arguments, unlike the other icons.
     */
    private static ImageIcon jaas1 = new ImageIcon2(ResourceManager.jpgJAAS1,
            258, 162, null);
    private static ImageIcon dbt120 = new ImageIcon2(ResourceManager.jpgDBT120,
            null);
    /**
     * Every pane and widget field stays null until its lazy getter first builds it; later calls
     * return the same cached object, which is what makes the equals checks against
     * getJWizardPaneBTInstall() in the Bluetooth loop compare against the pane actually on screen.
     */
    private JWizardPane jWizardPaneIntro = null;
    private JWizardPane jWizardPaneConnectivity = null;
    private JWizardPane jWizardPaneNoUpdate = null;
    private JWizardPane jWizardPaneBTInstall = null;
    private JProgressBar jProgressBarBTInstall = null;
    private JPanel jPanelBTInstall = null;
    private JLabel jLabelBTInstall = null;
    private JWizardPane jWizardPaneInstall = null;
    private JLabel jLabelPicture = null;
    private JProgressBar jProgressBarConnectivity = null;
    private JPanel jPanelConnectivity = null;
    private JLabel jLabelConnectivity = null;
    private JLabel jLabelIE = null;
    private JProgressBar jProgressBarInstall = null;
    private JPanel jPanelInstall = null;
    private JLabel jLabelInstall = null;
    private JWizardPane jWizardPaneError = null;
    private JWizardPane jWizardPaneJAAS1 = null;
    private JLabel jLabelError = null;

    /**
     * The order of these adds is the navigation order: intro, connectivity check, no-update
     * notice, Bluetooth wait, install, JAAS notice, and the error pane last, so the error pane is
     * reached in normal flow only after the JAAS pane and is skipped there unless showError has
     * filled its label.
     */
    private void initialize() {
        this.add(getJWizardPaneIntro());
        this.add(getJWizardPaneConectivity());
        this.add(getJWizardPaneNoUpdate());
        this.add(getJWizardPaneBTInstall());
        this.add(getJWizardPaneInstall());
        this.add(getJWizardPaneJAAS1());
        this.add(getJWizardPaneError());
    }

    public JWizzardInstaller() {
        super(SystemColor.activeCaption, logo);
        // Panes are built and added before the cancel text and the listener are set; all later
        // navigation works on these cached instances.
        this.initialize();
        this.setCancelButtonText(Messages.getString("JSDMUWizard.Cancel"));
        this.setHelpButtonVisible(false);
        this.addListener(new IWizardEventListener() {

            @Override
            public void onDispose(boolean onCancel) {
                // A cancel exits at once with status -1, so whatever javawsCmd holds is never
                // executed on that path.
                if (onCancel)
                    System.exit(-1);

                // javawsCmd is set only by the install pane's worker; if the wizard closes before
                // that step, it is still the empty initial value and nothing is launched.
                if (javawsCmd.length() > 0) {
                    System.out.println("Exec: " + javawsCmd);
                    try {
                        // A failure to start the command is printed but does not change the
                        // outcome: the process still exits with status 0 below.
                        Misc.exec(javawsCmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                System.exit(0);
            }

            @Override
            public void onHelp() {
                Main.displayHelp();
            }
        });
    }

    /**
     * Builds the first pane: the wizard picture on the left, the introduction text in the centre,
     * and a null navigator, so this pane has no show, hide or skip logic.
     */
    private JWizardPane getJWizardPaneIntro() {
        if (this.jWizardPaneIntro == null) {
            this.jLabelPicture = new JLabel();
            this.jLabelPicture.setIcon(wizard);
            this.jWizardPaneIntro = new JWizardPane();
            this.jWizardPaneIntro.setOpaque(false);
            this.jWizardPaneIntro.setLayout(new BorderLayout(15, 15));
            this.jWizardPaneIntro.setBorder(BorderFactory.createEmptyBorder(4,
                    4, 4, 4));
            this.jWizardPaneIntro.add(this.jLabelPicture, BorderLayout.WEST);
            this.jWizardPaneIntro.setWizzardDetails(
                    Messages.getString("JWizzardInstaller.PaneIntroTitle"),
                    Messages.getString("JWizzardInstaller.Previous"),
                    Messages.getString("JWizzardInstaller.Next"), false, true,
                    null);
            this.jWizardPaneIntro.add(new JLabel(Messages
                    .getString("JWizzardInstaller.PaneIntroText")),
                    BorderLayout.CENTER);
        }
        return this.jWizardPaneIntro;
    }

    /**
     * Shared between background workers and the event thread: isBTOK is written by the
     * connectivity check and the Bluetooth loop and read by the Bluetooth pane's isSkip;
     * isInternetOK is written by the connectivity check and read by the no-update pane's isSkip
     * and by the install worker to choose between the online and offline branch.
     */
    private boolean isBTOK = false;
    private boolean isInternetOK = false;

    /**
     * Builds the pane that probes Bluetooth, then internet access, as soon as it is shown, and
     * then moves on by itself; the user never has to press Next here.
     */
    private JWizardPane getJWizardPaneConectivity() {
        if (this.jWizardPaneConnectivity == null) {

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            this.jWizardPaneConnectivity = new JWizardPane();
            this.jWizardPaneConnectivity.setLayout(new GridBagLayout());
            this.jWizardPaneConnectivity.setOpaque(false);
            this.jWizardPaneConnectivity.setBorder(BorderFactory
                    .createEmptyBorder(4, 4, 4, 4));
            this.jWizardPaneConnectivity.add(this.getJPanelConnectivity(),
                    new GridBagConstraints());
            this.jWizardPaneConnectivity
                    .setWizzardDetails(
                            Messages.getString("JWizzardInstaller.PaneConnectivityTitle"),
                            Messages.getString("JWizzardInstaller.Previous"),
                            Messages.getString("JWizzardInstaller.Next"),
                            false,
                            false,
                            new IWizardPaneNavigator() {

                                @Override
                                public void onShow() throws Exception {
                                    // The probes block on Bluetooth and network calls, so they run
                                    // in SwingWorker's doInBackground on a worker thread instead
                                    // of the event thread that shows the wizard.
                                    new SwingWorker() {

                                        @Override
                                        protected Object doInBackground()
                                                throws Exception {
                                            try {
                                                jLabelConnectivity
                                                        .setText(Messages
                                                                .getString("JWizzardInstaller.PaneConnectivityBluetooth"));
                                                Misc.waitAtLeastStart();
                                                // The result is kept for the Bluetooth pane: if
                                                // Bluetooth is already on here, that pane is skipped
                                                // entirely.
                                                isBTOK = BTManager
                                                        .getInstance().isBluetoothTurnedOn();
                                                jLabelConnectivity
                                                        .setText(Messages
                                                                .getString("JWizzardInstaller.PaneConnectivityInternet"));
                                                Misc.waitAtLeastStart();
                                                try {
                                                    // internet is considered available when the
                                                    // remote JNLP file reports a date
                                                    URL url = new URL(
                                                            InstallParameters.HTTP_PATH
                                                                    + InstallParameters.JNLP_FILE);
                                                    System.out
                                                            .println("**** TESTING INTERNET CONNECTION **** "
                                                                    + url);
                                                    // URLConnection.getDate returns 0 when the date is
                                                    // unknown, and reading it makes the connection fetch
                                                    // the response headers; a reply carrying a date
                                                    // gives a non-zero value and counts as online, while
                                                    // an unreachable host usually throws and lands in
                                                    // the catch below.
                                                    if (url.openConnection()
                                                            .getDate() == 0) {
                                                        System.out
                                                                .println("FINE NOT ACCESSIBLE");
                                                        isInternetOK = false;
                                                    } else {
                                                        // The logging line opens a second connection just to
                                                        // print the date; the flag is set from the first
                                                        // result only.
                                                        System.out
                                                                .println("FILE DATED ON "
                                                                        + url.openConnection()
                                                                                .getDate());
                                                        isInternetOK = true;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    isInternetOK = false;
                                                }
                                                // Reached only when both probes finish without an
                                                // exception in the outer try; the next pane is the
                                                // no-update notice, which skips itself when the
                                                // internet test passed.
                                                moveNext();
                                            } catch (Exception e) {
                                                // An exception from the label updates or the
                                                // Bluetooth query ends up here and sends the wizard
                                                // to the error pane instead of advancing.
                                                showError(e);
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }

                                @Override
                                public JWizardPane onHide(eAction action)
                                        throws Exception {
                                    return null;
                                }

                                @Override
                                public boolean isSkip() throws Exception {
                                    // Never skipped, so both probes run every time the wizard
                                    // reaches this point, including when the user comes back to
                                    // it.
                                    return false;
                                }

                            });
        }
        return this.jWizardPaneConnectivity;
    }

    /**
     * This method initializes jProgressBarConnectivity
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJProgressBarConnectivity() {
        if (this.jProgressBarConnectivity == null) {
            this.jProgressBarConnectivity = new JProgressBar();
            // Indeterminate because the probes report no measurable progress; the bar just
            // animates while the worker runs.
            this.jProgressBarConnectivity.setIndeterminate(true);
        }
        return this.jProgressBarConnectivity;
    }

    /**
     * This method initializes jPanelConnectivity
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanelConnectivity() {
        if (this.jPanelConnectivity == null) {
            // The label starts empty and is filled by the connectivity worker with the message for
            // the probe that is running.
            this.jLabelConnectivity = new JLabel();
            jLabelConnectivity.setText("");
            jLabelConnectivity.setHorizontalAlignment(SwingConstants.CENTER);
            jLabelConnectivity.setForeground(SystemColor.textHighlight);
            jLabelConnectivity.setFont(new Font("Dialog", Font.BOLD, 18));
            jLabelConnectivity
                    .setHorizontalTextPosition(SwingConstants.CENTER);
            this.jPanelConnectivity = new JPanel();
            this.jPanelConnectivity.setOpaque(false);
            this.jPanelConnectivity.setLayout(new BorderLayout());
            this.jPanelConnectivity.add(this.getJProgressBarConnectivity(),
                    BorderLayout.SOUTH);
            this.jPanelConnectivity.add(jLabelConnectivity, BorderLayout.CENTER);
        }
        return this.jPanelConnectivity;
    }

    /**
     * Builds the notice shown when the internet test failed; isSkip returns isInternetOK, so with
     * a working connection this pane is never displayed.
     */
    private JWizardPane getJWizardPaneNoUpdate() {
        if (this.jWizardPaneNoUpdate == null) {

            VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
            verticalFlowLayout.setVgap(20);

            this.jLabelIE = new JLabel(Messages.getString("JWizzardInstaller.PaneNoUpdateLabel"));
            this.jLabelIE.setIcon(iexplorer);
            this.jWizardPaneNoUpdate = new JWizardPane();
            this.jWizardPaneNoUpdate.setLayout(new BorderLayout(15, 15));
            this.jWizardPaneNoUpdate.setBorder(BorderFactory.createEmptyBorder(
                    4, 4, 4, 4));
            this.jWizardPaneNoUpdate.setOpaque(false);

            this.jWizardPaneNoUpdate.add(this.jLabelIE);

            this.jWizardPaneNoUpdate
                    .setWizzardDetails(
                            Messages.getString("JWizzardInstaller.PaneNoUpdateTitle"),
                            Messages.getString("JWizzardInstaller.Previous"),
                            Messages.getString("JWizzardInstaller.Next"),
                            true,
                            true,
                            new IWizardPaneNavigator() {

                                @Override
                                public void onShow() throws Exception {
                                }

                                @Override
                                public JWizardPane onHide(eAction action)
                                        throws Exception {
                                    return null;
                                }

                                @Override
                                public boolean isSkip() throws Exception {
                                    // Read when the wizard decides whether to show this pane,
                                    // after the connectivity worker has set the flag and called
                                    // moveNext.
                                    return isInternetOK;
                                }

                            });
        }
        return this.jWizardPaneNoUpdate;
    }

    /**
     * Launch command for Java Web Start; empty means nothing is run when the wizard is disposed.
     */
    private String javawsCmd = "";

    /**
     * Builds the pane that waits for Bluetooth to be switched on; it is skipped when isBTOK is
     * already true, and otherwise polls until the adapter reports on or the user leaves the pane.
     */
    private JWizardPane getJWizardPaneBTInstall() {
        if (this.jWizardPaneBTInstall == null) {
            this.jWizardPaneBTInstall = new JWizardPane();
            this.jWizardPaneBTInstall.setLayout(new GridBagLayout());
            this.jWizardPaneBTInstall.setOpaque(false);
            this.jWizardPaneBTInstall.setBorder(BorderFactory.createEmptyBorder(
                    4, 4, 4, 4));

            GridBagConstraints gb1 = new GridBagConstraints();
            gb1.gridx = 0;
            gb1.gridy = 0;
            gb1.fill = GridBagConstraints.BOTH;
            gb1.weightx = 1;
            // The 30-pixel bottom inset separates the instruction label in row 0 from the progress
            // panel in row 1.
            gb1.insets = new Insets(0, 0, 30, 0);

            GridBagConstraints gb2 = new GridBagConstraints();
            gb2.gridx = 0;
            gb2.gridy = 1;
            gb2.fill = GridBagConstraints.BOTH;
            gb2.weightx = 1;

            JLabel jLabel = new JLabel();
            jLabel.setText(Messages.getString("JWizzardInstaller.PaneBTInstallLabel"));
            jLabel.setIcon(dbt120);

            this.jWizardPaneBTInstall.add(jLabel, gb1);
            this.jWizardPaneBTInstall.add(this.getJPanelBTInstall(), gb2);
            this.jWizardPaneBTInstall
                    .setWizzardDetails(
                            Messages.getString("JWizzardInstaller.PaneBTInstallTitle"),
                            Messages.getString("JWizzardInstaller.Previous"),
                            Messages.getString("JWizzardInstaller.Next"),
                            true,
                            true,
                            new IWizardPaneNavigator() {

                                @Override
                                public void onShow() throws Exception {
                                    new SwingWorker() {

                                        @Override
                                        protected Object doInBackground()
                                                throws Exception {
                                            try {
                                                // Repeats about every two seconds while Bluetooth is
                                                // still off and this cached pane is still current;
                                                // pressing Previous or Cancel changes the current
                                                // pane and ends the loop without advancing.
                                                while (!isBTOK
                                                        && getCurrentWizzardPane()
                                                                .equals(getJWizardPaneBTInstall())) {
                                                    // The manager is reinitialized before each check, so
                                                    // every pass queries the adapter again and does not
                                                    // reuse state from the earlier probe.
                                                    BTManager.reinitalize();
                                                    Misc.waitTimeout(2000);
                                                    System.out
                                                            .println(BTManager
                                                                    .getInstance()
                                                                    .isBluetoothTurnedOn());
                                                    isBTOK = BTManager
                                                            .getInstance().isBluetoothTurnedOn();
                                                }
                                                // Only advances if the user is still on this pane;
                                                // if they left while the loop was sleeping, moving
                                                // next here would jump from whatever pane they are
                                                // on now.
                                                if (getCurrentWizzardPane()
                                                        .equals(getJWizardPaneBTInstall())) {
                                                    jWizardPaneBTInstall
                                                            .setNextButtonEnabled(true);
                                                    moveNext();
                                                }
                                            } catch (Exception e) {
                                                showError(e);
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }

                                @Override
                                public JWizardPane onHide(eAction action)
                                        throws Exception {
                                    return null;
                                }

                                @Override
                                public boolean isSkip() throws Exception {
                                    // True when the connectivity check already found Bluetooth on,
                                    // so the user is not asked to switch it on.
                                    return isBTOK;
                                }

                            });
        }
        return this.jWizardPaneBTInstall;
    }

    /**
     * This method initializes jProgressBarBTInstall
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJProgressBarBTInstall() {
        if (this.jProgressBarBTInstall == null) {
            this.jProgressBarBTInstall = new JProgressBar();
            this.jProgressBarBTInstall.setIndeterminate(true);
        }
        return this.jProgressBarBTInstall;
    }

    /**
     * This method initializes jPanelBTInstall
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanelBTInstall() {
        if (this.jPanelBTInstall == null) {
            this.jLabelBTInstall = new JLabel();
            this.jLabelBTInstall.setText("");
            this.jLabelBTInstall.setHorizontalAlignment(SwingConstants.CENTER);
            this.jLabelBTInstall.setForeground(SystemColor.textHighlight);
            this.jLabelBTInstall.setFont(new Font("Dialog", Font.BOLD, 18));
            this.jLabelBTInstall.setHorizontalTextPosition(SwingConstants.CENTER);
            // String.format is called with no arguments, so the message text is used after format
            // processing; a conversion in it that needs an argument would throw at runtime.
            this.jLabelBTInstall.setText(String.format(Messages
                    .getString("JWizzardInstaller.PaneBTInstallProgress")));

            this.jPanelBTInstall = new JPanel();
            this.jPanelBTInstall.setOpaque(false);
            this.jPanelBTInstall.setLayout(new BorderLayout());
            this.jPanelBTInstall.add(this.getJProgressBarBTInstall(),
                    BorderLayout.SOUTH);
            this.jPanelBTInstall.add(jLabelBTInstall, BorderLayout.CENTER);
        }
        return this.jPanelBTInstall;
    }

    /**
     * Builds the install pane; its worker either prepares a command that opens the remote launch
     * file, or copies resources locally and prepares a command that opens the local copy, then
     * advances to the JAAS pane.
     */
    private JWizardPane getJWizardPaneInstall() {
        if (this.jWizardPaneInstall == null) {

            new VerticalFlowLayout();

            this.jWizardPaneInstall = new JWizardPane();
            this.jWizardPaneInstall.setLayout(new BorderLayout());
            this.jWizardPaneInstall.setOpaque(false);
            this.jWizardPaneInstall.setBorder(BorderFactory.createEmptyBorder(
                    4, 4, 4, 4));
            this.jWizardPaneInstall.add(this.getJPanelInstall(),
                    BorderLayout.CENTER);

            this.jWizardPaneInstall
                    .setWizzardDetails(
                            Messages.getString("JWizzardInstaller.PaneInstallTitle"),
                            Messages.getString("JWizzardInstaller.Previous"),
                            Messages.getString("JWizzardInstaller.Next"),
                            true,
                            false,
                            new IWizardPaneNavigator() {

                                @Override
                                public void onShow() throws Exception {
                                    // The worker hides the bar when it finishes, so it is made
                                    // visible again each time the pane is shown, for example after
                                    // the user goes back and returns.
                                    getJProgressBarInstall().setVisible(true);

                                    new SwingWorker() {

                                        @Override
                                        protected Object doInBackground()
                                                throws Exception {
                                            try {
                                            if (isInternetOK) {
                                                // With the JRE binary folder L from
                                                // sun.boot.library.path, this gives "L\javaws.exe"
                                                // -shortcut "HTTP_PATH followed by JNLP_FILE",
                                                // quoted so that paths with spaces survive as single
                                                // arguments.
                                                javawsCmd = "\""
                                                        + System.getProperty("sun.boot.library.path")
                                                        + "\\javaws.exe"
                                                        + "\" -shortcut \""
                                                        + InstallParameters.HTTP_PATH
                                                        + InstallParameters.JNLP_FILE
                                                        + "\"";
                                            } else {
                                                // The source is the resources folder under the
                                                // process working directory, which is copied out to
                                                // the folder next to the properties file.
                                                final File userdir = new File(
                                                        System.getProperty("user.dir"),
                                                                "resources");
                                                // Destination is the resources folder beside the
                                                // properties file. Its URL is not percent-encoded
                                                // (spaces stay raw), so it is not turned into a URI.
                                                File f = Main.properties
                                                        .getFile();
                                                // The parent of the properties file is the base of
                                                // the destination; homedir is that folder plus
                                                // resources.
                                                File pwd = f.getParentFile();
                                                final File homedir = new File(
                                                        pwd,
                                                        "resources");

                                                jLabelInstall
                                                        .setText(String.format(Messages
                                                                .getString("JWizzardInstaller.PaneInstallTransfering")));
                                                // The label is changed from the worker thread, so
                                                // the pane is refreshed by hand to show the transfer
                                                // message before the copy starts.
                                                jWizardPaneInstall
                                                        .updateUI();

                                                // The copy must finish before relocation, so that
                                                // the codebase rewrite below changes the copied
                                                // files in homedir and not the files in the source
                                                // folder.
                                                Misc.copyDirectory(userdir,
                                                        homedir);
                                                Jnlp.relocateCodebase(
                                                        homedir,
                                                        InstallParameters.HTTP_PATH,
                                                        "file:///"
                                                                + homedir.getCanonicalPath()
                                                                + "/");
                                                getJWizardPaneInstall()
                                                        .setNextButtonEnabled(
                                                                true);
                                                // Same command shape as the online branch, but the
                                                // shortcut target is built from homedir and
                                                // JNLP_FILE, so the launch uses the relocated local
                                                // copy.
                                                javawsCmd = "\""
                                                        + System.getProperty("sun.boot.library.path")
                                                        + "\\javaws.exe"
                                                        + "\" -shortcut \""
                                                        + homedir
                                                        + InstallParameters.JNLP_FILE
                                                        + "\"";

                                            }
                                            // Both branches end here: the done message replaces
                                            // the progress text, the bar is hidden, and the wizard
                                            // moves to the JAAS pane without user input.
                                            jLabelInstall
                                                    .setText(String.format(Messages
                                                            .getString("JWizzardInstaller.PaneInstallDone")));
                                            getJProgressBarInstall()
                                                    .setVisible(false);
                                            moveNext();
                                            } catch (Exception e) {
                                                showError(e);
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }

                                @Override
                                public JWizardPane onHide(eAction action)
                                        throws Exception {
                                    // Leaving this pane by Cancel clears the command, so the
                                    // dispose listener launches nothing even if the worker had
                                    // already set it.
                                    if (action.equals(eAction.Cancel))
                                        javawsCmd = "";
                                    return null;
                                }

                                @Override
                                public boolean isSkip() throws Exception {
                                    // Never skipped: javawsCmd is only ever set by this pane's
                                    // worker.
                                    return false;
                                }

                            });
        }
        return this.jWizardPaneInstall;
    }

    /**
     * This method initializes jProgressBarInstall
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJProgressBarInstall() {
        if (this.jProgressBarInstall == null) {
            this.jProgressBarInstall = new JProgressBar();
            this.jProgressBarInstall.setIndeterminate(true);
        }
        return this.jProgressBarInstall;
    }

    /**
     * This method initializes jPanelInstall
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanelInstall() {
        if (this.jPanelInstall == null) {
            this.jLabelInstall = new JLabel();
            this.jLabelInstall.setText("");
            this.jLabelInstall.setHorizontalAlignment(SwingConstants.CENTER);
            this.jLabelInstall.setForeground(SystemColor.textHighlight);
            this.jLabelInstall.setFont(new Font("Dialog", Font.BOLD, 18));
            this.jLabelInstall.setHorizontalTextPosition(SwingConstants.CENTER);
            this.jLabelInstall.setBorder(BorderFactory.createEmptyBorder(25, 25,
                    25, 25));

            this.jPanelInstall = new JPanel();
            this.jPanelInstall.setOpaque(false);
            this.jPanelInstall.setLayout(new BorderLayout());
            this.jPanelInstall.add(this.getJProgressBarInstall(),
                    BorderLayout.SOUTH);
            this.jPanelInstall.add(jLabelInstall, BorderLayout.CENTER);
        }
        return this.jPanelInstall;
    }

    /**
     * Shows an exception on the error pane: the full stack trace goes both to the console and to
     * the error label, and the wizard jumps straight there, whatever pane is current.
     */
    private void showError(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        e.printStackTrace();
        String str = sw.toString();
        jLabelError.setForeground(Color.red);
        // Converts the trace text to simple HTML for the label, for example "IOException: x\n\tat
        // A.b" becomes "<html>IOException: x<br><dd>at A.b"; only an opening html tag is added.
        jLabelError.setText("<html>"
                + str.replace("\n", "<br>").replace("\t", "<dd>") + "");
        try {
            // Navigation errors are ignored here because this already runs on a failure path and
            // there is no other place to report them.
            setCurrentWizzardPane(getJWizardPaneError());
        } catch (Exception e1) {
        }
    }

    /**
     * Builds the last normal pane: a message, a picture and a second message, with the Next button
     * labelled Finish and a null navigator, so it is never skipped and runs no work.
     */
    private JWizardPane getJWizardPaneJAAS1() {
        if (this.jWizardPaneJAAS1 == null) {
            this.jWizardPaneJAAS1 = new JWizardPane();
            this.jWizardPaneJAAS1.setLayout(new BorderLayout());
            this.jWizardPaneJAAS1.setOpaque(false);
            this.jWizardPaneJAAS1.setBorder(BorderFactory.createEmptyBorder(4,
                    4, 4, 4));

            JLabel jLabelJAAS = new JLabel();
            jLabelJAAS.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
            jLabelJAAS
                    .setText(Messages.getString("JWizzardInstaller.PaneJAAS1Label"));

            JLabel jLabelJAAS2 = new JLabel();
            jLabelJAAS2.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
            jLabelJAAS2
                    .setText(Messages.getString("JWizzardInstaller.PaneJAAS1Label2"));

            this.jWizardPaneJAAS1.add(jLabelJAAS, BorderLayout.NORTH);
            this.jWizardPaneJAAS1.add(new JLabel(jaas1), BorderLayout.CENTER);
            this.jWizardPaneJAAS1.add(jLabelJAAS2, BorderLayout.SOUTH);
            this.jWizardPaneJAAS1
                    .setWizzardDetails(
                            Messages.getString("JWizzardInstaller.PaneJAAS1Title"),
                            Messages.getString("JWizzardInstaller.Previous"),
                            Messages.getString("JWizzardInstaller.Finish"),
                            true, true, null);
        }
        return this.jWizardPaneJAAS1;
    }

    /**
     * Builds the error pane, whose next button is labelled Finish; it holds one label that
     * showError fills and is shown only after that has happened.
     */
    private JWizardPane getJWizardPaneError() {
        if (this.jWizardPaneError == null) {
            this.jWizardPaneError = new JWizardPane();
            this.jWizardPaneError.setLayout(new BorderLayout());
            this.jWizardPaneError.setOpaque(false);
            this.jWizardPaneError.setBorder(BorderFactory.createEmptyBorder(4,
                    4, 4, 4));

            this.jLabelError = new JLabel();
            // Starting with empty text is what keeps this pane hidden in normal flow, since isSkip
            // checks for an empty label.
            this.jLabelError.setText("");
            this.jWizardPaneError.add(jLabelError, BorderLayout.CENTER);
            this.jWizardPaneError.setWizzardDetails(
                    Messages.getString("JWizzardInstaller.PaneErrorTitle"),
                    Messages.getString("JWizzardInstaller.Previous"),
                    Messages.getString("JWizzardInstaller.Finish"), false,
                    true, new IWizardPaneNavigator() {

                        @Override
                        public void onShow() throws Exception {
                        }

                        @Override
                        public JWizardPane onHide(eAction action)
                                throws Exception {
                            return null;
                        }

                        @Override
                        public boolean isSkip() throws Exception {
                            // An empty label means no error has been reported, so the pane is
                            // skipped after the JAAS pane; once showError sets the trace text, the
                            // pane is shown.
                            if (jLabelError.getText().length() == 0)
                                return true;
                            else
                                return false;
                        }

                    });
        }
        return this.jWizardPaneError;
    }
}
