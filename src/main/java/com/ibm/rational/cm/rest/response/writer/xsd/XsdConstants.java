/*
 * Names and values for writing XML Schema documents: schema element and attribute names, facet and
 * occurrence values, and two custom namespaces with their prefixes. Several constants join a
 * prefix and a local name into a qualified name, which resolves only where that prefix is declared
 * in the output. The schema root written by XsdWriter declares cq, but cqf is declared only if the
 * addAdditonalNamespaces hook adds it.
 */
package com.ibm.rational.cm.rest.response.writer.xsd;

public interface XsdConstants {

	/**
	 * A relative directory with no leading slash; FIELD_TYPES_XSD_FILE is a bare file name.
	 */
	String XSD_CONTENT_DIR = "_rcm-resources/xsd";
	String FIELD_TYPES_XSD_FILE = "fieldtypes.xsd";

	/**
	 * XsdWriter declares this as the default namespace, so schema element names such as schema and
	 * element are written without a prefix.
	 */
	String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	String XSD_PREFIX = "xsd";
	String XSD_ELEMENT = "element";
	String XSD_EXTENSION = "extension";
	String XSD_SCHEMA = "schema";
	String XSD_TYPE = "type";
	String XSD_COMPLEX_TYPE = "complexType";
	String XSD_SIMPLE_TYPE = "simpleType";
	String XSD_SEQUENCE = "sequence";
	String XSD_ALL = "all";
	String XSD_CHOICE = "choice";
	String XSD_NAME = "name";
	String MIN_OCCURS = "minOccurs";
	String MAX_OCCURS = "maxOccurs";
	/**
	 * Value for maxOccurs meaning there is no upper limit.
	 */
	String UNBOUNDED = "unbounded";
	String NAMESPACE = "namespace";
	String SCHEMA_LOCATION = "schemaLocation";
	String IMPORT = "import";
	String MAX_LENGTH = "maxLength";
	String XSD_VALUE = "value";
	String XSD_RESTRICTION = "restriction";
	String XSD_BASE = "base";
	String XSD_SIMPLE_CONTENT = "simpleContent";
	String XSD_COMPLEX_CONTENT = "complexContent";

	String XSD_PATTERN = "pattern";
	String XSD_ENUMERATION = "enumeration";

	String XSD_UNION = "union";

	String XSD_ANY = "any";
	/**
	 * XML Schema wildcard values for the namespace attribute of any and anyAttribute: any
	 * namespace at all, or any namespace except the target one.
	 */
	String ANY_NAMESPACE = "##any";
	String OTHER_NAMESPACE = "##other";

	String TARGET_NAMESPACE         = "targetNamespace";

	String PROCESS_CONTENTS         = "processContents";
	/**
	 * With processContents set to skip, content matched by a wildcard is not validated.
	 */
	String SKIP                     = "skip";
	/**
	 * Same string as XSD_VALUE, so either constant names the value attribute.
	 */
	String VALUE                    = "value";

	String  XSD_ATTRIBUTE          = "attribute";
	String  XSD_ANY_ATTRIBUTE         = "anyAttribute";
	String  XSD_USE                = "use";
	/**
	 * Allowed values of the use attribute on an attribute declaration.
	 */
	String  XSD_OPTIONAL          = "optional";
	String  XSD_PROHIBITED        = "prohibited";
	String  XSD_REQUIRED          = "required";
	String  XSD_REF                = "ref";

	String XSD_STRING               = "string";
	String XSD_INTEGER              = "integer";
	String XSD_DATE_TIME            = "dateTime";
	String XSD_BASE64_BINARY       = "base64Binary";

	/**
	 * The cqf-prefixed FIELD_ constants below are type names in this namespace.
	 */
	String CQ_FIELD_TYPES_NAMESPACE           = "http://www.ibm.com/Rational/ClearQuest/XMLSchema/FieldTypes";
	String CQ_FIELD_TYPES_NAMESPACE_PREFIX    = "cqf";

	String CQ_NAMESPACE_URI = "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/";
	String CQ_NAMESPACE_PREFIX = "cq";

	/**
	 * Built at compile time, for example CQ_RECORD is cq:record.
	 */
	String CQ_RECORD = CQ_NAMESPACE_PREFIX       + ":record";
	String CQ_FIELD_DEF = CQ_NAMESPACE_PREFIX    + ":field-def";
	String CQ_RECORD_DEF = CQ_NAMESPACE_PREFIX   + ":record-def";

	String FIELD_READ_ONLY   = CQ_NAMESPACE_PREFIX + ":readOnly";
	String FIELD_REQUIRED    = CQ_NAMESPACE_PREFIX + ":required";
	String FIELD_REFERENCE_URI = CQ_NAMESPACE_PREFIX + ":refURI";
	String CHOICE_LIST_LINK = CQ_NAMESPACE_PREFIX + ":choiceList";
	String SYSTEM_OWNED = CQ_NAMESPACE_PREFIX + ":systemOwned";
	String QUERYABLE = CQ_NAMESPACE_PREFIX + ":queryable";
	String SECURITY_CONTEXT = CQ_NAMESPACE_PREFIX + ":securityContext";

	/**
	 * Examples: FIELD_INTEGER is cqf:integer and FIELD_UNKNOWN is cqf:unknown.
	 */
	String FIELD_ATTACHMENT_LIST = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":attachmentList";
	String FIELD_JOURNAL = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":journal";
	String FIELD_REFERENCE = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":reference";
	String FIELD_REFERENCE_LIST = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":referenceList";
	String FIELD_MULTI_LINE_STRING = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":multilineString";
	String FIELD_MULTI_VALUE_STRING = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":multivalueString";
	String FIELD_INTEGER = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":integer";
	String FIELD_DATE_TIME = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":dateTime";
	String FIELD_RECORD_TYPE = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":recordType";
	String FIELD_UNKNOWN = CQ_FIELD_TYPES_NAMESPACE_PREFIX + ":unknown";

}
