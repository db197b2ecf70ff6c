/*
 * Reads a form's XML layout into values the presentation layer uses: the creation-dialog size and,
 * for each tab, the tab name and the labelled fields on it. Each public call parses the XML again
 * through parseForm, so getDimensions and getTabData share no state and can be called in any
 * order. getTabData picks one mFormPage by index and passes each mFormItem under it to
 * getFormField. That method skips non-field item types and resolves the item's definition texts
 * into CqFieldDefinitions through the form's provider.
 */
package com.ibm.rational.cm.rest.presentation;

import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FormXmlParser {
	
	/**
	 * Sizes in the form XML are multiplied by these factors: X applies to width and Y to height.
	 */
	private static final double X_SCALE_FACTOR = 1.90;
	private static final double Y_SCALE_FACTOR = 1.70;
	/**
	 * Both paddings are added to the scaled height only; width gets no padding.
	 */
	private static final int CREATION_DIALOG_PADDING_TOP = 25;
	private static final int CREATION_DIALOG_PADDING_BOTTOM = 35;
	
	
	/**
	 * The cast truncates toward zero, so "101" with factor 1.90 gives 191.89... and then 191. A
	 * non-numeric value throws NumberFormatException.
	 */
	private static int toScaledInteger(String val, double factor) {
		return (int)(Double.parseDouble(val) * factor);
	}
	/**
	 * Read the form's width and height, scaled and padded for the creation dialog
	 */ 
	public static Dimensions getDimensions(CqExForm form) throws ParserConfigurationException, SAXException, IOException, WvcmException {		
		Dimensions dimensions = new Dimensions();
		Document doc = parseForm(form);		
		NodeList formNodes = doc.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_ELEMENT);
		if (formNodes == null || formNodes.getLength() == 0) {
			// With no mForm element no size can be given, so callers get null rather than an empty
			// Dimensions.
			return null;
		}
		// Only the first mForm is read, and its width and height attributes must carry the form
		// namespace to be found.
		Node formNode = formNodes.item(0);
		NamedNodeMap attributes = formNode.getAttributes();
		Node width = attributes.getNamedItemNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_WIDTH_ATTRIBUTE);				
		if (width != null) {			
			dimensions.setWidth(toScaledInteger(width.getNodeValue(), X_SCALE_FACTOR));
		}
		Node height = attributes.getNamedItemNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_HEIGHT_ATTRIBUTE);		
		if (height != null) {
			// Example: height "200" becomes 200 * 1.70 = 340, and adding 25 and 35 gives 400.
			// Width "300" becomes 300 * 1.90 = 570.
			int oHeight = toScaledInteger(height.getNodeValue(), Y_SCALE_FACTOR);
			oHeight = oHeight + CREATION_DIALOG_PADDING_TOP + CREATION_DIALOG_PADDING_BOTTOM;
			dimensions.setHeight(oHeight);
		}
		return dimensions;
	}
	
	
	private static Document parseForm(CqExForm form) throws SAXException, IOException, ParserConfigurationException, WvcmException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed because every lookup in this class uses getElementsByTagNameNS or
		// getAttributeNodeNS, and these match nothing on a DOM that is not namespace-aware.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(form.getFormDataAsXml())));
	}
	
	private static FormField getFormField(CqProvider provider, Element element) throws WvcmException {
		String caption = null;				
		// The itemType value is parsed as an integer below, so a non-numeric value throws
		// NumberFormatException.
		Attr  itemType = element.getAttributeNodeNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_ITEM_TYPE);	
		
		// these item types are not shown as fields
		switch (Integer.parseInt(itemType.getValue())) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			return null;

		// Only items with a caption and a fieldSource holding at least one definition become
		// FormFields. A missing caption, fieldSource or definition gives null.
		default:
			// getElementsByTagNameNS searches all descendants, not just direct children, so the
			// first caption found anywhere under the item is used.
			NodeList captionList = element.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.CAPTION);
			if (captionList.getLength() > 0) {
				caption = clean(captionList.item(0).getTextContent());
				NodeList pathList = element.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FIELD_SOURCE);
				if (pathList.getLength() == 0) {
					return null;
				}
				Element fieldSource = (Element) pathList.item(0);
				NodeList definitions = fieldSource.getElementsByTagNameNS(FormXmlConstants.TEAM_NAMESPACE, FormXmlConstants.DEFINITION);
				if (definitions.getLength() == 0) {
					return null;
				}									
				// Each definition element's text is a location string. Taken in document order,
				// these strings form the field path, with index 0 first.
				CqFieldDefinition[] fieldPath = new CqFieldDefinition[definitions.getLength()];
				for (int j=0;j<definitions.getLength();j++) {
					String defLocStr = definitions.item(j).getTextContent();					
					fieldPath[j] = provider.cqFieldDefinition(provider.stpLocation(defLocStr));
				}
				return new FormField(caption, fieldPath);			
			}
			return null;
		}
	}
	
	/**
	 * Removes every ampersand from captions and tab names, so "&Main" becomes "Main".
	 */
	private static String clean(String oString) {
		// replace any occurrence of & with an empty string
		return oString.replaceAll("&", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns null when the form has fewer than index+1 pages. Example: with 2 pages and index 2,
	 * 2 < 3, so the result is null.
	 */
	public static RecordTabData getTabData(CqExForm form, int index) throws SAXException, IOException, ParserConfigurationException, WvcmException {
		RecordTabData tabData = new RecordTabData();
		tabData.setIndex(index);
		Collection<FormField> formFields = new ArrayList<FormField>();
		// The list is attached before it is filled, and tabData holds the same reference, so the
		// items added in the loop below become its form fields.
		tabData.setFormFields(formFields);		
		
		Document doc = parseForm(form);
		NodeList pageNodes = doc.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_PAGE);
		if (pageNodes.getLength() < index+1) {
			return null;
		}
		// Stored so that RecordTabData.hasNext can tell whether a later tab exists.
		tabData.setTabCount(pageNodes.getLength());
		Element element = (Element) pageNodes.item(index);
		NodeList captionPageNode = element.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.CAPTION);
		if (captionPageNode.getLength() > 0) {
			tabData.setTabName(clean(captionPageNode.item(0).getTextContent()));
		}		
				
		// This is a descendant search, so items nested inside other elements under this page are
		// visited too.
		NodeList formItemNodes = element.getElementsByTagNameNS(FormXmlConstants.NAMESPACE, FormXmlConstants.FORM_ITEM);
		
		for (int j=0;j< formItemNodes.getLength();j++){			
			// Items that getFormField rejects come back as null and are dropped, so the list may
			// be shorter than the number of mFormItems.
			FormField field = getFormField(form.cqProvider(), (Element)formItemNodes.item(j));
			if (field != null) {
				formFields.add(field);
			}			
		}	
		return tabData;
	}	
}
