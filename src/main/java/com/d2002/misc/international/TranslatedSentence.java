/*
 * XStream-mapped translation of one sentence in one language, with three XML attributes. After
 * deserialization, readResolve fills a missing lastModificationDate with the current time.
 */
package com.d2002.misc.international;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Date;

class TranslatedSentence {

  protected Object readResolve() {
    if (lastModificationDate == null) {
      lastModificationDate = new Date();
    }
    return this;
  }
  @XStreamAsAttribute
  Date lastModificationDate = null;
  @XStreamAsAttribute
  String lang = null;
  @XStreamAsAttribute
  String translation = null;

}
