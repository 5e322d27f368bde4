package com.d2002.repository;

import com.d2002.misc.Classes;
import com.d2002.misc.JavaNavigator;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.W3CHelper;
import com.d2002.misc.xstream.XStreamProvider;
import com.d2002.repository.interfaces.IRepositoryObject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.script.Bindings;
import javax.script.SimpleBindings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** An object stored into the repository.<BR> 
 * It can be saved in Local Hard Drive and managed by {@link IRepositoryClass} script class.
 * The hard drive format is a plain XML file described here under.<BR>
 * The file contains 2 sections as following :
 * <ul>
 *  <li> A first Section contains general information about the object</li>
 * 	<li> A second section is an xml serialization of the object itself (<b>must</b> be xstream compliant)</li>
 * </ul>
 */
public abstract class AbstractRepositoryObject implements IRepositoryObject{
	
	// Object general schema
	// format < 5 (growing size order sections, one token per line) 
	//	token size
	//	xml (token size) ... section info
	//	xml ... object ... section object
	// format >= 5 (xml section) 
	//	<?xml version="1.0" encoding="ISO-8859-1"?>
	//	<object repformat="5">
	//		<repinfo>... section info </repinfo> 
	//		<repdata>... section object </repdata>
	//	</object>

	/** object xml node name
	 */
	static final String OBJECT = "object";
	
	/** object format attribute on object node
	 */
	static final String FORMAT = "repformat";
	
	/** info xml node name
	 */
	static final String INFO = "repinfo";

	/** data xml node name
	 */
	static final String DATA = "repdata";

	/** File containing Object Information
	 */
	protected transient File file;
	
	/** File format version
	 */
	protected transient int formatVersion = -1;

	// Object Information
	/** Unique Identifier
	 */
	protected String UID;

	/** Last Modification Author
	 */
	protected String author;

	/** Client version
	 */
	protected int clientVersion;

	/** Server Version
	 */
	protected int serverVersion;

	/** Server Version UID (Server Sub-Version)
	 */
	protected String versionUID;

	/** Timestamp of the last local modification
	 */
	protected long lastModificationDate;

	/** Name of the object
	 */
	protected String displayName;
	
	/** Java Script compiled bindings to declared indexes (from {@link IRepositoryClass#getIndexes()})
	 */
	protected Bindings indexBindings;

	/** Object content (xml) 
	 */
	protected transient String objectXML;
	
	/** Object Content
	 */
	protected transient Object object;

	/**
	 * Subclasses supply the XStream used both for the info fields of this instance and for the
	 * object content.
	 */
	protected abstract XStream getXStream();
	
	/**
	 * Builds the content XML lazily and caches it in objectXML. An in-memory object is marshalled;
	 * without one, only the XML is read from the local file. Any failure is rethrown as a runtime
	 * exception.
	 */
	@Override
	public String getObjectXML() {
		if (objectXML == null) 
			try{
				if (object != null){
					Logger.logln("rep", String.format("Marshall object %s " , this), com.d2002.repository.RepositoryManager._AS);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						HierarchicalStreamWriter writer = XStreamProvider.getDefaultDomDriver().createWriter(os);
						getXStream().marshal(object, writer);
						os.close();
					} catch (Exception e) {
						throw new StreamException(e);
					}
					// ByteArrayOutputStream.toString() decodes with the platform default charset, the
					// one the default DOM driver's writer encoded with.
					objectXML = os.toString();
				} else {
					// Reads the XML only; the info fields and the object are left as they are.
					loadFromLocalFile(false, false, true);
				}
			}
			catch(Throwable e){
				throw Misc.makeRuntimeException(e);
			}
		return objectXML;
	}

	/**
	 * Builds the object lazily, from the cached XML if present, else from the local file without
	 * caching the XML.
	 */
	@Override
	public Object getObject() {
		if (object == null) try{
			if (objectXML != null)
				object = unmarshall(null, objectXML);
			else 
				loadFromLocalFile(false, true, false);
		}
		catch(Throwable e){
			throw Misc.makeRuntimeException(e);
		}
		return object;
	}
	
	/** --------------------------------------------------------------------------------------------------------------
	 * Loads content from local file
	 * @param loadInformation flag set to FALSE to prevent loading informations
	 * @param loadObject flag set to TRUE to unmarshall the content into the object (the current instance is reused if any)
	 * @param loadObjectXML flag set to TRUE to keep the content xml
	 */
	protected void loadFromLocalFile(boolean loadInformation, boolean loadObject, boolean loadObjectXML){
		// The format is detected from the first line, after an optional XML declaration. A line
		// starting with "<object " means format 5 or later; otherwise the line is the version
		// number itself, e.g. "3".
		try{
			System.out.println(String.format("Loading object %s", this));
			FileInputStream fin = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fin);
			try{
			HierarchicalStreamReader streamReader = null;
			try{
				// A file with no lines gives null here, and the resulting exception is rethrown as
				// a runtime exception.
				String firstLine = in.readLine();
				if (firstLine.startsWith("<?xml"))
					firstLine = in.readLine();
				if (firstLine.startsWith("<object ")) {
					// The file is reopened so the XML reader parses the whole document, including
					// the lines already consumed above.
					in.close();
					fin.close();
					fin = new FileInputStream(file);
					in = new DataInputStream(fin);
					streamReader = XStreamProvider.getDefaultDomDriver().createReader(in);
					if (!streamReader.getNodeName().equalsIgnoreCase("object"))
						throw new Exception(String.format("Invalid XML syntax object %s (no <%s> token)", this, OBJECT));
					try{
						// A missing attribute gives null, which Integer.valueOf rejects with
						// NumberFormatException; this is reported as the missing attribute.
						formatVersion = Integer.valueOf(streamReader.getAttribute(FORMAT));
						if (formatVersion < 5)
							throw new Exception(String.format("Invalid XML syntax object %s (format shall be equal or greater than 5)", this));
					} catch (java.lang.NumberFormatException e) {
						throw new Exception(String.format("Invalid XML syntax object %s (%s attribute missing on <%s> token)", this, FORMAT, OBJECT));
					}
				} else {
					// A first line that is not a number is reported below as an undetectable
					// format.
					formatVersion = Integer.valueOf(firstLine);
				}
			} catch (java.lang.NumberFormatException e) {
				throw new Exception(String.format("Invalid XML syntax object %s (unable to detect XML format)", this));
			}
			byte[] stream = new byte[]{};
			String objectXML = null;
			// For formats 1 to 4, the stream is positioned after the version line. For format 5,
			// streamReader is positioned on the <object> root.
			switch (formatVersion){
				// Format 1 has author and client version lines, then the object XML. There is no
				// display name, so a fixed one is set.
				case 1:{
					if (loadInformation){
						author = in.readLine();
						clientVersion = Integer.valueOf(in.readLine());
					} else {
						in.readLine();
						in.readLine();
					}
					displayName = "<format 1>";
					indexBindings = null;
					stream = new byte[in.available()];
					in.read(stream);
					// Class names under the old client package are rewritten into the xstream
					// subpackage so older content resolves against the current classes.
					objectXML = new String(stream).replace("com.d2002.uma.objectRepository.client", "com.d2002.uma.objectRepository.client.xstream");
					break;
				}
				// Format 2 adds a display name line after the client version.
				case 2:{
					if (loadInformation){
						author = in.readLine();
						clientVersion = Integer.valueOf(in.readLine());
						displayName = in.readLine();
					} else {
						in.readLine();
						in.readLine();
						in.readLine();
					}
					indexBindings = null;
					stream = new byte[in.available()];
					in.read(stream);
					objectXML = new String(stream).replace("com.d2002.uma.objectRepository.client", "com.d2002.uma.objectRepository.client.xstream");
					break;
				}
				// Formats 3 and 4 have a size line, that many bytes of info XML for this instance,
				// then the object XML. A size line of "120" reads 120 header bytes.
				case 3:{
					byte[] header = new byte[Integer.valueOf(in.readLine())];
					in.read(header);
					// Consumes the end of the header line before the object section.
					in.readLine();
					header = new String(header).replace("com.d2002.uma.objectRepository.client", "com.d2002.uma.objectRepository.client.xstream").getBytes();
					if (loadInformation) unmarshallHeader(getXStream(), header);
					in.readLine();
					stream = new byte[in.available()];
					in.read(stream);
					in.readLine();
					objectXML = new String(stream).replace("com.d2002.uma.objectRepository.client", "com.d2002.uma.objectRepository.client.xstream");
					break;
				}
				// Same layout as format 3, without the package rewriting.
				case 4:{
					byte[] header = new byte[Integer.valueOf(in.readLine())];
					in.read(header);
					in.readLine();
					if (loadInformation) unmarshallHeader(getXStream(), header);
					in.readLine();
					stream = new byte[in.available()];
					in.read(stream);
					in.readLine();
					objectXML = new String(header);
					objectXML = new String(stream);
					break;
				}
				// Each child of <object> is visited once. <repinfo> and <repdata> must each appear
				// exactly once; other children are passed over.
				case 5:{
					boolean isInfoUnMarshalled = false;
					boolean isDataUnMarshalled = false;
					while (streamReader.hasMoreChildren()){
						streamReader.moveDown();
						if (streamReader.getNodeName().equalsIgnoreCase(INFO)){
							if (isInfoUnMarshalled) throw new Exception(String.format("Invalid XML syntax object %s (duplicated <%s> token)", this, INFO));
							isInfoUnMarshalled = true;
							// The info section is unmarshalled into this instance, filling its
							// non-transient fields.
							if (loadInformation) 
								getXStream().unmarshal(streamReader, this);
						} else if (streamReader.getNodeName().equalsIgnoreCase(DATA)){
							if (isDataUnMarshalled) throw new Exception(String.format("Invalid XML syntax object %s (duplicated <%s> token)", this, DATA));
							// The single child of <repdata> is the root of the object XML.
							streamReader.moveDown();
							// The DOM reader's private currentElement field gives the element
							// itself, which is serialized back to text. This depends on that field
							// name in the reader class.
							Element w3CElement = (Element) Classes.getPrivateField(streamReader, "currentElement");
							objectXML = W3CHelper.toString(w3CElement, "iso-8859-1");
							isDataUnMarshalled = true;
							streamReader.moveUp();
						} else {
							Element privateField = (Element)Classes.getPrivateField(streamReader, "currentElement");
						}
						// Every branch returns to the <object> level before the next sibling is
						// read.
						streamReader.moveUp();
					}
					if (isInfoUnMarshalled == false) 
						throw new Exception(String.format("Invalid XML syntax object %s (no <%s> token)", this, INFO));
					if (isDataUnMarshalled == false) 
						throw new Exception(String.format("Invalid XML syntax object %s (no <%s> token)", this, DATA));
					break;
				}
				default: throw new Exception(String.format("Invalid object %s format version (%d)", this, formatVersion));
			}
			// The flags decide whether the local objectXML is kept, unmarshalled, or both.
			if (loadObjectXML) 
				this.objectXML = objectXML;
			if (loadObject)
				object = unmarshall(object, objectXML);
			in.close();
			fin.close();
			// Ties lastModificationDate to the file timestamp. saveToLocalFile writes the same
			// value back.
			lastModificationDate = file.lastModified();
			} finally {
				in.close();
				fin.close();
			}
		} catch(Throwable t){
			throw Misc.makeRuntimeException(t);
		}
	}
	
	/**
	 * Always writes format 5. Index values are computed first so that the non-transient
	 * indexBindings is marshalled with the info section.
	 */
	protected void saveToLocalFile(){
		try{
			System.out.println(String.format("Saving object %s", this));
			String[] indexes = getRepositoryClass().getIndexes();
			indexBindings = new SimpleBindings();
			for (int i=0 ; i< indexes.length; i++){
				try {
					JavaNavigator jn = new JavaNavigator(getObject(), indexes[i]);
					// Dots become underscores in the key, e.g. "a.b" gives "a_b". An index that
					// fails to evaluate is left out.
					indexBindings.put(indexes[i].replace(".", "_"), jn.getValue());
				} catch (Exception e) {
				}
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware(true);
	        // No external entities or DTDs are resolved while parsing the existing file
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	        DocumentBuilder builder = factory.newDocumentBuilder();
	        
	        // Create new Empty document
	        Document docModified = builder.newDocument();
	        
			// ------------------------------------
			// Object
	        Element objectElement = docModified.createElement(OBJECT);
	        objectElement.setAttribute(FORMAT, "5");
	        docModified.appendChild(objectElement);
	        
	        Element dataElementOriginal = null;
	        Element infoElementOriginal = null;
	        Element dataElementModified = null;
	        Element infoElementModified = null;
	        // When an existing format-5 file is rewritten, unknown children and non-element nodes
	        // are copied as they are. <repinfo> and <repdata> keep their position and attributes,
	        // but their content is regenerated.
	        if (formatVersion >= 5 && file.exists()) {
	        	// Copy the existing nodes (info and data elements without their content)
	        	InputStream fin = new FileInputStream(file);
	        	try {
	        	InputSource inputSource = new InputSource(fin);
	        	inputSource.setEncoding("iso-8859-1");
	        	Document docOriginal = builder.parse(inputSource);
	            NodeList childNodes = docOriginal.getDocumentElement().getChildNodes();
	            for (int i=0 ; i<childNodes.getLength() ; i++){
	            	Node node = childNodes.item(i);
	                switch (node.getNodeType()) {
	                	case org.w3c.dom.Node.ELEMENT_NODE :
	                		// Element node : check if info or data
	                		if (node.getNodeName().equals(DATA)){
	                			dataElementOriginal = (Element)node;
		        				// A shallow import copies the element and its attributes without
		        				// its children.
		        				dataElementModified = (Element)docModified.importNode(dataElementOriginal, false);
	                			objectElement.appendChild(dataElementModified);
	                		} else if (node.getNodeName().equals(INFO)){
	                			infoElementOriginal = (Element)node;
	                			infoElementModified = (Element)docModified.importNode(infoElementOriginal, false);
	                			objectElement.appendChild(infoElementModified);
	                		} else
	                			objectElement.appendChild(docModified.importNode(node, true));
	                		break;
	                	default :
	       					objectElement.appendChild(docModified.importNode(node, true));
	    					break;
	                }
	            }
	        	} finally {
	        		fin.close();
	        	}
	        }
	        // ------------------------------------
			// <repinfo>
	        Element infoElement = docModified.createElement("tmp");
			DomWriter writer = new DomWriter(infoElement, docModified, new XmlFriendlyReplacer());
			getXStream().marshal(this, writer);
	        if (infoElementModified == null) {
	        	objectElement.appendChild(infoElement.getFirstChild());
	        } else {
	        	objectElement.replaceChild(infoElement.getFirstChild(), infoElementModified);
	        }
			
			// ------------------------------------
			// <repdata>
	        if (dataElementModified == null){
	        	// For a new or pre-5 file, <repdata> follows the info element.
	        	dataElementModified = docModified.createElement(DATA);
	    		objectElement.appendChild(dataElementModified);
	        }
			Logger.logln("rep", String.format("Marshall object %s " , this), com.d2002.repository.RepositoryManager._AS);
			writer = new DomWriter(dataElementModified, docModified, new XmlFriendlyReplacer());
			getXStream().marshal(getObject(), writer);

	        // Saving (default : iso-8859-1)
			OutputStream fos = new FileOutputStream(file);
			// ISO-8859-1 matches the encoding used when the file is parsed and the data section is
			// read.
			try {
			W3CHelper.toStream(docModified.getDocumentElement(), "iso-8859-1", fos);
			} finally {
				fos.close();
			}
			// Restores the recorded timestamp so that writing the file does not change
			// lastModificationDate.
			file.setLastModified(lastModificationDate);
		} catch(Throwable t){
			throw Misc.makeRuntimeException(t);
		}
	}
	
	/** Unmarshall a stream (xml) into an object instance
	 * @param instance instance to fill, created if null
	 * @param objectXML
	 * @throws Exception
	 */
	private Object unmarshall(Object instance, String objectXML) throws Exception{
		// A supplied instance must carry this object's UID both before and after unmarshalling,
		// and XStream must fill that same instance. A display-name failure is only printed.
		try{
			Logger.logln("rep", String.format("Unmarshall object %s " , this), com.d2002.repository.RepositoryManager._AS);
			// The XML text has no declaration, so the reader takes the bytes as UTF-8.
			ByteArrayInputStream in = new ByteArrayInputStream(objectXML.getBytes("UTF-8"));
			HierarchicalStreamReader reader = XStreamProvider.getDefaultDomDriver().createReader(in);
			if (instance == null)
				instance = getXStream().getReflectionProvider().newInstance(getRepositoryClass().getClazz());
			else if (!UID.equals(getRepositoryClass().getInstanceUID(instance))){
				RuntimeException ex = new RuntimeException(String.format("UID corrupted. UID=[%s] Field=[%s]", UID, getRepositoryClass().getInstanceUID(instance)));
				Logger.logException(ex);
				throw ex;
			}
			Object unmarshalled = getXStream().unmarshal(reader, instance);
			in.close();		
			if (!instance.equals(unmarshalled))
				throw new Error("Object modified after loading");
			if (!UID.equals(getRepositoryClass().getInstanceUID(instance))){
				RuntimeException ex = new RuntimeException(String.format("UID corrupted. UID=[%s] Field=[%s]", UID, getRepositoryClass().getInstanceUID(instance)));
				Logger.logException(ex);
				throw ex;
			}
			// Setting display name
			try {
				Classes.setDefaultName(instance, true, displayName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch(Exception e){
			throw new Exception(String.format("Unable to unmarshall object %s", this), e);
		}
		return instance;
	}
	
	/** Unmarshall the class header part
	 * @param xstream 
	 * @param stream
	 */
	private void unmarshallHeader(XStream xstream, byte[] stream){
		try{
			ByteArrayInputStream in = new ByteArrayInputStream(stream);
			HierarchicalStreamReader reader = XStreamProvider.getDefaultDomDriver().createReader(in);
			xstream.unmarshal(reader, this);
			in.close();
		} catch(Exception e){
			throw new RuntimeException(String.format("Unable to unmarshall object %s", this), e);
		}
	}
	
	/** Marshall the Class header part
	 * @param xstream 
	 */
	private byte[] marshallHeader(XStream xstream){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			HierarchicalStreamWriter writer = XStreamProvider.getDefaultDomDriver().createWriter(os);
			xstream.marshal(this, writer);
			os.close();
		} catch (Exception e) {
			throw new StreamException(e);
		}
		return os.toByteArray();
	}

	/** Deprecated - use {@link #loadFromLocalFile(boolean, boolean, boolean)} instead
	 * @param xstream
	 * @param loadInformation
	 * @param loadContentStream
	 * @return the content xml bytes, or null if not loaded
	 * @throws Exception
	 */
	@Deprecated
	protected byte[] loadFromLocalFile(XStream xstream, boolean loadInformation, boolean loadContentStream) throws Exception{
		// Returns the content bytes and clears the cached XML afterwards. The xstream argument is
		// ignored.
		loadFromLocalFile(loadInformation, false, loadContentStream);
		if (loadContentStream) {
			String objectXML = this.objectXML;
			this.objectXML = null;
			return objectXML.getBytes();
		} else return null;
	}
	
	/** Deprecated - use {@link AbstractRepositoryObject#saveToLocalFile()} instead
	 * @param xstream
	 * @param stream
	 * @throws Exception
	 */
	@Deprecated
	protected void saveToLocalFile(XStream xstream, byte[] stream) throws Exception{
		// Both arguments are ignored; content comes from getObject().
		saveToLocalFile();
	}
	
	/** Decodes a name produced by {@link #escape(String)}
	 */
	protected String unescape(String name){
		// Reverses escape, e.g. "a_2e_b" gives "a.b" and "__" gives "_". Hex digits between
		// underscores accumulate: 2*16+14 = 46, which is '.'. A non-hex character inside an escape
		// throws NumberFormatException. An unterminated escape at the end is dropped.
		StringBuffer buffer = new StringBuffer();
		int currentValue = -1;
		char[] array = name.toCharArray();
		for (int i=0 ; i< array.length; i++) {
			char c = array[i];
			if (c == '_' && currentValue != -1) {
				if (currentValue == 0)
					buffer.append('_');
				else
					buffer.append((char)currentValue);
				currentValue = -1;
			}else
			if (c == '_')
				currentValue = 0;
			else if (currentValue != -1)
				currentValue = currentValue*16 + Integer.parseInt(String.valueOf(c), 16);
			else
				buffer.append(c);
		}
		return buffer.toString();
	}
	
	/** Escapes non alphanumeric characters as _hex_ ('_' becomes '__')
	 */
	protected String escape(String uid){
		// Letters A-Z and a-z and digits are kept. Any other character becomes lowercase hex
		// between underscores, e.g. '.' gives "_2e_". Character.isDigit also keeps non-ASCII
		// digits.
		StringBuffer buffer = new StringBuffer();
		char[] array = uid.toCharArray();
		for (int i=0 ; i< array.length; i++) {
			char c = array[i];
			if (Character.isDigit(c) || (c>='A' && c<='Z') || (c>='a' && c<='z'))
				buffer.append(c);
			else if (c == '_') {
				buffer.append("__");
			}else
				buffer.append("_").append(Integer.toHexString(c)).append("_");
		}
		return buffer.toString();
	}
	
}
