package com.d2002.misc.international;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * Class Converter for XStream library to manage InternationalString object during
 * a XML serialization and deserialization process
 *
 */
public class InternationalStringConverter extends AbstractSingleValueConverter {

	@SuppressWarnings("unchecked")
	@Override
	  public boolean canConvert(Class type) {
	    // Exact class match; subclasses are not handled.
	    return type.equals(InternationalString.class);
	  }
	
	  @Override
	  public String toString(Object obj) {
	    return ((InternationalString) obj).toCodedString();
	  }
	
	  @Override
	  public Object fromString(String str) {
		  // Plain text not in coded form becomes a new default string.
		  return new InternationalString(str);
	  }


}
