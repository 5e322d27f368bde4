package com.d2002.misc.international;

import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.google.api.translate.Language;

import java.util.Locale;

/**
 * Languages an InternationalString is translated into. The constant name is the ISO 639-1 code,
 * used as key of the translations; en is the source language.
 */
public enum ETranslationLanguage
{
	en(Language.ENGLISH),
	fr(Language.FRENCH),
	de(Language.GERMAN),
	it(Language.ITALIAN),
	es(Language.SPANISH),
	nl(Language.DUTCH),
	pt(Language.PORTUGUESE);

	private final Language googleLanguage;

	ETranslationLanguage(Language googleLanguage)
	{
		this.googleLanguage = googleLanguage;
	}

	public Language getGoogleLanguage()
	{
		return googleLanguage;
	}

	/**
	 * Flag of the language (resources/&lt;code&gt;.png).
	 */
	public ImageIcon2 getIconFlag()
	{
		return new ImageIcon2(ResourceManager.pngFlag32(name()));
	}

	/**
	 * Name of the language in the user's language.
	 */
	@Override
	public String toString()
	{
		return new Locale(name()).getDisplayLanguage(new Locale(Locale.getDefault().getLanguage()));
	}
}
