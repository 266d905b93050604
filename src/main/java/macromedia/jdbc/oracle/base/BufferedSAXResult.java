/*
 * Collects SAX events into an in-memory byte buffer by sending both content and lexical events to
 * an identity TransformerHandler whose output is that buffer. getInputStream returns a snapshot of
 * the bytes written so far.
 */
package macromedia.jdbc.oracle.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

/**
 * A SAXResult whose events are written as XML bytes in the default encoding.
 */
public class BufferedSAXResult extends SAXResult
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public BufferedSAXResult()
	{
		try
		{
			TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
			// Wrapping the buffer in a writer makes the bytes use the platform default charset.
			handler.setResult(new StreamResult(new OutputStreamWriter(bytes)));
			setHandler(handler);
			setLexicalHandler(handler);
		}
		catch (TransformerConfigurationException e)
		{
			// A failure to build the handler becomes an unchecked exception, because the
			// constructor declares none.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a stream over the XML written so far.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
