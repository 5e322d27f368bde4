package com.d2002.repository;

import com.d2002.misc.SwingActionListener;
import com.d2002.misc.swing2.JPanelBasic;
import com.d2002.misc.swing2.JProgressReportDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSeparator;

/** Configuration Panel for a {@link RepositoryManager}
 *
 */
public class JPanelRepositorySettings extends JPanelBasic{

	private static final long serialVersionUID = 7740615232956937152L;
	
	/** Managed Repository
	 */
	private WeakReference<RepositoryManager> repositoryWR = null;

	// Widgets
	// -------
	private JLabel jLabelDirectory;
	private JButton jButtonChooseDirectory;
	private JButton jButtonBackup;
	
	/** Creates this panel for a {@link RepositoryManager}
	 * @param repository
	 */
	public JPanelRepositorySettings(RepositoryManager repository){
		repositoryWR = new WeakReference<RepositoryManager>(repository);
		// Widgets creation
		// ----------------
		initialize();
	}

	/** Returns the Repository Manager
	 * @return
	 */
	public RepositoryManager getRepositoryManager(){
		return repositoryWR.get();
	}

	/**
	 * Must run after repositoryWR is set, because the label reads the storage directory.
	 */
	void initialize(){
		// Local directory
		jLabelDirectory = this.addLabel(String.format("<html><B>Local directory:</B><br>%s", getRepositoryManager().getStorageDirectory()));
		jButtonChooseDirectory = this.addButton("Choose", 2);
		addEmpty(10);
		// Separation
		add(0, 0, new JSeparator());
		// Backup
		jButtonBackup = this.addButton("Backup", 4);

		jButtonChooseDirectory.addActionListener(new ActionListener(){
		  		@Override
		  		public void actionPerformed(ActionEvent arg0) {
		  			JFileChooser chooser = new JFileChooser(); 
		  			// The chooser opens in the parent of the current storage directory, with that
		  			// directory selected.
		  			chooser.setCurrentDirectory(getRepositoryManager().getStorageDirectory().getParentFile());
		  			chooser.setSelectedFile(getRepositoryManager().getStorageDirectory());
		  			chooser.setDialogTitle("Select local directory");
		  			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		  			chooser.setAcceptAllFileFilterUsed(false);
		  			if (chooser.showOpenDialog(JPanelRepositorySettings.this) == JFileChooser.APPROVE_OPTION){
		  				JProgressReportDialog.displayExclamation("Function not yet implemented", "Select local directory", Color.red);
		  			}
		  			else 
		  				System.out.println("No Selection ");
		  		}
		  		  });
		jButtonBackup.addActionListener(new SwingActionListener(){
			@Override
			protected void swingActionPerformed(ActionEvent e) throws Exception {
				// The button is disabled while the backup runs. It is re-enabled even if backup
				// throws.
				JPanelRepositorySettings.this.jButtonBackup.setEnabled(false);
				try {
					getRepositoryManager().backup();
				} finally {
					JPanelRepositorySettings.this.jButtonBackup.setEnabled(true);
				}
			}
		});
	}
	

	// Getters
	// -------
	/** Returns the directory label, initializing the panel if needed
	 * @return JLabel
	 */
	public JLabel getjLabelDirectory() {
		// The constructor already calls initialize, so this only rebuilds the widgets when the
		// field is still null.
		if (jLabelDirectory == null) 
			initialize();
		return jLabelDirectory;
	}

	/** Returns the choose directory button, initializing the panel if needed
	 * @return JButton
	 */
	public JButton getjButtonChooseDirectory() {
		if (jButtonChooseDirectory == null) 
			initialize();
		return jButtonChooseDirectory;
	}

	/** Returns the backup button, initializing the panel if needed
	 * @return JButton
	 */
	public JButton getjButtonBackup() {
		if (jButtonBackup == null) 
			initialize();
		return jButtonBackup;
	}
}
