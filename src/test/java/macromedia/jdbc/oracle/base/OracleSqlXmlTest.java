/*
 * Checks OracleSqlXml, the SQLXML object from BaseConnection.createSQLXML, in both directions.
 * Content written by the application through each setter or Result kind must read back through the
 * driver's readString, openReader and openInputStream. Content the driver sets from a String,
 * Clob, Blob or byte stream must read back through each standard getter or Source kind. text turns
 * every form into a string without an XML declaration, so all of them compare against XML.
 * stateErrors checks the error codes for wrong orders of calls and for unusable content.
 */
package macromedia.jdbc.oracle.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Scanner;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class OracleSqlXmlTest
{
	/**
	 * Has no declaration, so once text strips any declaration a round trip must match it exactly.
	 */
	static final String XML = "<a b=\"1\">x<c>y</c></a>";

	interface Step
	{
		Object run(OracleSqlXml x) throws Exception;
	}

	static OracleSqlXml empty()
	{
		return (OracleSqlXml) new BaseConnection().createSQLXML();
	}

	static String text(Object o) throws Exception
	{
		// Sources go through an identity transformer, and readers and streams are read whole with
		// the \A delimiter. A leading declaration is then removed, so a path that adds one still
		// compares equal.
		if (o instanceof Source)
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform((Source) o, new StreamResult(w));
			o = w.toString();
		}
		else if (!(o instanceof String))
		{
			// With no charset given, InputStreamReader uses the platform default, the same one
			// XML.getBytes() uses in the setters.
			Reader r = o instanceof Reader ? (Reader) o : new InputStreamReader((java.io.InputStream) o);
			o = new Scanner(r).useDelimiter("\\A").next();
		}
		return ((String) o).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "");
	}

	static void transform(Result r) throws Exception
	{
		// Copies XML into the Result with an identity transform, as an application writing through
		// it would.
		TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(XML)), r);
	}

	@Test
	public void setByApplicationReadByDriver() throws Exception
	{
		Step[] sets = {
			x -> { x.setString(XML); return x; },
			x -> { x.setBinaryStream().write(XML.getBytes()); return x; },
			x -> { x.setCharacterStream().write(XML); return x; },
			x -> { transform(x.setResult(StreamResult.class)); return x; },
			x -> { transform(x.setResult(DOMResult.class)); return x; },
			x -> { transform(x.setResult(SAXResult.class)); return x; },
			x -> { StAXResult r = x.setResult(StAXResult.class); transform(r); r.getXMLStreamWriter().flush(); return x; },
		};
		// Each setter runs on a fresh object, and all three driver read forms must give XML back.
		// The StAX case flushes its writer first so buffered output reaches the object.
		for (Step set : sets)
		{
			OracleSqlXml x = empty();
			set.run(x);
			assertEquals(XML, text(x.readString()));
			assertEquals(XML, text(x.openReader()));
			assertEquals(XML, text(x.openInputStream()));
		}
	}

	@Test
	public void setByDriverReadByApplication() throws Exception
	{
		// null stands for content given as a byte stream. It is built fresh for each getter, since
		// a stream can be read only once.
		Object[] contents = { XML, new SerialClob(XML.toCharArray()), new SerialBlob(XML.getBytes()), null };
		Step[] gets = {
			SQLXML::getString, SQLXML::getCharacterStream, SQLXML::getBinaryStream,
			x -> x.getSource(StreamSource.class), x -> x.getSource(DOMSource.class),
			x -> x.getSource(SAXSource.class), x -> x.getSource(StAXSource.class),
		};
		for (Object content : contents)
			for (Step get : gets)
			{
				OracleSqlXml x = empty();
				x.setContent(content == null ? new ByteArrayInputStream(XML.getBytes()) : content);
				assertEquals(XML, text(get.run(x)));
			}
	}

	static void refused(int code, Step step)
	{
		// fail throws an AssertionError, which is not an Exception and so is not caught here. Any
		// exception other than SQLException fails on the cast.
		try
		{
			step.run(empty());
			fail("no error " + code);
		}
		catch (Exception e)
		{
			assertEquals(code, ((SQLException) e).getErrorCode());
		}
	}

	@Test
	public void stateErrors() throws Exception
	{
		refused(6147, x -> x.getString());
		refused(6148, x -> { x.setContent(XML); x.getString(); return x.getString(); });
		refused(6148, x -> { x.setString(XML); return x.setCharacterStream(); });
		refused(6149, x -> { x.setString(XML); x.free(); return x.openReader(); });
		refused(6149, x -> { x.free(); return x.setBinaryStream(); });
		// Content of an unsupported class, here an Integer, is refused with 6008.
		refused(6008, x -> { x.setContent(1); return x; });
		// Content with a DOCTYPE must make getSource(DOMSource) fail, with the parser's
		// SAXParseException as the cause.
		try
		{
			OracleSqlXml x = empty();
			x.setContent("<!DOCTYPE a><a/>");
			x.getSource(DOMSource.class);
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(org.xml.sax.SAXParseException.class, e.getCause().getClass());
		}
	}
}
