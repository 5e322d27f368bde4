package com.d2002.misc.international;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.MouseListenerForPopup;
import com.google.api.GoogleAPI;
import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import java.awt.Image;

/**
 * Class InternationalString is responsible to store an international String,
 * a String for the default language, and a String for any other languages.
 * 
 * This class use Google to translate the default String into other configured languages.
 * 
 * The class InternationalStringRepository manage a collection of InternationalString,
 * in order to cache the last known translations
 *
 */
public class InternationalString {

  private static final String replacer=(char) 65001+"";     //Fictitious character to hide space to avoid style removal
  public static final String separator=(char) 65000+"";     //Fictitious character in order to not interfere with users
  public static final String unvalidated="*";                 //Character inserted when translation come from Google, to warning it may be not 100% correct
  /**
   * fde8 hex is 65000, the same code as separator.
   */
  public static final String separatorXml="&#xfde8;";       //XML character reference of the separator
  
  // Property management
  
  private String prefix;
  private String suffix;
  private String middle;
  private boolean firstIsUpperCase=false;
  private HashMap<String,String> translationMap=null;
  
  /**
   * Creation of a InternationalString from a String (simple String or Coded InternationalString)
   * @param istring
   */
  public InternationalString(String istring)
  {
    translationMap=new HashMap<String,String>();
    if(isInternationalString(istring))
      fromCodedString(istring);
    else
      setDefaultString(istring,true);
  }

  
  // Access to all data (used by Repository)
  
  	String getPrefix() {
		return prefix;
	}


	String getSuffix() {
		return suffix;
	}


	String getMiddle() {
		return middle;
	}


	boolean isFirstIsUpperCase() {
		return firstIsUpperCase;
	}


	/**
	 * Obtain the translated String, for a given language. null if no translation available
	 * @param lang
	 */
	String getTranslation(String lang)
	  {
	    return translationMap.get(lang);
	  }

	  /**
	   * Set the translation of the string into a given language
	   * @param lang
	 * @param translation 
	 * @param share 
	   */
	  void setTranslation(String lang,String translation,boolean share)
	  {
	    // A null translation removes the language. With share, this object's value overrides the
	    // repository's.
	    if(translation==null)
	    {translationMap.remove(lang);}
	    else
	    {translationMap.put(lang, translation);}
	    if(share) InternationalStringRepository.share(this,InternationalStringRepository.EShareForceMode.internationalString);
	  }
  
  /**
   * Obtain the full translated String for a given language
   * @param lang
   * @return null if the default String has not been defined
   */
	  public String getTranslatedString(String lang)
	  {
	    if(middle==null) return null;
	    if(middle.length()==0) return prefix+suffix;
	    
	    String trans;
	    
	    // No language means the default text; a missing or empty translation shows as "!middle!"
	    // so it stands out.
	    if(lang==null)
	    	trans=middle;
	    else
	    {
	    	trans=translationMap.get(lang);
		    if(trans==null||trans.length()==0)
		    	trans="!"+middle+"!";
		    // A translation ending in the unvalidated mark is replaced by the marked default text
		    // when such translations are not allowed.
		    if(trans.endsWith(unvalidated)&&isUnvalidatedTranslationAuthorized()==false)
		    	trans="!"+middle+"!";
	    }
	    // trans is never empty here, so substring(0, 1) is safe. Example: prefix "", trans "save
	    // to", suffix " PDF" gives "Save to PDF".
	    if(firstIsUpperCase)
		    return prefix+trans.substring(0, 1).toUpperCase()+trans.substring(1)+suffix;
	    else
		    return prefix+trans+suffix;
	  }
	  
	  /**
	   * Obtain the full String for the default language
	   */
	  public String getDefaultString()
	  {
	    return getTranslatedString(null);
	  }
	
	  /**
	   * Set the default String
	   * @param defaultString
	 * @param clearTranslation 
	   */
	  void setDefaultString(String defaultString,boolean clearTranslation)
	  {
		// A null or empty default always clears translations below, whatever this flag says.
		if(clearTranslation) translationMap=new HashMap<String,String>();
	    if(defaultString==null||defaultString.length()==0)
	    {
		      suffix="";
		      prefix="";
		      firstIsUpperCase=false;
		      middle=defaultString;
		      translationMap=new HashMap<String,String>();
		      return;
	    }
	    
	    // Splits the text into a prefix (leading words with no lowercase letter, or runs with no
	    // letter), a lazy middle, and a suffix built the same way from the end. Example: "Save to
	    // PDF" gives prefix "", middle "Save to", suffix " PDF".
	    Pattern p=Pattern.compile("^(([^a-z]* |[^A-Za-z]*)*)(.*?)(( [^a-z]*|[^A-Za-z]*)*)$",Pattern.DOTALL);
	    // Each run of four spaces becomes one placeholder char while matching, so the space
	    // alternatives in the pattern cannot split it; every group restores it below.
	    Matcher m=p.matcher(defaultString.replace("    ",replacer));
	    if(m.matches())
	    {
		      prefix=m.group(1).replace(replacer,"    ");
		      middle=m.group(3).replace(replacer,"    ");
		      suffix=m.group(4).replace(replacer,"    ");
		      
		      // Empty middle: nothing to translate. One char: it moves into the prefix, so a
		      // single letter is never translated.
		      switch(middle.length())
		      {
			      case 0:
				      break;
			      case 1:
			    	  prefix=prefix+middle;
			    	  middle="";
			    	  break;
			      default:
			    	  // Only the first letter's case is kept; the middle is stored in lowercase
			    	  // and this flag restores the capital on output.
			    	  firstIsUpperCase=Character.isUpperCase(middle.charAt(0));
			    	  String[] words=middle.split(" ");
	              boolean firstTranslatableWord=false;
	              //Suffix
	              for(int i=words.length-1;i>=0;i--)
	              {
		            	  if(words[i].equals(words[i].toUpperCase())==false) firstTranslatableWord=true;
		            	  else
		            	  {
		            		  if(firstTranslatableWord==false) 
		            		  {
		            			  if(i==0)
		            			  {suffix=words[i]+suffix;}
				            		  else
				            		  {suffix=" "+words[i]+suffix;}
				            		  words[i]=null;
		            		  }
		            	  }
	            	  }
	              //Prefix
	              firstTranslatableWord=false;
	              // Same rule from the start into the prefix; a moved word keeps its trailing
	              // space.
	              for(int i=0;i<words.length;i++)
	              {
	            	  // Words moved to the suffix form one trailing block, so the first null ends
	            	  // the scan.
	            	  if(words[i]==null) break; //Remaining words were moved to the suffix
		            	  if(words[i].equals(words[i].toUpperCase())==false) 
		            	  {
		            		  firstTranslatableWord=true;
		            		  words[i]=words[i].toLowerCase();
		            	  }
		            	  else 
		            	  {
		            		  if(firstTranslatableWord==false) 
		            		  {
		            			  prefix=prefix+words[i]+" ";
		            			  words[i]=null;
		            		  }
		            	  }
	            	  }
			    	  
	              middle=Misc.joinDiscardNull(" ", words);
			    	  middle=middle.toLowerCase();
			    	  break;
		      }
		      
		      // Repository mode: where this string and the repository disagree, the repository's
		      // translation replaces this one.
		      InternationalStringRepository.share(this,InternationalStringRepository.EShareForceMode.repository);
		      return;
	    }
	    // Reached only when the pattern fails. Fields hold the raw text before the throw.
	    suffix="";
	    prefix="";
	    firstIsUpperCase=false;
	    middle=defaultString;
	    
	    throw new RuntimeException("Invalid International String Pattern");
	  }
	  
	  @Override
	  public String toString()
	  {
		  // The key is the default locale's language code.
		  return getTranslatedString(Locale.getDefault().getLanguage());
	  }
	
	  /**
	   * Obtain a coded String, containing all strings, such that  
	   * the InternationalSentence can be reconstruction via fromCodedString()
	   */
	  public String toCodedString()
	  {

		  // Layout: sep,bool,sep,prefix,sep,middle,sep,suffix, then sep,lang,sep,text pairs. The
		  // leading separator is what isInternationalString tests.
		  String codedString=separator+Boolean.toString(firstIsUpperCase)+separator+prefix+separator+middle+separator+suffix;

		  try
		  {
			  for (Map.Entry<String, String> entry : translationMap.entrySet())
			  {
				  codedString+=separator+entry.getKey()+separator+entry.getValue();
			  }
		  }
		  catch(Exception e)
		  {e.printStackTrace();}
		  
		  return codedString;
		}
		
		private void fromCodedString(String string)
		{
			firstIsUpperCase=false;
			prefix="";
			middle="";
			suffix="";
			// data[0] is always empty due to the leading separator. split drops trailing empty
			// strings, so an empty suffix and no translations give length 4.
			String[] data=string.split(separator);
			// Fall-through is deliberate: each case fills every field its length allows.
			switch(data.length)
			  {
				default:
				  suffix=data[4];
				case 4:
					middle=data[3];
				case 3:
					prefix=data[2];
				case 2:
					firstIsUpperCase=Boolean.valueOf(data[1]);
				case 0:
				case 1:
			  }
	
			translationMap=new HashMap<String,String>();
			// Translations start at index 5 as key/value pairs; a pair whose value was dropped by
			// split or is empty is skipped.
			for(int i=5;i<data.length;i+=2)
			{
				if(i+1<data.length&&data[i+1].length()>0) translationMap.put(data[i], data[i+1]);
			}
			InternationalStringRepository.share(this,InternationalStringRepository.EShareForceMode.repository);
		}

	  private static boolean isGoogleTranslatorAvailable=true;
	  
	  /**
	   * Launch an automatic translation of default String into other languages via Google server
	   */
	  public void googleTranslate()
	  {
	    ETranslationLanguage originalLanguage=ETranslationLanguage.en;
	    if(this.middle==null) {return;}
	    if(this.middle.length()==0) {return;}
	    if(isGoogleTranslatorAvailable==false) {return;}
	    
	    try
	    {
	        // Built from values() in order, so the result index equals each enum's ordinal.
	        Language[] gLanguages=new Language[ETranslationLanguage.values().length];
	      	for(int i=0;i<gLanguages.length;i++)
	      	{
      		  gLanguages[i]=ETranslationLanguage.values()[i].getGoogleLanguage();
	      	}
	
	      Logger.logln("int", Messages.InternationalString_28,this.middle);
	      GoogleAPI.setHttpReferrer("http://translator.example");
	      // The source text is always sent lowercase and as English.
	      String[] gTranslation = Translate.execute(this.middle.toLowerCase(),originalLanguage.getGoogleLanguage(), gLanguages);
	      for(ETranslationLanguage lang:  ETranslationLanguage.values())
	      {
		      String trans=translationMap.get(lang.name());
		      // Only languages with no translation are filled; existing ones are never overwritten
		      // by the service.
		      if(trans==null||trans.length()==0)
		      {
		    	  // All but the source language get the unvalidated mark.
		    	  this.setTranslation(lang.name(), gTranslation[lang.ordinal()]+(lang.equals(originalLanguage)?"":unvalidated),true);
		      }
	      }
	    }
	    catch(Exception e)
	    { 
	    	e.printStackTrace();
	    	Logger.logln("int", Messages.InternationalString_32,e.toString());
	    	// Any failure disables the service for every instance until
	    	// resetIsGoogleTranslatorAvailable is called.
	    	isGoogleTranslatorAvailable=false;
	    }
	  }
  
  /**
   * Show the String into a Dialog window, allowing to modify translations
   */
  public void showInDialog()
  {
  	Misc.createJDialog(
             new JPanelInternationalString(this), 
             "International String", 
             true,
             "Buttons="+Messages.Close)
       .setVisible(true);
  }

  
  //***************** Static variables ******************
  
  public static boolean isInternationalString(String string)
  {
    if(string==null)
    {return false;}
    
    return string.startsWith(separator);
  }
  
  //Accessor
  
  private static boolean isUnvalidatedTranslationAuthorized=true;
  
    public static boolean isUnvalidatedTranslationAuthorized() {
		return isUnvalidatedTranslationAuthorized;
	}
	public static void setUnvalidatedTranslationAuthorized(
			boolean isUnvalidatedTranslationAuthorized) {
		InternationalString.isUnvalidatedTranslationAuthorized = isUnvalidatedTranslationAuthorized;
	}

	public static boolean isGoogleTranslatorAvailable() {
		return isGoogleTranslatorAvailable;
	}
	public static void resetIsGoogleTranslatorAvailable() {
		isGoogleTranslatorAvailable = true;
	}

	public static int getClickCountForEdition() {
		return clickCountForEdition;
	}
	public static void setClickCountForEdition(int clickCountForEdition) {
		InternationalString.clickCountForEdition = clickCountForEdition;
	}

	//***************** Generic functions to work with any Object ****************
  
  /**
   * Return a string (no matter it is an International String or a simple string),
   * transform in a String expected to be shown to the user, for the current locale language
   */
  public static String toString(String string)
  {
    if(string==null) return null;

    return new InternationalString(string).toString();
  }
  
  public static String toString(InternationalString is)
  {
    if(is==null) return null;
    return is.toString();
  }
  
  public static String toStringNz(InternationalString is)
  {
    if(is==null) return "";
    return is.toString();
  }
  
  // ***************** Proxy for Cursor ****************
  
  private static int clickCountForEdition=2;
  private static Cursor cursorEdit=null;
  public static Cursor getCursorEdit()
  {
	  // Built once and cached. Any failure in the system cursor path (no such cursor, or its image
	  // not readable) falls back to the flag alone.
	  if(cursorEdit==null)
	  {
		  ImageIcon flg=new ImageIcon2(ResourceManager.pngFlag32("eu"), 16, 16, null);
		  try
		  {
			  Cursor cursor=Cursor.getSystemCustomCursor("MoveDrop.32x32");

			  final Image cursorImage = (Image) Classes.getPrivateField( cursor, "image" );
			  cursorEdit=Toolkit.getDefaultToolkit().createCustomCursor(ImageIcon2.mergeIcon(32, 32,0,0,cursorImage,0,16,flg).getImage(), new Point(0,0), "Flag.eu");
		  }
		  catch(Exception e)
		  {
			  cursorEdit=Toolkit.getDefaultToolkit().createCustomCursor(ImageIcon2.mergeIcon(32, 32,0,0,flg).getImage(), new Point(0,0), "Flag.eu");
		  }
	  }
	  return cursorEdit;
  }

  /**
   * Allows editing the String from the given component via a right-button multi-click,
   * then refreshes the component text
   * @param is
   * @param comp
   */
  public static void addActionEdit(final InternationalString is,final Component comp)
  {
	  if(is==null) return;
	  if(comp==null) return;
	  // A count of zero or less disables editing.
	  if(clickCountForEdition<=0) return;
	  comp.setCursor(getCursorEdit());
	  comp.addMouseListener(new MouseListenerForPopup(){

		@Override
		protected boolean mouseEventImpl(MouseEvent e) {
			// Right button with exactly the configured click count.
			if(e.getClickCount()==clickCountForEdition&&e.getButton()==MouseEvent.BUTTON3)
  		{
        is.showInDialog();
        // setText is called by reflection, so any component exposing it is refreshed after the
        // dialog closes.
        Classes.invokePrivateMethodNoException(false,comp, "setText", is.toString());
        return true;
  		}
			return false;
		}});
  }
  
}
