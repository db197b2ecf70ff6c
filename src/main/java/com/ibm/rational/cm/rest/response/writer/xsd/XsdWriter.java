package com.ibm.rational.cm.rest.response.writer.xsd;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.wvcm.Resource;
import javax.wvcm.WvcmException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Builds XSD documents through DocumentBuilder; each start call must be matched by an end call
 * with the same name, because a mismatched end is ignored and leaves the element open.
 */
public abstract class XsdWriter<R extends Resource> implements IXsdWriter<R> {

	public static enum XsdElementType {
		/**
		 * The int values must equal SIMPLE_TYPE_VALUE and COMPLEX_TYPE_VALUE so callers can switch
		 * on either.
		 */
		SIMPLE_TYPE(0, "simpleType", "simpleContent"), COMPLEX_TYPE(1, "complexType", "complexContent");

		public final static int SIMPLE_TYPE_VALUE = 0;

		public final static int COMPLEX_TYPE_VALUE = 1;

		private int type;

		private String literal = "";

		private String contentType = "";

		private XsdElementType(int type, String literal, String contentType) {
			this.type = type;
			this.literal = literal;
			this.contentType = contentType;
		}

		public int getValue() {
			return this.type;
		}

		public String getName() {
			return this.literal;
		}

		public String getContentType() {
			return this.contentType;
		}

	};

	/**
	 * Shared empty instance; must never be added to.
	 */
	public static final Attributes NO_ATTRIBUTES = new AttributesImpl();

	/**
	 * Logs under the AbstractXmlWriter category, not this class.
	 */
	protected Log log = LogFactory.getLog(AbstractXmlWriter.class);

	/**
	 * Does nothing; subclasses that serve responses override it.
	 */
	@Override
	public void sendResponse(RestCall restCall, R record) throws IOException, WvcmException,
			RestException {
	}

	/**
	 * Start an element within a schema
	 * 
	 * @param name
	 *            The element name
	 */
	protected void startElement(DocumentBuilder builder, String name, Attributes attributes) {
		// Empty uri makes the builder create a non-namespaced element named by its qualified name.
		builder.startElement("", "", name, attributes);
	}

	/**
	 * Start an element without attributes within a schema.
	 * 
	 * @param name
	 *            The element name
	 */
	protected void startElement(DocumentBuilder builder, String name) {
		builder.startElement("", "", name, NO_ATTRIBUTES);
	}

	/**
	 * End an element within a schema
	 * 
	 * @param name
	 *            The element name
	 */
	protected void endElement(DocumentBuilder builder, String name) {
		builder.endElement("", "", name);
	}

	/**
	 * Imports the schema
	 * 
	 * @param namespace
	 *            Schema namespace
	 * @param schemaLocation
	 *            Schema location
	 * @throws SAXException
	 */
	protected void importSchema(DocumentBuilder db, String namespace, String schemaLocation)
			throws SAXException {
		// Namespace and location are passed unchecked; null values end up as attribute values as
		// given.
		XsdWriter<R>.XsdAttributes attributes = new XsdAttributes();

		attributes.addAttribute(XsdConstants.NAMESPACE, namespace);
		attributes.addAttribute(XsdConstants.SCHEMA_LOCATION, schemaLocation);
		db.startElement("", "", XsdConstants.IMPORT, attributes);
		db.endElement("", "", XsdConstants.IMPORT);
	}


	protected void importSchemas(DocumentBuilder builder) throws SAXException {

	}

	/*
	 * Adds a namespace declaration to the attributes
	 */
	protected void addNamespace(AttributesImpl attributes, String namespacePrefix, String namespaceURI) {
		// An empty prefix yields "xmlns", the default namespace; a null prefix throws. For prefix
		// "cq" the name is "xmlns:cq".
		attributes.addAttribute("", "",
				"xmlns" + (namespacePrefix.length() > 0 ? ":" : "") + namespacePrefix, "", namespaceURI);
	}

	/*
	 * Override this method to add namespaces in child class
	 */
	protected void addAdditonalNamespaces(AttributesImpl attributes) {

	}

	/**
	 * Leaves the schema element open; the caller must end it. The order matters because imports
	 * have to be children of the schema element.
	 */
	protected DocumentBuilder startDocument(RestCall restCall) throws IOException,
			ParserConfigurationException, SAXException {

		DocumentBuilder builder = new DocumentBuilder(restCall);

		builder.startDocument();
		startElement(builder, XsdConstants.XSD_SCHEMA, createSchemaAttributes());

		importSchemas(builder);

		return builder;
	}

	protected void addTargetNamespace(AttributesImpl attributes) {
	}

	protected Attributes createSchemaAttributes() {
		AttributesImpl attributes = new AttributesImpl();

		// XSD is the default namespace, so schema element names are written unprefixed.
		addNamespace(attributes, "", XsdConstants.XSD_NAMESPACE);
		addNamespace(attributes, XsdConstants.CQ_NAMESPACE_PREFIX, XsdConstants.CQ_NAMESPACE_URI);
		addAdditonalNamespaces(attributes);
		addTargetNamespace(attributes);
		// Added last, after any subclass namespaces and target namespace.
		attributes.addAttribute("", "", "elementFormDefault", "", "qualified");

		return attributes;
	}

	/**
	 * Start an element in an XSD. The element will have a name and a type
	 * 
	 * @param name
	 *            The element name
	 * @param type
	 *            The element type
	 * @throws SAXException
	 */
	protected void startXsdElement(DocumentBuilder builder, String name, String type) throws SAXException {
		startXsdElement(builder, name, type, new XsdAttributes());
	}

	/**
	 * Start an element in an XSD.
	 * 
	 * @param name
	 *            The element name
	 * @param type
	 *            The element type
	 * @throws SAXException
	 */
	protected void startXsdElement(DocumentBuilder builder, String name, String type,
			XsdWriter<R>.XsdAttributes attributes) throws SAXException {

		// A supplied set is changed in place, so reusing it across calls accumulates duplicate
		// name and type entries.
		if (attributes == null) {
			attributes = new XsdAttributes();
		}
		if (name != null) {
			attributes.addAttribute("name", name);
		}
		if (type != null) {
			attributes.addAttribute("type", type);
		}
		startElement(builder, XsdConstants.XSD_ELEMENT, attributes);
	}

	/**
	 * End an element definition within an XSD
	 * 
	 * @throws SAXException
	 */
	protected void endXsdElement(DocumentBuilder builder) throws SAXException {
		endElement(builder, XsdConstants.XSD_ELEMENT);
	}

	/**
	 * Attributes without namespace, added by name and value
	 */
	public class XsdAttributes extends AttributesImpl {
		
		/*
		 * Adds an attribute with no namespace and no type
		 */
		public void addAttribute(String name, String value) {
			addAttribute("", "", name, "", value);
		}
	}


	/**
	 * Generates XSD enumeration
	 * 
	 * @param choices
	 *            List of choices
	 * @throws SAXException
	 */
	protected void createEnumeration(DocumentBuilder builder, List<String> choices) throws SAXException {
		// Writes one enumeration facet per choice in list order; an empty list writes none and
		// null throws.
		for (String choice : choices) {
			XsdWriter<R>.XsdAttributes atts = new XsdAttributes();

			atts.addAttribute(XsdConstants.XSD_VALUE, choice);

			startElement(builder, XsdConstants.XSD_ENUMERATION, atts);
			endElement(builder, XsdConstants.XSD_ENUMERATION);
		}
	}

	/**
	 * Start a restriction within an XSD
	 * @param restrictedElement The element to be enclosed in a restriction
	 * @param baseType The type under restriction
	 * @throws SAXException
	 */
	protected void startRestriction(DocumentBuilder db, String baseType, String restrictedElement)
			throws SAXException {

		// Opens the wrapper and a restriction inside it; endRestriction must be called with the
		// same wrapper name to close both.
		startElement(db, restrictedElement);

		XsdWriter<R>.XsdAttributes atts = new XsdAttributes();

		atts.addAttribute(XsdConstants.XSD_BASE, baseType);
		startElement(db, XsdConstants.XSD_RESTRICTION, atts);
	}

	/**
	 * Closes the generated restriction
	 * 
	 * @throws SAXException
	 */
	protected void endRestriction(DocumentBuilder builder, String restrictedElement) throws SAXException {
		// Closed innermost first, the reverse of startRestriction.
		endElement(builder, XsdConstants.XSD_RESTRICTION);
		endElement(builder, restrictedElement);
	}

	/**
	 * Adds a maxLength facet with the given value
	 * 
	 * @throws SAXException
	 */
	protected void addMaxLength(DocumentBuilder builder, String length) throws SAXException {
		XsdWriter<R>.XsdAttributes attributes = new XsdAttributes();

		// The length is written as given, with no check that it is numeric.
		attributes.addAttribute(XsdConstants.XSD_VALUE, length);

		startElement(builder, XsdConstants.MAX_LENGTH, attributes);
		endElement(builder, XsdConstants.MAX_LENGTH);
	}

	protected abstract XsdElementType getElementType();

	protected void fail(RestCall restCall, Throwable e) throws IOException {
		log.error(e.getMessage(), e);
		// Sends an HTTP 500 carrying the localized message; fails if the response is already
		// committed.
		restCall.getServletResponse().sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getLocalizedMessage());
	}

	protected void insertAnyElement(DocumentBuilder db) {
		insertAnyElement(db, XsdConstants.ANY_NAMESPACE);
	}

	protected void insertAnyElement(DocumentBuilder db, String namespace) {
		XsdWriter<R>.XsdAttributes atts = new XsdAttributes();

		// Optional and repeatable, with contents not validated.
		atts.addAttribute(XsdConstants.MIN_OCCURS, "0");
		atts.addAttribute(XsdConstants.MAX_OCCURS, XsdConstants.UNBOUNDED);
		atts.addAttribute(XsdConstants.NAMESPACE, namespace);
		atts.addAttribute(XsdConstants.PROCESS_CONTENTS, XsdConstants.SKIP);

		startElement(db, XsdConstants.XSD_ANY, atts);
		endElement(db, XsdConstants.XSD_ANY);
	}

	protected void insertAnyAttribute(DocumentBuilder db, String namespace) {
		XsdWriter<R>.XsdAttributes attributes = new XsdAttributes();

		attributes.addAttribute(XsdConstants.NAMESPACE, namespace);
		attributes.addAttribute(XsdConstants.PROCESS_CONTENTS, XsdConstants.SKIP);

		startElement(db, XsdConstants.XSD_ANY_ATTRIBUTE, attributes);
		endElement(db, XsdConstants.XSD_ANY_ATTRIBUTE);
	}

	/**
	 * Always types the attribute as string; use should be one of the XSD_USE values such as
	 * optional or required.
	 */
	protected void writeXsdAttribute(DocumentBuilder db, String name, String use) {
		AttributesImpl attribs = new AttributesImpl();

		attribs.addAttribute("", "", "name", "", name);
		attribs.addAttribute("", "", "use", "", use);
		attribs.addAttribute("", "", "type", "", "string");

		startElement(db, "attribute", attribs);
		endElement(db, "attribute");
	}

}
