/*
 * Wraps XML content for JDBC SQLXML. The content comes either from the driver through setContent
 * (String, Clob, Blob or InputStream) or from one application set method, which stores a sink the
 * caller then fills (byte or char stream, StreamResult, DOMResult, SAXResult or StAXResult).
 * contentType records which form content holds, and every read path (openInputStream, openReader,
 * readString, getSource) switches on it to convert the content into the form asked for. The public
 * getters first pass checkReadable, which accepts only unread content from setContent, while the
 * package-level open and read methods skip that check and so also reach content written through
 * the set methods. DOM and StAX content share one ResettableBuffer that is reset before reuse, and
 * the XML factories are built lazily with secure processing on and external entities or DTDs
 * disabled.
 */
package macromedia.jdbc.oracle.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import macromedia.jdbc.oracle.util.BufferException;
import macromedia.jdbc.oracle.util.InputStreamDecoder;
import macromedia.jdbc.oracle.util.ReaderAdapter;
import macromedia.jdbc.oracle.util.ResettableBuffer;
import macromedia.jdbc.oracle.util.TextConverter;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Internal implementation of SQLXML interface.
 * Wrapper around either a: Clob, Blob, String, InputStream, or one of the
 * streams and results handed out by the set methods.
 */
public class OracleSqlXml implements SQLXML {
	static final String footprint = "$Revision$";

	Object content = null;	// Can be Clob, Blob, String, InputStream, or a stream/result from a set method
	/**
	 * Selects the cast that every switch applies to content; it holds TYPE_NONE until a set, and
	 * free puts it back to TYPE_NONE.
	 */
	int contentType = TYPE_NONE;
	BaseExceptions exceptions;
	/**
	 * Created on the first DOM conversion or StAX result and reused after that; free resets it
	 * rather than dropping it.
	 */
	ResettableBuffer buffer = null;

	/**
	 * Chunk size, in chars, for each readAll call on the reader.
	 */
	static final int BUFFER_SIZE = 65536;

	boolean readable;	// This is turned off as soon as stream returned
	boolean writable;	// This is turned off as soon as setXXX is called
	/**
	 * True only after setContent, when the driver supplied the content; checkReadable and
	 * checkWritable branch on it.
	 */
	boolean contentSet;

	/**
	 * Set by free; openInputStream and openReader then throw, and a repeated free returns at once.
	 */
	boolean freed;

	/**
	 * Starts empty with both flags on, so checkWritable lets exactly one set method through and
	 * content stays null until then.
	 */
	protected OracleSqlXml(BaseExceptions exceptions) {
	    this.content = null;
		contentType = TYPE_NONE;
		this.exceptions = exceptions;
		readable = true;
		writable = true;
		freed = false;
		contentSet = false;
	}

	/**
	 * Values for contentType: 1 to 4 come from setContent, 5 to 10 from the set methods, and 0
	 * means nothing has been set yet.
	 */
	static final int TYPE_NONE = 0;
	static final int TYPE_CLOB = 1;
	static final int TYPE_BLOB = 2;
	static final int TYPE_INPUT_STREAM = 3;
	static final int TYPE_STRING = 4;
	static final int TYPE_OUTPUT_STREAM = 5;
	static final int TYPE_CHAR_WRITER = 6;
	static final int TYPE_STREAM_RESULT = 7;
	static final int TYPE_DOM_RESULT = 8;
	static final int TYPE_SAX_RESULT = 9;
	static final int TYPE_STAX_RESULT = 10;

	/**
	 * Records driver-supplied content; any other type is rejected before a field changes, so a
	 * failed call leaves the object as it was. Setting contentSet and clearing writable stops
	 * later set methods.
	 */
	protected void setContent(Object content) throws SQLException {
		if (content instanceof String) {
			contentType = TYPE_STRING;
		} else if (content instanceof Clob) {
			contentType = TYPE_CLOB;
		} else if (content instanceof Blob) {
			contentType = TYPE_BLOB;
		} else if (content instanceof InputStream) {
			contentType = TYPE_INPUT_STREAM;
		} else {
			throw exceptions.createException(6008);
		}
		this.content = content;
		contentSet = true;
		writable = false;
	}

	/**
	 * For example, after setContent with a String, readable is true and the first getString
	 * passes; that read clears readable, so a second call throws. After setString, contentSet
	 * stays false and writable is false, so this check throws.
	 */
	private void checkReadable() throws SQLException {
		/* Get Value without having called a Set method */
		if (contentType == TYPE_NONE) {
			throw exceptions.createException(6147);
		}
		/* Already been freed */
		if (freed) {
			throw exceptions.createException(6149);
		}
		/* Content has been set */
		if (contentSet) {
			if (!readable) {
				throw exceptions.createException(6148);
			}
		} else {
			if (!(readable && writable)) {
				throw exceptions.createException(6148);
			}
		}
	}

	/**
	 * Allows a set only on a fresh object: not filled by setContent, with no earlier set or read,
	 * and not freed.
	 */
	private void checkWritable() throws SQLException {
		/* Cannot set value after already set */
		if (contentSet) {
			throw exceptions.createException(6148);
		}
		if (!(readable && writable)) {
			throw exceptions.createException(6148);
		}
		/* Already been freed */
		if (freed) {
			throw exceptions.createException(6149);
		}
	}

	/**
	 * Releases whatever the content type holds, then clears content and marks the object freed;
	 * exceptions from closing are swallowed, and if a close throws, the clearing steps after it
	 * are not reached.
	 */
	@Override
	public void free() throws SQLException {
		if (freed) {
			return;
		}
		try {
			switch (contentType) {
			case TYPE_CLOB:
				((Clob) content).free();
				break;
			case TYPE_BLOB:
				((Blob) content).free();
				break;
			case TYPE_INPUT_STREAM:
				((InputStream) content).close();
				break;
			case TYPE_OUTPUT_STREAM:
				((OutputStream) content).close();
				break;
			case TYPE_CHAR_WRITER:
				((Writer) content).close();
				break;
			case TYPE_STREAM_RESULT:
				((StreamResult) content).getOutputStream().close();
				break;
			case TYPE_DOM_RESULT:
				// Buffer object is reset below
				break;
			case TYPE_SAX_RESULT:
				// Nothing to close
				break;
			case TYPE_STAX_RESULT:
				// Buffer object is reset below
				break;
			}
			content = null;
			contentType = TYPE_NONE;
			freed = true;
			if (null != buffer) {
				// A BufferException from reset is swallowed by the catch below, like close errors.
				buffer.reset();
			}
		} catch (Exception e) {
			// Ignore the exception thrown by free
		}
	}

	/**
	 * Turns the current content into bytes without checkReadable; getBinaryStream adds that check.
	 * TYPE_NONE breaks out and returns null, and readable is cleared only when no exception was
	 * thrown.
	 */
	InputStream openInputStream() throws SQLException {
		if (freed) {
			throw exceptions.createException(6149);
		}
		InputStream s = null;
		switch (contentType) {
		case TYPE_NONE:
			break;
		// The whole Clob is read through its character stream and encoded by TextConverter into
		// memory, so the returned stream holds a full copy and no longer reads from the Clob.
		case TYPE_CLOB:
			try {
				TextConverter tc = new TextConverter();
				Reader r = ((Clob) content).getCharacterStream();
				long len = ((Clob) content).length();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				tc.writeBytes(r, len, bos);
				s = new ByteArrayInputStream(bos.toByteArray());
			} catch (BufferException be) {
				throw exceptions.wrapException(be);
			}
			break;
		case TYPE_BLOB:
			// Streams straight from the Blob with no copy.
			s = ((Blob) content).getBinaryStream();
			break;
		case TYPE_INPUT_STREAM:
			// Returns the held stream itself, so whatever the caller reads is consumed from the
			// content.
			s = ((InputStream) content);
			break;
		case TYPE_STRING:
			// Convert to the defined Java encoding
			try {
				TextConverter tc = new TextConverter();
				byte[] data = tc.toBytes((String) content);
				s = new ByteArrayInputStream(data);
			} catch (BufferException be) {
				throw exceptions.wrapException(be);
			}
			break;
		case TYPE_OUTPUT_STREAM:
			// Create byte arrays from the outputstream and return
			byte[] data = ((OutputStream) content).toString().getBytes();
			s = new ByteArrayInputStream(data);
			break;
		case TYPE_CHAR_WRITER:
			data = ((CharArrayWriter) content).toString().getBytes();
			s = new ByteArrayInputStream(data);
			break;
		case TYPE_STREAM_RESULT:
			data = ((StreamResult) content).getOutputStream().toString().getBytes();
			s = new ByteArrayInputStream(data);
			break;
		case TYPE_DOM_RESULT:
			try {
				// The transform writes into the shared buffer, so the buffer is created on first
				// use and reset otherwise; a failed reset is ignored.
				if (null == buffer) {
					buffer = new ResettableBuffer();
				} else 
					try {
						buffer.reset();
					} catch (BufferException be2) {
					}
				s = domToInputStream((DOMResult) content);
			} catch (Exception e) {
				// Any failure, including a TransformerException, becomes a SQLException that keeps
				// only the message text.
				throw new SQLException("DOM Transformation error: " + e.getMessage());
			}
			break;
		case TYPE_SAX_RESULT:
			// The stream comes from the same BufferedSAXResult that createSaxResult handed to the
			// caller.
			s = ((BufferedSAXResult) content).getInputStream();
			break;
		case TYPE_STAX_RESULT:
			// Reads back the bytes that the StAX writer from createStaxResult put into buffer.
			s = buffer.getInputStream();
			break;
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
		}
		// Reached only without an exception; after this the public getters refuse another read.
		readable = false;
		return s;
	}

	/**
	 * Return this XML data as a binary stream.
	 * 
	 * @return this XML data as a binary stream.
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {
		checkReadable();
		return openInputStream();
	}

	/**
	 * Character counterpart of openInputStream, with the same freed check, type switch and
	 * clearing of readable; Blob, DOM, SAX and StAX bytes are wrapped in ReaderAdapter.
	 */
	Reader openReader() throws SQLException {
		if (freed)
			throw exceptions.createException(6149);
		Reader r = null;
		switch (contentType) {
		case TYPE_NONE:
			break;
		case TYPE_CLOB:
			r = ((Clob) content).getCharacterStream();
			break;
		case TYPE_BLOB:
			r = new ReaderAdapter(((Blob) content).getBinaryStream());
			break;
		case TYPE_INPUT_STREAM:
			try {
				InputStreamDecoder decoder = new InputStreamDecoder();
				// The held stream is decoded with the encoding that useDefaultEncoding selects on
				// the decoder.
				decoder.useDefaultEncoding();
				r = decoder.createReader((InputStream) content);
			} catch (BufferException be) {
				throw exceptions.wrapException(be);
			}
			break;
		case TYPE_STRING:
			r = new StringReader((String) content);
			break;
		case TYPE_OUTPUT_STREAM:
			r = new StringReader(((OutputStream) content).toString());
			break;
		case TYPE_CHAR_WRITER:
			char[] carr = ((CharArrayWriter) content).toCharArray();
			r = new CharArrayReader(carr);
			break;
		case TYPE_STREAM_RESULT:
			// createStreamResult wraps a ByteArrayOutputStream, and this cast depends on that.
			ByteArrayOutputStream baos = (ByteArrayOutputStream) ((StreamResult) content).getOutputStream();
			r = new StringReader(baos.toString());
			break;
		case TYPE_DOM_RESULT:
			try {
				if (null == buffer) {
					buffer = new ResettableBuffer();
				} else 
					try {
						buffer.reset();
					} catch (BufferException be2) {
					}
				r = new ReaderAdapter(domToInputStream((DOMResult) content));
			} catch (Exception e) {
				throw new SQLException("DOM Transformation error: " + e.getMessage());
			}
			break;
		case TYPE_SAX_RESULT:
			r = new ReaderAdapter(((BufferedSAXResult) content).getInputStream());			
			break;
		case TYPE_STAX_RESULT:
			r = new ReaderAdapter(buffer.getInputStream());
			break;
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
		}
		readable = false;
		return r;
	}

	/**
	 * Return this XML data as a character stream.
	 * 
	 * @return this XML data as a character stream.
	 */
	@Override
	public Reader getCharacterStream() throws SQLException {
		checkReadable();
		return openReader();
	}

	/**
	 * Builds the whole content as one String and does not check freed; Clob, Blob, stream, SAX and
	 * StAX content is drained through readAll. TYPE_NONE matches no case, so the default branch
	 * throws.
	 */
	String readString() throws SQLException {
		String s = null;
		switch (this.contentType) {
		case TYPE_CLOB:
			s = readAll(((Clob) content).getCharacterStream());	// Get chars from CLOB
			break;
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			s = readAll(openReader());
			break;
		case TYPE_STRING:
			s = (String) this.content;
			break;
		case TYPE_OUTPUT_STREAM:
			s = ((OutputStream) content).toString();
			break;
		case TYPE_CHAR_WRITER:
			s = ((CharArrayWriter) content).toString();
			break;
		case TYPE_STREAM_RESULT:
			StreamResult sr = (StreamResult) content; 
			s = sr.getOutputStream().toString();
			break;
		case TYPE_DOM_RESULT:
			// Serializes only when the DOMResult holds a Document whose implementation supports
			// DOM Load and Save; in any other case s stays null and null is returned.
			Node node = ((DOMResult) content).getNode();
			if (node instanceof Document) {
				DOMImplementation domImp = ((Document) node).getImplementation();
				if (domImp instanceof DOMImplementationLS) {
					DOMImplementationLS impLS = (DOMImplementationLS) domImp;
					LSSerializer serializer = impLS.createLSSerializer();
					s = serializer.writeToString(node);
				}
			}
			break;
		case TYPE_SAX_RESULT:
			s = readAll(new ReaderAdapter(((BufferedSAXResult) content).getInputStream()));
			break;
		case TYPE_STAX_RESULT:
			s = readAll(new ReaderAdapter(buffer.getInputStream()));			
			break;
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
		}
		readable = false;
		return s;
	}

	/**
	 * Return the data xml data as a String
	 * 
	 * @return this XML data as a String
	 */
	@Override
	public String getString() throws SQLException {
		checkReadable();
		return readString();
	}

	/**
	 * Reads in BUFFER_SIZE chunks until read returns -1; for example, 150000 chars arrive as
	 * 65536, 65536 and then 18864. The reader is left open.
	 */
	private String readAll(Reader reader) throws SQLException {
		char cbuf[] = new char[BUFFER_SIZE];
	    StringBuilder stringbuf = new StringBuilder();
	    int charsRead = 0;
		try {
			while ((charsRead = reader.read(cbuf)) >= 0) {
				stringbuf.append(cbuf, 0, charsRead);
			}
		} catch (IOException ioe) {
			throw new SQLException("Error getting string value: " + ioe);
		}

		return stringbuf.toString();
	}

	/**
	 * Return this XML data as a JDBC 4.0 data source.
	 * 
	 * @return this XML data as a JDBC 4.0 source.
	 * 
	 * The type parameter defines what JAXP source type to return (StreamSource,
	 * DOMSource, SAXSource, StAXSource). Any other type is rejected.
	 */
	@Override
	public <T extends Source> T getSource(Class<T> type) throws SQLException {
		// The type must equal one of the four classes exactly, so a subclass of them is rejected.
		checkReadable();
		Source source = null;
		if (type == StreamSource.class) {
			source = createStreamSource();
		} else if (type == DOMSource.class) {
			source = createDomSource();
		} else if (type == SAXSource.class) {
			source = createSaxSource();
		} else if (type == StAXSource.class){
			source = createStaxSource();
		} else {
			throw new SQLException("Specified source (" + type + ") is not supported");
		}
		readable = false;
		return (T) source;
	}

	/**
	 * StreamSource can handle Blob, Clob, String, InputStream,
	 * OutputStream and character writer content.
	 */
	private StreamSource createStreamSource() throws SQLException {
		// Result-based content types match no case and throw from the default branch.
		switch (this.contentType) {
		case TYPE_CLOB:
			return new StreamSource(((Clob) content).getCharacterStream());
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			return new StreamSource(openReader());
		case TYPE_STRING:
			StringReader sr = new StringReader((String) content);
			return new StreamSource(sr);
		case TYPE_OUTPUT_STREAM:
			return new StreamSource(openReader());
		case TYPE_CHAR_WRITER:
			return new StreamSource(openReader());
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
		}
	}

	/**
	 * Cached for each object; domToInputStream creates it, or resets it when it already exists.
	 */
	private Transformer transformer = null;

	/**
	 * Passing null makes domToInputStream create or reset the transformer and return before it
	 * touches any DOM or buffer.
	 */
	Transformer getTransformer() throws SQLException, TransformerException {
		if (transformer == null) {
			domToInputStream(null);
		} return transformer;
	}

	/**
	 * Converts the contents of a DOMResult into an input stream.
	 * Only creates or resets the transformer when the DOMResult is null.
	 * WARNING: Buffer is reused in this call.
	 */
	synchronized InputStream domToInputStream(DOMResult dom) throws SQLException, TransformerException {
		// Attempt to create a Transformer.
		if (transformer == null) {
			// The factory gets secure processing and the external DTD and stylesheet access
			// attributes before any transformer is built from it; a factory that rejects them
			// becomes a SQLException.
			TransformerFactory tf = null;
			try {
				tf = TransformerFactory.newInstance();
				tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (TransformerConfigurationException tce) {
				throw new SQLException("Unable to create secure Transformer Factory", tce);
			}
			try {
				transformer = tf.newTransformer();
				}  catch (TransformerConfigurationException tce) {
				throw new SQLException("Unable to create secure Transformer", tce);
			}
		} else
			transformer.reset();

		// If all that is needed is the transformer, return.
		if (null == dom)
			return null;

		// Transform the DOM content into an output stream
		DOMSource source = new DOMSource(dom.getNode());

		// The transform goes through a platform-charset OutputStreamWriter into buffer, and the
		// returned stream reads that buffer back, so buffer must already exist and be reset, as
		// openInputStream and openReader ensure.
		transformer.transform(source, new StreamResult(new OutputStreamWriter(buffer.getOutputStream())));
		return buffer.getInputStream();
	}

	private DocumentBuilderFactory documentBuilderFactory = null;

	/**
	 * Built once for each object under synchronization and then reused; doctype declarations are
	 * refused, external entities are turned off and entity references are not expanded.
	 */
	private synchronized DocumentBuilderFactory getDocumentBuilderFactory()
			throws SQLException {
		if (documentBuilderFactory == null) {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				documentBuilderFactory.setExpandEntityReferences(false);
			}  catch (ParserConfigurationException pce) {
				throw new SQLException("Unable to create secure Document Builder Factory", pce);
			}
		} return documentBuilderFactory;
	}

	/**
	 * createDomSource requires parsing the existing data using SAX.
	 */
	DOMSource createDomSource() throws SQLException {
		// Only the InputSource is taken from createSaxSource, so the accepted content types match
		// that method; the parse itself is done by the DocumentBuilder from the restricted
		// factory.
		Document doc = null;
		DocumentBuilder db;
		try {
			db = getDocumentBuilderFactory().newDocumentBuilder();
			doc = db.parse(createSaxSource().getInputSource());
			return new DOMSource(doc);
		}  catch (ParserConfigurationException e) {
			throw new SQLException("Unable to create secure Document Builder", e);
		} catch (SAXException e) {
			throw new SQLException("Unable to parse XML using SAX", e);
		} catch (IOException e) {
			throw new SQLException("Error from SAX parser reading XML", e);
		}
	}

	private SAXParserFactory saxParserFactory = null;
	
	/**
	 * Built once for each object under synchronization; doctype declarations are refused and
	 * external general and parameter entities are off, and each rejected feature becomes a
	 * SQLException with its own message.
	 */
	private synchronized SAXParserFactory getSaxParserFactory() throws SQLException {
		if (saxParserFactory == null) {
			saxParserFactory = SAXParserFactory.newInstance();
			try {
				saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXNotRecognizedException e) {
				throw new SQLException("SAX Parser does not recognize required security feature when creating SAX Factory", e);
			} catch (SAXNotSupportedException e) {
				throw new SQLException("SAX Parser does not implement required security feature when creating SAX Factory", e);
			} catch (ParserConfigurationException e) {
				throw new SQLException("Unable to create secure SAX Factory", e);
			}
		} return saxParserFactory;
	}
	
	/**
	 * Each call builds a new SAXParser from the shared factory, sets its external DTD and schema
	 * access properties, and picks a character source by content type; result-based types throw.
	 */
	SAXSource createSaxSource() throws SQLException {
		SAXParser saxParser = null;
		try {
			saxParser = getSaxParserFactory().newSAXParser();
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		} catch (ParserConfigurationException e) {
			throw new SQLException("Unable to create secure SAX Parser", e);
		} catch (SAXException e) {
			throw new SQLException("Unable to instantiate secure SAX Parser", e);
		}
		
		Reader r;
		InputSource source;
		switch (this.contentType) {
		case TYPE_CLOB:
			source = new InputSource(((Clob) content).getCharacterStream());
			break;
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			source = new InputSource(openReader());
			break;
		case TYPE_STRING:
			r = new StringReader((String) content);
			source = new InputSource(r);
			break;
		case TYPE_OUTPUT_STREAM:
			source = new InputSource(openReader());
			break;
		case TYPE_CHAR_WRITER:
			source = new InputSource(openReader());
			break;
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
		}
		
		try {
			// Pairs the configured parser's XMLReader with the input so that whoever consumes the
			// source parses with those settings.
			return new SAXSource(saxParser.getXMLReader(), source);
		} catch (SAXException e) {
			throw new SQLException("Unable to instantiate secure SAX Reader", e);
		}
	}

	private XMLInputFactory xmlInputFactory = null;
	
	/**
	 * External entity support and DTD support are switched off; a factory that rejects either
	 * property throws IllegalArgumentException, which becomes a SQLException.
	 */
	private synchronized XMLInputFactory getXmlInputFactory() throws SQLException {
		if (this.xmlInputFactory == null) {
			try {
				xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			} catch (FactoryConfigurationError e) {
				throw new SQLException("Unable to create secure StAX Factory", e);
			} catch (IllegalArgumentException e) {
				throw new SQLException("StAX Factory does not implement required security feature", e);
			}
		} return xmlInputFactory;
	}
	
	// Result-based content yields a StAXSource without a reader.
	StAXSource createStaxSource() throws SQLException {
		// Each branch wraps a character source in an XMLStreamReader from the restricted input
		// factory, and a failure to create it becomes a SQLException.
		XMLStreamReader reader;
		try {
			switch (this.contentType) {
			case TYPE_CLOB:
				reader = getXmlInputFactory().createXMLStreamReader(((Clob) content).getCharacterStream());
				break;
			case TYPE_BLOB:
			case TYPE_INPUT_STREAM:
				reader = getXmlInputFactory().createXMLStreamReader(openReader());
				break;
			case TYPE_STRING:
				reader = getXmlInputFactory().createXMLStreamReader(new StringReader((String) content));
				break;
			case TYPE_OUTPUT_STREAM:
				reader = getXmlInputFactory().createXMLStreamReader(openReader());
				break;
			case TYPE_CHAR_WRITER:
				reader = getXmlInputFactory().createXMLStreamReader(openReader());
				break;
			case TYPE_STREAM_RESULT:
			case TYPE_DOM_RESULT:
			case TYPE_SAX_RESULT:
			case TYPE_STAX_RESULT:
				reader = null;			
				break;
			default:
				throw new SQLException("Invalid SQLXML object.  Data type is " + contentType);
			}
		} catch (XMLStreamException e) {
			throw new SQLException("Unable to create secure XML Stream Reader", e);
		}
		return new StAXSource(reader);
	}

	/**
	 * Set the data xml data with the returned stream.
	 * 
	 * Calling any of the setXXX methods turns off writable, preventing
	 * multiple sets.
	 * 
	 * @return a stream to which xml data can be written.
	 */
	@Override
	public OutputStream setBinaryStream() throws SQLException {
		// Content becomes an empty in-memory byte stream that the caller fills; openInputStream,
		// openReader and readString read it back later.
		checkWritable();
		content = new ByteArrayOutputStream();
		contentType = TYPE_OUTPUT_STREAM;
		writable = false;
		return (OutputStream) content;
	}

	/**
	 * Set the data xml data with the returned writer.
	 * 
	 * Calling any of the setXXX methods turns off writable, preventing
	 * multiple sets.
	 * 
	 * @return a writer to which xml data can be written.
	 */
	@Override
	public Writer setCharacterStream() throws SQLException {
		checkWritable();
		// Content becomes an in-memory CharArrayWriter; openReader copies its chars and readString
		// takes its toString.
		content = new CharArrayWriter();
		contentType = TYPE_CHAR_WRITER;
		writable = false;
		return (Writer) content;
	}

	@Override
	public void setString(String value) throws SQLException {
		// A null value is stored as it is, and readString then returns null.
		checkWritable();
		content = value;
		contentType = TYPE_STRING;
		writable = false;
	}

	@Override
	public <T extends Result> T setResult(Class<T> type) throws SQLException {
		// Matching uses exact classes, as in getSource; each create method replaces content and
		// contentType before writable is cleared.
		checkWritable();
		Result result = null;
		if (type == StreamResult.class) {
			result = createStreamResult();
		} else if (type == DOMResult.class) {
			result = createDomResult();
		} else if (type == SAXResult.class) {
			result = createSaxResult();
		} else if (type == StAXResult.class){
			result = createStaxResult();
		} else {
			throw new SQLException("Specified result (" + type + ") is not supported");
		}
		writable = false;
		return (T) result;
	}

	private StreamResult createStreamResult(){
		// openReader and readString later read this ByteArrayOutputStream back through the result.
		content = new StreamResult(new ByteArrayOutputStream());
		contentType = TYPE_STREAM_RESULT;
		return (StreamResult) content;
	}

	private DOMResult createDomResult() {
		content = new DOMResult();
		contentType = TYPE_DOM_RESULT;
		return (DOMResult) content;
	}

	private SAXResult createSaxResult() {
		// openInputStream, openReader and readString later take an input stream from this same
		// object.
		content = new BufferedSAXResult();
		contentType = TYPE_SAX_RESULT;
		return (SAXResult) content;
	}

	private StAXResult createStaxResult() throws SQLException {
		// Shares buffer with DOM conversion, so a reset drops the bytes from any earlier use; a
		// failed reset is ignored.
		if (null == buffer) {
			buffer = new ResettableBuffer();
		} else
			// Clear contents of the buffer
			try {
				buffer.reset();
			} catch (BufferException be) {
			}
		OutputStream os = buffer.getOutputStream();
		// The writer encodes with the platform default charset.
		OutputStreamWriter osw = new OutputStreamWriter(os);
		try {
			// content changes only when the writer is created; any factory or writer failure
			// becomes a SQLException that keeps only the message, and contentType is left
			// unchanged.
			content = new StAXResult(XMLOutputFactory.newInstance().createXMLStreamWriter(osw));
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		contentType = TYPE_STAX_RESULT;
		return (StAXResult) content;
	}

}
