/*
 * Holds the parsed DOM document that results from unmarshalling an XML response.
 */
package cz.obrirel.anuc.xml;

import cz.obrirel.anuc.ResponseData;

import org.w3c.dom.Document;

public class XmlResponseData extends ResponseData {

	/**
	 * parsed data
	 */
	public final Document document;
	
	public XmlResponseData(Document data) {
		this.document = data;
	}

}
