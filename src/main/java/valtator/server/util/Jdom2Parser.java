/*
 * Builds a JDOM2 document from a reader or a byte stream, using a new SAXBuilder at each call, so
 * no parser state is shared between calls.
 */
package valtator.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public final class Jdom2Parser {

	private Jdom2Parser() {
	}

	public static Document parse(Reader reader) throws JDOMException, IOException {
		return new SAXBuilder().build(reader);
	}

	public static Document parse(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}
}
