package com.d2002.misc.swing2.wizard;

import com.d2002.misc.swing2.ImageIcon2;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * This class provides a panel for the first page of a wizard panel.
 * This panel has an image located on the side of the panel, while the
 * main part contains an introduction text.
 */
public class JPanelWizardFirstPage extends JPanelWizard
{
  private static final long serialVersionUID = 1L;

	private JLabel jLabelIcon = null;
	private JLabel jLabelIntro = null;
	
	public JPanelWizardFirstPage()
	{
		this.initialize();
	}
	
	/**
	 * Constructor
	 * @param image the image shown on the side
	 * @param intro the introduction text
	 */
	public JPanelWizardFirstPage(final ImageIcon image, final String intro)
	{
		// The labels are created in initialize, so it must run before the setters.
		this.initialize();
		this.setSideImage(image);
		this.setIntroduction(intro);
	}

	public ImageIcon getSideImage()
	{
		// Returns the icon stored on the label, which setSideImage builds as a new object from the
		// image, not the ImageIcon that was passed in.
		return (ImageIcon)this.jLabelIcon.getIcon();
	}
	
	public void setSideImage(final ImageIcon image)
	{
	  // A null image clears the icon.
	  if (image == null)
	  {
	    this.jLabelIcon.setIcon(null);;
	  }
	  else
		{
	    this.jLabelIcon.setIcon(new ImageIcon2(image.getImage()));

	  }
	}
	
	public String getIntroduction()
	{
		return this.jLabelIntro.getText();
	}
	
	public void setIntroduction(final String title)
	{
		this.jLabelIntro.setText(title);
	}
	
	private void initialize()
	{
	  this.jLabelIntro = new JLabel();
	  this.jLabelIcon = new JLabel();
	  
	  // Leaves a 10 pixel gap between the side image and the introduction text.
	  jLabelIcon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	  
		this.setSize(300, 200);
		this.setLayout(new BorderLayout());
	  this.add(jLabelIcon, BorderLayout.WEST);
		this.add(jLabelIntro, BorderLayout.CENTER);
	}
}
