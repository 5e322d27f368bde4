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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
* The MessageBox class serves as a complement to the ErrorBox class and to
* the standard JOptionPane class.  It allows to ask complex questions when
* a simple YES and NO combination is not good enough.
* As the standard Message box, it is modal and it will halt the program
* until one of the button is pushed.  The only difference with the regular
* Message box is that this class allows multiple buttons to be displayed.
* The available buttons and icons are:
*  <UL>
*  <LI> Ok
*  <LI> Cancel
*  <LI> Yes
*  <LI> No
*  <LI> Abort
*  <LI> Retry
*  <LI> Continue
*  <LI> Error
*  <LI> Information
*  <LI> Question
*  </UL>
* In order to use this class, you must call the static function
* <code>MessageBox.display(String message, int flags)</code> where message is
* the text that you want to display and flags is a bit parameter that uses
* any combination of the static data member values.
* For example, if you want a Yes No Cancel Question message, your call to this
* class would be as follow.
* <pre>  MessageBox.display("Demand", MessageBox.YesButton | MessageBox.NoButton | MessageBox.CancelButton | MessageBox.QuestionIcon);</pre>
*/
public class MessageBox extends JDialog
{
	/**
	 * JDialog is serializable, so the class declares its own version id.
	 */
	private static final long serialVersionUID = 6798982916556220914L;
	
	/**
	* Reference to the bitmap corresponding to the error icon.
	*/
	private static ImageIcon picError = new ImageIcon2(ResourceManager.pngError64, 32, 32, Color.white);
	/**
	* Reference to the bitmap corresponding to the information icon.
	*/
	private static ImageIcon picInformation = new ImageIcon2(ResourceManager.pngInformation32, Color.white);
	/**
	* Reference to the bitmap corresponding to the question icon.
	*/
	private static ImageIcon picQuestion = new ImageIcon2(ResourceManager.pngQuestion32, Color.white);

	/**
	* No button displayed
	*/
	public static final int OkNone = 0x0;
	/** 
	* Ok button displayed, either default button for the Error or
	* Information type, possible state for the Question type
	*/
	public static final int OkButton = 0x1;
	/**
	* Cancel button displayed, possible state for the Error, Information
	* or Question type
	*/
	public static final int CancelButton = 0x2;
	/**
	* Yes button displayed, possible state for the Error, Information or
	* Question type.
	*/
	public static final int YesButton = 0x4;
	/**
	* No button displayed, possible state for the Error, Information or
	* the Question type.
	*/
	public static final int NoButton = 0x8;
	/**
	* Abort button displayed, possible state for the Error, Information or
	* the Question type.
	*/
	public static final int AbortButton = 0x10;
	/**
	* Retry button displayed, possible state for the Error, Information or
	* the Question type.
	*/
	public static final int RetryButton = 0x20;
	/**
	* Continue button displayed, possible state for the Error, Information or
	* Question type.
	*/
	public static final int ContinueButton = 0x40;
	/**
	* Error icon displayed on the left side of dialog message
	*/
	public static final int ErrorIcon = 0x100;
	/**
	* Information icon displayed on the left side of dialog message
	*/
	public static final int InformationIcon = 0x200;
	/**
	* Question icon displayed on the left side of dialog message
	*/
	public static final int QuestionIcon = 0x400;

	/**
	* Result of the operation is stored here when an action is done and the
	* form is exited
	*/
	protected int result = 0;

	/**
	 * panel1 holds a west column (jPanel1: spacer jLabel1 above icon jLabel5) and a center column
	 * (message pane above the button row).
	 */
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanelButton = new JPanel();
	JButton jButtonCancel = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
	JTextPane jTextPaneMessage = new JTextPane();
	TitledBorder titledBorder1 = new TitledBorder("");
	JLabel jLabel5 = new JLabel();
	VerticalFlowLayout verticalFlowLayout4 = new VerticalFlowLayout();
	JButton jButtonNo = new JButton();
	JButton jButtonYes = new JButton();
	JButton jButtonOk = new JButton();
	JButton jButtonAbort = new JButton();
	JButton jButtonRetry = new JButton();
	JButton jButtonContinue = new JButton();
	JLabel jLabel1 = new JLabel();

	Border border1;

	/**
	* Default constructor, it creates a modal message box with the default
	* title and all of its buttons.
	*/
	public MessageBox()
	{
		// Built this way, the dialog shows all seven buttons and the placeholder text set in
		// jbInit.
		this((Frame)null, "MessageBox", true);
	}

	/**
	* Main constructor that overrides a standard dialog form.  This
	* constructor creates all of the buttons; the visible ones are chosen
	* by the constructor <code>MessageBox(String, int)</code>.
	*/
	public MessageBox(Frame owner, String title, boolean modal)
	{
		// With a null owner, Swing supplies a shared hidden frame as the owner.
		super(owner, title, modal);
		try
		{
			// Closing through the window frame disposes the dialog without touching result, so the
			// caller sees 0, the same as OkNone.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Any failure during layout is only printed, and the dialog stays partly built.
			jbInit();
			pack();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	* Initialize the components on the GUI by creating all the buttons
	* even if they are not used and initializing all the listeners for
	* all buttons.
	*/
	private void jbInit() throws Exception
	{
		border1 = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white, Color.white, new Color(115, 114, 105), new Color(165, 163, 151));
		panel1.setLayout(borderLayout1);
		jPanel1.setBackground(Color.white);
		jPanel1.setMinimumSize(new Dimension(128, 74));
		jPanel1.setPreferredSize(new Dimension(96, 74));
		jPanel1.setLayout(verticalFlowLayout4);
		jPanel2.setLayout(verticalFlowLayout1);
		jPanel3.setLayout(verticalFlowLayout2);
		jPanelButton.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.CENTER);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jTextPaneMessage.setBackground(new Color(236, 233, 216));
		jTextPaneMessage.setEnabled(true);
		jTextPaneMessage.setOpaque(false);
		jTextPaneMessage.setFont(new Font("Dialog", Font.ITALIC, 11));
		jTextPaneMessage.setEditable(false);
		// Placeholder text that the (String, int) constructor replaces.
		jTextPaneMessage.setText("jTextPane1");
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
		// The error icon stays when no icon flag is given.
		jLabel5.setIcon(picError);
		jButtonNo.setText("No");
		jButtonYes.setText("Yes");
		jButtonOk.setText("Ok");
		jButtonCancel.setText("Cancel");
		jButtonAbort.setText("Abort");
		jButtonRetry.setText("Retry");
		jButtonContinue.setText("Continue");
		// Each button stores its own flag in result and disposes the dialog. Because the dialog is
		// modal, this is what lets the blocked setVisible call return.
		jButtonOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = OkButton;
				dispose();
			}
		});
		jButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = CancelButton;
				dispose();
			}
		});
		jButtonNo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = NoButton;
				dispose();
			}
		});
		jButtonYes.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = YesButton;
				dispose();
			}
		});
		jButtonContinue.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = ContinueButton;
				dispose();
			}
		});
		jButtonRetry.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = RetryButton;
				dispose();
			}
		});
		jButtonAbort.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = AbortButton;
				dispose();
			}
		});
		jLabel1.setPreferredSize(new Dimension(96, 16));
		jLabel1.setText("");
		panel1.setBorder(null);
		getContentPane().add(panel1);
		panel1.add(jPanel1, BorderLayout.WEST);
		jPanel1.add(jLabel1, null);
		jPanel1.add(jLabel5, null);
		panel1.add(jPanel2, BorderLayout.CENTER);
		jPanel2.add(jPanel3, null);
		jPanel3.add(jTextPaneMessage, null);
		jPanel2.add(jPanelButton, null);
		// Buttons always appear in this order, whatever order the flags are combined in.
		jPanelButton.add(jButtonOk, null);
		jPanelButton.add(jButtonCancel, null);
		jPanelButton.add(jButtonYes, null);
		jPanelButton.add(jButtonNo, null);
		jPanelButton.add(jButtonRetry, null);
		jPanelButton.add(jButtonAbort, null);
		jPanelButton.add(jButtonContinue, null);
	}

	/**
	* Constructor that display a message box and only the buttons that are
	* needed.  The query buttons are discussed in in the description off this
	* class.
	* @param message String to be displayed in the bot of the message box.
	* @param buttons List of flags that are asked to be displayed on
	*        the form.
	*/
	public MessageBox(String message, int buttons)
	{
		// This constructor also shows the dialog. Being modal, it does not return until a button
		// is pressed or the window is closed.
		this((Frame)null, "MessageBox", true);
		try
		{
			jTextPaneMessage.setText(message);
			// Button flags use bits 0x1 to 0x40 and icon flags bits 0x100 to 0x400, so the two
			// groups never interfere.
			jButtonOk.setVisible((buttons & OkButton) > 0);
			jButtonCancel.setVisible((buttons & CancelButton) > 0);
			jButtonYes.setVisible((buttons & YesButton) > 0);
			jButtonNo.setVisible((buttons & NoButton) > 0);
			jButtonAbort.setVisible((buttons & AbortButton) > 0);
			jButtonRetry.setVisible((buttons & RetryButton) > 0);
			jButtonContinue.setVisible((buttons & ContinueButton) > 0);
			// When several icon flags are set, the later check wins. Error beats Question, which
			// beats Information; QuestionIcon | InformationIcon shows the question icon.
			if((buttons & InformationIcon) > 0)
				jLabel5.setIcon(picInformation);
			if((buttons & QuestionIcon) > 0)
				jLabel5.setIcon(picQuestion);
			if((buttons & ErrorIcon) > 0)
				jLabel5.setIcon(picError);

			// Packing again after the visibility changes sizes the dialog for the visible buttons
			// only.
			pack();
			Misc.centerWindow(this);
			setVisible(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	* Display a message to the user to complete the service.
	* The dialog is modal and this algorithm will halt the current thread
	* until a buttons is pressed.  The return status of this function is
	* the equivalent integer value of the button pushed.
	* @param message String to be displayed in the bot of the message box.
	* @param buttons List of bit flags that are asked to be displayed on
	*        the form.
	* @return Integer value of the button pressed when the MessageBox
	*         of the DialogBox is closed.
	*/
	public static int display(String message, int buttons)
	{
		try
		{
			MessageBox msgBox;
			msgBox = new MessageBox(message, buttons);
			// The constructor has already blocked until the dialog closed, so result holds the
			// pressed button's flag.
			return(msgBox.result);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// Returned only if construction throws, which is indistinguishable from OkNone.
		return(0);
	}
}
