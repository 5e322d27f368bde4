/*
 * XStream converter that stores an ImageIcon2 as a base64 text child element named image and
 * rebuilds it from that text. It yields null instead of failing when the text cannot be turned
 * back into an image.
 */
package com.d2002.misc.xstream;

import com.d2002.misc.swing2.ImageIcon2;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ImageIcon2Converter implements Converter {
	public boolean canConvert(Class clazz) {
		return ImageIcon2.class.isAssignableFrom(clazz);
	}

	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		ImageIcon2 image = (ImageIcon2) value;
		writer.startNode("image");
		try {
			writer.setValue(image.getBase64Stream());
		} catch (Exception e) {
			// On any failure an empty value is written rather than aborting the whole marshal.
			writer.setValue("");
		}
		writer.endNode();
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		reader.moveDown();

		Object object = null;

		String stream = reader.getValue();
		try {
			object = new ImageIcon2(stream);
		} catch (Exception e) {
			object = null;
		}
		// Runs whether or not construction failed, so the reader leaves the image child and stays
		// in step with the moveDown above.
		reader.moveUp();

		return object;
	}
}
