/*
 * Holds element and key names shared by the resource writers; as interface fields they are
 * implicitly public, static and final. The choice-list writers take VALUE and FIELD_CHOICE_LISTS
 * from here and use the same strings as JSON keys and as XML element names.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

public interface CqResourceConstants {

    ////////// Misc constants ///////////
    public static final String NAME = "name";
    public static final String RESOURCE = "resource";
    public static final String LINK = "link";
    public static final String VERSION = "version";
    /**
     * In ChoiceListJsonWriter this is the key for each choice, and in ChoiceListXmlWriter it is
     * the element name wrapping each choice's text.
     */
    public static final String VALUE = "value";
    public static final String LABEL = "label";
    public static final String TYPE = "type";


    ////////// History element names ///////////
    public static final String HISTORY = "history";
    /**
     * Names for the parts of one history entry: timestamp, action, old and new states, and user.
     */
    public static final String HISTORY_TIME_STAMP = "action_timestamp";
    public static final String HISTORY_ACTION_NAME = "action_name";
    public static final String HISTORY_OLD_STATE = "old_state";
    public static final String HISTORY_NEW_STATE = "new_state";
    public static final String HISTORY_USER_NAME = "user_name";

    public static final String USERS = "users";
    public static final String RATL_KEYSITE = "ratl_keysite";
    public static final String RATL_MASTERSHIP = "ratl_mastership";

    ////////// Attachment element names ///////////
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENT_DESCRIPTION = "description";
    public static final String ATTACHMENT_FILE_SIZE = "filesize";
    public static final String ATTACHMENT_FILE_NAME = "filename";

    public static final String QUERY = "query";
    public static final String QUERY_FOLDER = "queryFolder";
    public static final String RECORD = "record";
    public static final String RECORD_TYPE = "recordType";
    /**
     * Hyphenated form of the record type name, distinct from the camel-case RECORD_TYPE above.
     */
    public static final String RECORD_TYPE_CMAPI = "record-type";
    public static final String REPO = "repo";
    public static final String DB = "db";
    public static final String ACTION = "action";

    /**
     * Keys for error details: a reason code, nested exceptions, parameters and a message.
     */
    public static final String REASON_CODE = "reasonCode";
    public static final String NESTED_EXCEPTION = "nestedExceptions";
    public static final String PARAMETER = "parameters";
    public static final String MESSAGE = "message";

    ////////// OSLC Constants ///////////
    public static final String LINK_REL_ALTERNATE = "alternate";
    public static final String LINK_REL_ATTR = "rel";

    public static final String EXCEPTION = "exception";
    public static final String DETAILS = "details";


    ////////// Exception information ///////////
    public static final String INVALID_FIELDS = "invalidFields";
    public static final String VALID_VALUES = "validValues";
    public static final String CURRENT_VALUE = "currentValue";


    /**
     * Plain paging names. JsonConstants has its own NEXT_PAGE and PREVIOUS_PAGE with an oslc_cm:
     * prefix, so the constant that is imported decides the string written.
     */
    public static final String NEXT_PAGE = "next";
    public static final String PREVIOUS_PAGE = "previous";

    ////////// Reified attributes //////////
    public static final String LINKS = "links";
    public static final String LINK_CREATOR_ATTR = "creator";
    
    ////////// Choice List Constants ///////
    public static final String FIELD_CHOICE_LISTS = "fieldChoiceLists";
    

}
