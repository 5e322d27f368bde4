package com.d2002.misc;

import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes W3C DOM elements as XML text.
 */
public class W3CHelper
{
	/**
	 * Returns the element as XML text, without XML declaration (the text has no bytes, so no
	 * encoding to declare).
	 */
	public static String toString(Element element, String encoding) throws Exception
	{
		Transformer transformer = createTransformer(encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Writes the element as an XML document in the given encoding. The XML declaration stands alone
	 * on the first line, so a reader can check the second line before parsing.
	 */
	public static void toStream(Element element, String encoding, OutputStream os) throws Exception
	{
		os.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n").getBytes(encoding));
		Transformer transformer = createTransformer(encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(element), new StreamResult(os));
	}

	private static Transformer createTransformer(String encoding) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		return transformer;
	}
}
