/*
 * Reads a record form's XML layout and converts its width and height into pixel sizes for a
 * creation dialog. getDimensions parses the form data and takes the first form element in the form
 * namespace. It scales each dimension attribute it finds through toScaledInteger, and adds top and
 * bottom padding to the height.
 */
package com.ibm.rational.cm.rest.utils;

import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.xml.FormXmlConstants;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;

import java.io.IOException;
import java.io.StringReader;

import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RecordFormUtils {
	
	/**
	 * Parses a decimal string, multiplies it, then truncates toward zero: "100" with 1.9 gives
	 * 190, and "10.5" with 1.7 gives 17. Non-numeric text throws NumberFormatException.
	 */
	private static int toScaledInteger(String dimension, double scaleFactor)
	{
		return (int) (Double.parseDouble(dimension)*scaleFactor);
	}
	
	// Scale factors and padding used to convert the height and width of the form to pixels.
	private static final double X_SCALE_FACTOR = 1.9;
	private static final double Y_SCALE_FACTOR = 1.7;
	private static final int CREATION_DIALOG_PADDING_TOP = 25;
	private static final int CREATION_DIALOG_PADDING_BOTTOM = 35;
	
	public static Dimensions getDimensions(CqExForm form)
		throws ParserConfigurationException, SAXException, IOException, WvcmException
	{
		Dimensions dimensions = new Dimensions();
		
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setValidating(false);
		// Do not resolve external entities in the form XML
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		Document d = f.newDocumentBuilder().parse(
				new InputSource(new StringReader(form.getFormDataAsXml())));
		NodeList formNodes = d.getElementsByTagNameNS(FormXmlConstants.NAMESPACE,
				FormXmlConstants.FORM_ELEMENT);
		
		// Returns null instead of an empty Dimensions, so callers must check the result for null.
		if (formNodes == null || formNodes.getLength() == 0)
			return null;
		
		// Any later matching elements are ignored.
		Node firstChild = formNodes.item(0);
		NamedNodeMap attributes = firstChild.getAttributes();
		Node width = attributes.getNamedItemNS(FormXmlConstants.NAMESPACE,
				FormXmlConstants.FORM_WIDTH_ATTRIBUTE);
		
		// A missing attribute leaves that dimension unset, with no error.
		if (width != null)
		{
			dimensions.setWidth(toScaledInteger(width.getNodeValue(), X_SCALE_FACTOR));
		}
		
		Node height = attributes.getNamedItemNS(FormXmlConstants.NAMESPACE,
				FormXmlConstants.FORM_HEIGHT_ATTRIBUTE);

		if (height != null)
		{
			int h = toScaledInteger(height.getNodeValue(), Y_SCALE_FACTOR);
			// The padding adds 60 in all, so a height of 200 scales to 340 and becomes 400.
			dimensions.setHeight(h + CREATION_DIALOG_PADDING_TOP + CREATION_DIALOG_PADDING_BOTTOM);
		}
		
		return dimensions;
	}
	
}
