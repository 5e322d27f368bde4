/*
 * Mapper wrapper that replaces a null item-type lookup for an item field name with a
 * FieldNotExistingInClassException naming the class and field.
 */
package com.d2002.misc.xstream;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class CustomizedMapper extends MapperWrapper {

	public CustomizedMapper(Mapper wrapped) {
		super(wrapped);
	}

	@Override
	public Class getItemTypeForItemFieldName(Class definedIn, String itemFieldName) {
		Class clazz = super.getItemTypeForItemFieldName(definedIn, itemFieldName);
		if (clazz == null) {
			throw new FieldNotExistingInClassException(definedIn, itemFieldName);
		}
		return clazz;
	}
}
