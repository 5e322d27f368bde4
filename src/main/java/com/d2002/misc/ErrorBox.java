/*
 * Shows a Throwable in a modal dialog with its toString text, up to 30 stack frames, and << and >>
 * buttons that walk down and back up its cause chain. displayedExceptionLevel counts the getCause
 * steps from the root to the shown throwable, and refreshThrowable rebuilds the view from it after
 * each click. The protected constructor blocks in setVisible until the dialog is disposed. The
 * static display methods can therefore read userAnswer, a bit mask of pressed buttons, right after
 * it returns.
 */
package com.d2002.misc;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * The ErrorBox class is used to display an exception and its causes in a modal dialog.
 */
public class ErrorBox extends JDialog
{
	private static final long	serialVersionUID	= -854000126749429401L;
	/**
	 * One icon shared by all dialogs, built once when the class loads.
	 */
	private static ImageIcon		picError64			= new ImageIcon2(ResourceManager.pngError64, Color.white);

	/**
	 * Bit flag for the optional Settings button, used both in the buttons argument and in the
	 * returned answer.
	 */
	public static final int			SettingsButton		= (1 << 0);

	private Throwable				errorException;
	/**
	 * Number of getCause steps from errorException to the throwable on screen; 0 shows the root.
	 */
	private int						displayedExceptionLevel;
	/**
	 * Only Settings sets a bit here, so closing with Close or the window frame leaves it 0.
	 */
	private int						userAnswer;

	JPanel							panel1				= new JPanel();
	BorderLayout					borderLayout1		= new BorderLayout();
	JPanel							jPanel1				= new JPanel();
	JPanel							jPanel2				= new JPanel();
	VerticalFlowLayout				verticalFlowLayout1	= new VerticalFlowLayout();
	JPanel							jPanel3				= new JPanel();
	JPanel							jPanelClose			= new JPanel();
	JButton							jButtonClose		= new JButton();
	FlowLayout						flowLayout1			= new FlowLayout();
	VerticalFlowLayout				verticalFlowLayout2	= new VerticalFlowLayout();
	JPanel							jPanelDescription	= new JPanel();
	VerticalFlowLayout				verticalFlowLayout6	= new VerticalFlowLayout();
	JLabel							jLabel4				= new JLabel();
	JTextPane						jTextPaneDescription	= new JTextPane();
	TitledBorder					titledBorder1		= new TitledBorder("");
	JLabel							jLabel5				= new JLabel();
	JPanel							jPanelSource		= new JPanel();
	JLabel							jLabel6				= new JLabel();
	VerticalFlowLayout				verticalFlowLayout7	= new VerticalFlowLayout();
	JTextPane						jTextPaneSource		= new JTextPane();
	JLabel							jLabel2				= new JLabel();
	VerticalFlowLayout				verticalFlowLayout4	= new VerticalFlowLayout();
	JButton							jButtonNext			= new JButton();
	JButton							jButtonPrev			= new JButton();
	JPanel							jPanelButtons		= new JPanel();
	JPanel							jPanel4				= new JPanel();
	JButton							jButtonSettings		= new JButton();
	FlowLayout						flowLayout2			= new FlowLayout();
	BorderLayout					borderLayout2		= new BorderLayout();

	JPanel							jPanelServer		= new JPanel();
	VerticalFlowLayout				verticalFlowLayout3	= new VerticalFlowLayout();
	JLabel							jLabel1				= new JLabel();
	JTextPane						jTextPaneServer		= new JTextPane();

	/**
	 * Construct a new instance of the ErrorBox class.
	 */
	public ErrorBox()
	{
		this(null, "ErrorBox", true);
	}

	/**
	 * Construct a new instance of the ErrorBox class.
	 */
	public ErrorBox(Frame frame, String title, boolean modal)
	{
		// If building the components throws, the error is only printed and the dialog is still
		// created.
		super(frame, title, modal);
		try
		{
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			jbInit();
			pack();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Component initialization.
	 */
	private void jbInit() throws Exception
	{
		// Puts the error icon in a fixed-width column on the west. The centre holds the server,
		// description and source panels above a button row, with Settings on the left and <<, >>
		// and Close on the right.
		panel1.setLayout(borderLayout1);
		jPanel1.setBackground(Color.white);
		jPanel1.setMinimumSize(new Dimension(128, 74));
		jPanel1.setPreferredSize(new Dimension(128, 74));
		jPanel1.setLayout(verticalFlowLayout4);
		jPanel2.setLayout(verticalFlowLayout1);
		jPanel3.setLayout(verticalFlowLayout2);
		jButtonClose.setText("Close");
		jButtonClose.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disposing ends the modal setVisible call in the constructor, so the caller
				// resumes.
				dispose();
			}
		});
		jPanelClose.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		jPanelDescription.setLayout(verticalFlowLayout6);
		jLabel4.setFont(new Font("Dialog", Font.BOLD, 11));
		jLabel4.setText("Description:");
		jTextPaneDescription.setBackground(new Color(236, 233, 216));
		jTextPaneDescription.setEnabled(true);
		jTextPaneDescription.setFont(new Font("Dialog", Font.ITALIC, 11));
		jTextPaneDescription.setEditable(false);
		jTextPaneDescription.setText("jTextPane1");
		jTextPaneDescription.setOpaque(false);
		jPanelDescription.setBorder(null);
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel5.setIcon(picError64);
		jLabel6.setFont(new Font("Dialog", Font.BOLD, 11));
		jLabel6.setText("Source:");
		jPanelSource.setLayout(verticalFlowLayout7);
		jTextPaneSource.setBackground(SystemColor.control);
		jTextPaneSource.setFont(new Font("Dialog", Font.ITALIC, 11));
		jTextPaneSource.setEditable(false);
		jTextPaneSource.setText("jTextPane1");
		jLabel2.setPreferredSize(new Dimension(118, 32));
		jButtonNext.setText(">>");
		jButtonNext.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Next is only enabled while the shown throwable has a cause, so this never steps
				// past the chain's end.
				displayedExceptionLevel++;
				refreshThrowable();
			}
		});
		jButtonPrev.setText("<<");
		jButtonPrev.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Prev is disabled at level 0, so the level never goes negative.
				displayedExceptionLevel--;
				refreshThrowable();
			}
		});
		jButtonSettings.setText("Settings");
		jPanel4.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		jPanelButtons.setLayout(borderLayout2);
		jButtonSettings.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The flag is recorded before dispose so getUserAnswer reports it once the modal
				// call returns.
				userAnswer |= SettingsButton;
				dispose();
			}
		});
		jPanelServer.setLayout(verticalFlowLayout3);
		jLabel1.setFont(new Font("Dialog", Font.BOLD, 11));
		jLabel1.setText("Server:");
		jTextPaneServer.setBackground(SystemColor.activeCaption);
		jTextPaneServer.setFont(new Font("Dialog", Font.ITALIC, 11));
		jTextPaneServer.setEditable(false);
		jTextPaneServer.setText("jTextPane1");
		jPanelServer.setBackground(SystemColor.activeCaption);
		jPanelServer.setBorder(BorderFactory.createLineBorder(SystemColor.textHighlight, 1));
		getContentPane().add(panel1);
		panel1.add(jPanel1, BorderLayout.WEST);
		jPanel1.add(jLabel2, null);
		jPanel1.add(jLabel5, null);
		panel1.add(jPanel2, BorderLayout.CENTER);
		jPanel2.add(jPanel3, null);
		jPanel3.add(jPanelServer);
		jPanelServer.add(jLabel1);
		jPanelServer.add(jTextPaneServer);
		jPanel3.add(jPanelDescription, null);
		jPanel3.add(jPanelSource, null);
		jPanelDescription.add(jLabel4, null);
		jPanelDescription.add(jTextPaneDescription, null);
		jPanelSource.add(jLabel6, null);
		jPanelSource.add(jTextPaneSource, null);
		jPanel2.add(jPanelButtons, null);
		jPanel4.add(jButtonSettings);
		jPanelClose.add(jButtonPrev, null);
		jPanelClose.add(jButtonNext, null);
		jPanelClose.add(jButtonClose, null);
		jPanelButtons.add(jPanel4, BorderLayout.WEST);
		jPanelButtons.add(jPanelClose, BorderLayout.CENTER);
	}

	/**
	 * Constructs a new instance of an Error Box.
	 * 
	 * @param frame
	 *            Parent frame.
	 * @param errorException
	 *            Exception throwed.
	 * @param buttons
	 *            Buttons to display.
	 */
	protected ErrorBox(Frame frame, Throwable errorException, int buttons)
	{
		this(frame, "ErrorBox", true);

		// For example, buttons = SettingsButton (1) shows the Settings button, and 0 hides it.
		jButtonSettings.setVisible((buttons & SettingsButton) > 0);

		this.errorException = errorException;
		try
		{
			// Always starts at the root. A null errorException makes refreshThrowable throw; that
			// is caught below, so the dialog is not shown.
			displayedExceptionLevel = 0;
			refreshThrowable();
			// Blocks here, as the dialog is modal, until Close, Settings or the window close
			// disposes it.
			this.setVisible(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void refreshThrowable()
	{
		// Walks the cause chain displayedExceptionLevel times; for example, level 2 shows the
		// cause of the root's cause.
		Throwable throwable = errorException;
		for(int i = 0; i < displayedExceptionLevel; i++)
			throwable = throwable.getCause();

		// The server panel is hidden on each refresh, whatever throwable is shown.
		jPanelServer.setVisible(false);
		jTextPaneDescription.setText(throwable.toString());
		jTextPaneSource.setText(getStackTrace(throwable));

		// These states keep displayedExceptionLevel inside the chain: Next needs a further cause,
		// and Prev needs a level above 0.
		jButtonNext.setEnabled(throwable.getCause() != null);
		jButtonPrev.setEnabled(displayedExceptionLevel != 0);

		// Resizes to fit the new text, then recentres through Misc.centerWindow.
		pack();
		pack();

		Misc.centerWindow(this);
	}

	protected int getUserAnswer()
	{
		return userAnswer;
	}

	public static void display(Throwable errorException)
	{
		// Before the blocking dialog, prints to standard output whether the caller is on the Swing
		// event thread, then prints the stack trace to standard error.
		System.out.println(SwingUtilities.isEventDispatchThread());
		System.out.flush();
		errorException.printStackTrace();

		new ErrorBox(null, errorException, 0);
	}

	public static void display(Frame frame, Exception errorException)
	{
		System.out.println(SwingUtilities.isEventDispatchThread());
		System.out.flush();
		errorException.printStackTrace();

		// Same as the one-argument form, but owned by the given frame.
		new ErrorBox(frame, errorException, 0);
	}

	public static int display(Exception errorException, int buttons)
	{
		// Returns the answer mask (for example 1 when Settings was pressed), or 0 if building the
		// dialog throws.
		try
		{
			ErrorBox errBox = new ErrorBox(null, errorException, buttons);
			return errBox.getUserAnswer();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return 0;
		}
	}

	public static String getStackTrace(Throwable throwable)
	{
		String res = "";
		// Keeps at most 30 frames, one per line. A throwable with 45 frames gives 30 lines then
		// "15 more line(s) ...", and one with no frames gives an empty string.
		for(int i = 0; i < Math.min(throwable.getStackTrace().length, 30); i++)
			res = res + throwable.getStackTrace()[i].toString() + "\n";

		if(throwable.getStackTrace().length > 30)
			res = res + (throwable.getStackTrace().length - 30) + " more line(s) ...\n";

		return res;
	}

	/**
	 * Convertis une exception en chaine de caractère
	 */
	public static String toString(Throwable e, boolean html)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Unlike getStackTrace, printStackTrace writes every frame and the cause sections; the
		// second call also echoes the trace to standard error.
		e.printStackTrace(pw);
		e.printStackTrace();
		String str = sw.toString();
		// For HTML, line breaks become <br> and tabs become <dd>, so "\tat A.b" becomes "<dd>at
		// A.b".
		if(html)
			str = str.replace("\n", "<br>").replace("\t", "<dd>");
		return str;
	}

}
