/*
 * Holds one shared store of known translations, keyed first by the translatable middle part of an
 * InternationalString and then by language name, each entry carrying its text and a
 * last-modification date. initialize() builds the single instance, which loads the XML file at
 * once; until then share() and saveToFile() do nothing and getInstance() throws.
 * InternationalString calls share() when it is built, decoded or given a translation, and
 * shareImpl merges translations both ways. save() reloads the file first, so that stored entries
 * with newer dates win before everything is written back.
 */
package com.d2002.misc.international;

import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.Properties;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.xstream.XStreamProvider;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InternationalStringRepository {

	private static final String XMLFILE="translation.xml";
	private static String XMLPATH=XMLFILE;

	private static InternationalStringRepository INSTANCE=null;

	public static void initialize() {
		if(INSTANCE!=null) return;
		INSTANCE=new InternationalStringRepository();
	}
	
	public static boolean isInitialized() {
		if(INSTANCE!=null) return true;
		return false;
	}
	
	public static InternationalStringRepository getInstance() {
		if(INSTANCE==null) throw new RuntimeException(Messages.InternationalStringRepository_1);
		return INSTANCE;
	}
	
	public static File getXmlFile() {
		// The path depends only on the local data directory for "UTIL", so load() and save()
		// always read and write the same file.
		return new File(Properties.getLocalDataDirectory("UTIL")+File.separator+XMLFILE);
	}
	
	public static void share(InternationalString is,EShareForceMode forceMode) {
		if(INSTANCE==null) return; 
		INSTANCE.shareImpl(is,forceMode);
	}

	public static void saveToFile() {
		if(INSTANCE==null) return; 
		INSTANCE.save();
	}

	//*********************** Class Attributs *****************
	
	private HashMap<String,HashMap<String,TranslatedSentence>> sentenceMap=null;
	private XStream xstream=null;
	
	//*************************** Implementation *******************************
	
	private InternationalStringRepository()
	{
		INSTANCE=this;
		xstream = XStreamProvider.createXStream();
		xstream.alias("sentence", Sentence.class);
		xstream.alias("translation", TranslatedSentence.class);
		load();
	}
	
	private void load()
	{
		Logger.logln("is",Messages.InternationalStringRepository_5,getXmlFile());
		// The map is created only once, so the reload done by save() merges file content into what
		// is in memory instead of replacing it.
		if(sentenceMap==null) sentenceMap=new HashMap<String,HashMap<String,TranslatedSentence>>();
		try {
			if(getXmlFile().exists()) {
				@SuppressWarnings("unchecked")
				Collection<Sentence> sentences;
				FileInputStream in=new FileInputStream(getXmlFile());
				try {
					sentences=(Collection<Sentence>) xstream.fromXML(in);
				} finally {
					in.close();
				}
				
				for(Sentence sentence:sentences) {
					HashMap<String,TranslatedSentence> translationMap=sentenceMap.get(sentence.original);
					if(translationMap==null) {
						translationMap=new HashMap<String,TranslatedSentence>();
						sentenceMap.put(sentence.original, translationMap);
					}
					if(sentence.translations!=null) {
						for(TranslatedSentence loadedTranslation:sentence.translations) {
							TranslatedSentence repositoryTranslation=translationMap.get(loadedTranslation.lang);
							if(repositoryTranslation==null) {
								translationMap.put(loadedTranslation.lang,loadedTranslation);
							} else if(loadedTranslation.lastModificationDate.compareTo(repositoryTranslation.lastModificationDate)>0) {
								translationMap.put(loadedTranslation.lang,loadedTranslation);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// Any read or parse failure is only logged, leaving the map as it was, so a missing or
			// broken file gives an empty or partial repository.
			Logger.logWarning(new Exception(Messages.InternationalStringRepository_6,e));
		}
		Logger.logln("is",Messages.InternationalStringRepository_0,sentenceMap.size());
	}
	
	private void save()
	{
		// Reloading before writing keeps newer entries already in the file from being overwritten
		// by older in-memory ones.
		load();

		Logger.logln("is",Messages.InternationalStringRepository_10,sentenceMap.size(),getXmlFile());

		try
		{
			Collection<Sentence> sentences=new ArrayList<Sentence>();

			for(Map.Entry<String, HashMap<String,TranslatedSentence>> entry:sentenceMap.entrySet())
			{
				Sentence sentence=new Sentence();
				sentence.original=entry.getKey();
				sentence.translations=new ArrayList<TranslatedSentence>(entry.getValue().values());
				sentences.add(sentence);
			}

			// Creates the data directory on the first save.
			getXmlFile().getParentFile().mkdirs();
			FileOutputStream out=new FileOutputStream(getXmlFile());
			try {
				xstream.toXML(sentences, out);
			} finally {
				out.close();
			}

			return;
		} catch(Exception e) {
			Logger.logWarning(new Exception(Messages.InternationalStringRepository_11, e));
		}
	}
	
	enum EShareForceMode{
		none,internationalString,repository
	}
	private void shareImpl(InternationalString is,EShareForceMode forceMode)
	{
		// Strings with no translatable words, such as an acronym or a single character moved into
		// the prefix, are never stored.
		if(is.getMiddle().length()==0) return;

		HashMap<String,TranslatedSentence> translationMap=sentenceMap.get(is.getMiddle());
		if(translationMap==null) {
			translationMap=new HashMap<String,TranslatedSentence>();
			sentenceMap.put(is.getMiddle(), translationMap);
		}

		for(ETranslationLanguage lang:  ETranslationLanguage.values())
		{
			String transIS=is.getTranslation(lang.name());
			TranslatedSentence translation=translationMap.get(lang.name());
			// The string lacks this language, so the stored text is copied in; share=false keeps
			// setTranslation from calling back into this method.
			if(transIS==null) {
				if(translation!=null&&translation.translation.length()!=0)
					is.setTranslation(lang.name(), translation.translation,false);
			} else if(translation==null) {
				if(transIS!=null&&transIS.length()!=0) {
					translation=new TranslatedSentence();
					translation.lastModificationDate=new Date();
					translation.lang=lang.name();
					translation.translation=transIS;
					translationMap.put(lang.name(),translation);
				}
			} else {
				// Both hold text that differs beyond case. With internationalString, from
				// setTranslation, the string's text replaces the stored one and refreshes its
				// date; e.g. stored fr "bonjour" becomes "salut". With repository, from
				// construction or decoding, the stored text overwrites the string's. With none,
				// nothing changes.
				if(transIS.equalsIgnoreCase(translation.translation)==false) {
					switch(forceMode) {
						case internationalString:
							if(transIS.length()>0) {
								translation.translation=transIS;
								translation.lastModificationDate=new Date();
							} break;
						case repository:
							if(translation.translation.length()>0)
								is.setTranslation(lang.name(), translation.translation,false);
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	HashMap<String,HashMap<String,TranslatedSentence>> getSentenceMap() {
		return sentenceMap;
	}
	
	/**
	 * Display the Repository content into a Dialog window
	 */
	public void showInDialog()
	{
		Misc.createJDialog(
	           new JPanelInternationalStringRepository(this), 
	           "International String", 
	           true,
	           "Buttons="+Messages.Close)
	     .setVisible(true);
	}
	
}
