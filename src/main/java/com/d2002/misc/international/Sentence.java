/*
 * XStream-mapped sentence: original is an XML attribute, and each TranslatedSentence appears as a
 * repeated "translation" element without a wrapper element.
 */
package com.d2002.misc.international;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

class Sentence {
  @XStreamAsAttribute
  String original = null;
  
  @XStreamImplicit(itemFieldName="translation")
  List<TranslatedSentence> translations = null;  
}
