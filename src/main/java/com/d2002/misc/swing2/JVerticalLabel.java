/*
 * Shows its text as a VTextIcon icon instead of as label text; setVerticalText and setRotateint
 * each rebuild that icon from the current text and rotateint, which starts at 2.
 */
package com.d2002.misc.swing2;

import javax.swing.JLabel;

public class JVerticalLabel extends JLabel
{
	private static final long serialVersionUID = 7121124751481381406L;
	private String verticalText = "";
	private int rotateint = 2;

	public JVerticalLabel()
	{
		super();
		this.setVerticalText("");
	}

	public void setRotateint(int rotateint)
	{
		this.rotateint = rotateint;
		VTextIcon vt = new VTextIcon(this, verticalText, this.rotateint);
		this.setIcon(vt);
	}

	public int getRotateint()
	{
		return rotateint;
	}

	/**
	 * Plain label text is still set, but it is marked deprecated in favour of setVerticalText.
	 */
	@Override
	@Deprecated
	public void setText(String text)
	{
		super.setText(text);
	}

	public void setVerticalText(String text)
	{
		this.verticalText = text;
		VTextIcon vt = new VTextIcon(this, verticalText, this.rotateint);
		this.setIcon(vt);
	}

	public String getVerticalText()
	{
		return this.verticalText;
	}

}
