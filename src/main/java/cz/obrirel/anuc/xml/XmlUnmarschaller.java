/*
 * Parses XML HTTP response bodies into a DOM document wrapped in XmlResponseData. On the request
 * side it asks for text/xml through the Accept header, and on the response side it accepts either
 * XML media type. Bodies are parsed with external entity resolution switched off where the parser
 * allows it.
 */
package cz.obrirel.anuc.xml;

import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlUnmarschaller extends AbstractDataUnmarschaller {

	/**
	 * known accepted content type
	 */
	public static final String CONTENT_TYPE = "text/xml";
	
	/**
	 * known accepted content type #2
	 */
	public static final String CONTENT_TYPE2 = "application/xml";
	
	@Override
	public void fillRequestHeaders(Map<String, String> requestHeaders,
			Map<String, String> requestCookies) {
		requestHeaders.put("Accept", CONTENT_TYPE);
	}

	@Override
	public boolean checkContentType(String contentType) {
		// The match is by substring, so a header such as "application/xml; charset=UTF-8" is
		// accepted, and a missing header is rejected.
		return contentType == null ? false : (contentType.contains(CONTENT_TYPE) || contentType.contains(CONTENT_TYPE2));
	}

	/**
	 * try to parse xml stream
	 */
	@Override
	public ResponseData unmarschallData(InputStream in, String contentEncoding)
			throws AnucDataException, IOException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of parsed documents
		try {
			// If the parser rejects either feature, the exception is swallowed and parsing
			// continues with the factory defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db;
		Document doc;
		
		// Any failure while building the parser or reading the stream, including malformed XML, is
		// rethrown as AnucDataException with the cause attached.
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(in);
		} catch (Exception e) {
			throw new AnucDataException("Error unmarshalling xml data", e);
		}
		
		return new XmlResponseData(doc);
	}

}
