/*
 * Writes one field definition as an XSD element declaration, with attributes for requiredness and
 * field flags, and content from a choice list, a restriction or neither. toXSD drives the order of
 * steps: it decides whether inline content replaces a type attribute, gathers the attributes, then
 * calls start, createContent and end in that order. Subclasses supply the base type through
 * getXsdType and the element type through getElementType, and may override the hooks for extra
 * attributes, restriction facets, extra content or choices.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.cm.rest.response.writer.xsd.XsdWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import java.util.Collections;
import java.util.List;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.xml.sax.SAXException;

public abstract class AbstractFieldWriter extends XsdWriter<CqFieldDefinition>
{
    @Override
    public void toXSD(RestCall restCall, DocumentBuilder db, CqFieldDefinition f) throws WvcmException, SAXException
    {
        // Both are computed once and reused: a restriction or a non-null choice list means the
        // element gets inline content, so type is null and no type attribute is named.
        boolean hasRestriction = hasRestriction(f);
        List<String> choices = getChoices(f);
        String type = hasRestriction || (null != choices) ? null : getXsdType();
        XsdAttributes atts = new XsdAttributes();
        // Attributes are gathered first and handed to start together; requiredness comes from the
        // call's cache rather than from the field itself.
        addRequiredness(restCall, f, atts);
        // Maps the cq prefix to its namespace before the element is started, since every attribute
        // added below uses that prefix.
        db.startPrefixMapping("cq", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
        // A scripted list has no static values (getChoices returns null for it), so the element
        // carries a link from which the list can be fetched instead.
        if (f.getHasScriptedChoiceList())
        {
            atts.addAttribute("cq:choiceList", URIUtils.getChoiceListLink(restCall, f));
        }
        if (f.getIsSystemOwned())
        {
            atts.addAttribute("cq:systemOwned", Boolean.TRUE.toString());
        }
        if (f.getIsSecurityContext())
        {
            atts.addAttribute("cq:securityContext", Boolean.TRUE.toString());
        }
        // Only non-default cases are written: the three flags above appear as true when set, and
        // queryability appears only as false.
        if (!f.getIsAvailableForQueries())
        {
            atts.addAttribute("cq:queryable", Boolean.FALSE.toString());
        }
        addAdditionalElementAttributes(db, f, atts);
        start(db, f.getDisplayName(), type, atts);
        // Content is written after the opening element and before end, so it nests inside the
        // declaration.
        createContent(db, f, hasRestriction, choices);
        end(db);
    }

    protected void addAdditionalElementAttributes(DocumentBuilder db, CqFieldDefinition f, XsdAttributes attributes) throws WvcmException
    {
        // Do nothing by default
    }

    protected void start(DocumentBuilder db, String name, String type, XsdAttributes atts) throws SAXException
    {
        startXsdElement(db, name, type, atts);
    }

    protected void end(DocumentBuilder db) throws SAXException
    {
        endXsdElement(db);
    }

    /**
     * Choices win over a restriction: a field with both gets a choice list, whose open branch
     * still calls addRestrictions. addAdditionalContent runs after either case, and also when
     * there is neither.
     */
    protected void createContent(DocumentBuilder db, CqFieldDefinition f, boolean hasRestriction, List<String> choices) throws WvcmException,
            SAXException
    {
        if (null != choices)
        {
            createChoiceList(db, f, choices);
        }
        else if (hasRestriction)
        {
            createRestriction(db, f);
        }
        addAdditionalContent(db, f);
    }

    protected void addAdditionalContent(DocumentBuilder db, CqFieldDefinition field)
    {
        // Do nothing by default
    }

    /**
     * Final, so every restriction uses getXsdType as its base and the subclass element type name,
     * with the subclass facets written between start and end.
     */
    protected final void createRestriction(DocumentBuilder db, CqFieldDefinition f) throws SAXException, WvcmException
    {
        XsdElementType elementType = getElementType();
        startRestriction(db, getXsdType(), elementType.getName());
        addRestrictions(db, f);
        endRestriction(db, elementType.getName());
    }

    protected void addRestrictions(DocumentBuilder db, CqFieldDefinition field) throws WvcmException, SAXException
    {
        // nothing by default
    }

    /**
     * Reads whether the field's list is open and builds the union in the private overload;
     * MultiValueStringFieldWriter wraps this call.
     */
    protected void createChoiceList(DocumentBuilder db, CqFieldDefinition field, List<String> choices) throws WvcmException, SAXException
    {
        createChoiceList(db, field, choices, field.getHasOpenChoiceList());
    }

    /**
     * Writes a simpleType holding a union of two restrictions. The first enumerates the choices
     * over getXsdType. For an open list the second is a string restriction with the subclass
     * facets, so any string meeting them is also valid; for a closed list it enumerates only the
     * empty value. Example: closed choices High and Low accept High, Low and the empty string.
     */
    private void createChoiceList(DocumentBuilder db, CqFieldDefinition field, List<String> choices, boolean open) throws SAXException, WvcmException
    {
        XsdElementType type = XsdWriter.XsdElementType.SIMPLE_TYPE;
        startElement(db, type.getName());
        startElement(db, "union");
        startRestriction(db, getXsdType(), type.getName());
        createEnumeration(db, choices);
        endRestriction(db, type.getName());

        if (open)
        {
            //add string restriction
            startRestriction(db, "string", XsdElementType.SIMPLE_TYPE.getName());
            addRestrictions(db, field);
            endRestriction(db, XsdElementType.SIMPLE_TYPE.getName());
        }
        else
        {
            //add enumeration with empty value - to simulate XSD restriction for a closed CQ list of values
            startRestriction(db, getXsdType(), type.getName());
            createEnumeration(db, Collections.singletonList(""));
            endRestriction(db, type.getName());
        }
        endElement(db, "union");
        endElement(db, type.getName());
    }

    /**
     * Looks up requiredness by record type and display name; a null result, or any value other
     * than READ_ONLY or MANDATORY, adds no attribute.
     */
    protected void addRequiredness(RestCall restCall, CqFieldDefinition f, XsdAttributes atts) throws WvcmException
    {
        CqFieldDefinition.Requiredness requiredness = restCall.getCache().getRequiredness(f.getRecordType(), f.getDisplayName());
        if (requiredness != null)
        {
            switch (requiredness)
            {
            case READ_ONLY:
                atts.addAttribute("cq:readOnly", Boolean.TRUE.toString());
                break;
            case MANDATORY:
                atts.addAttribute("cq:required", Boolean.TRUE.toString());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Base type name used for the type attribute, the restriction base and the choice enumeration.
     */
    protected abstract String getXsdType();

    /**
     * Returns null when there are no usable static choices, either because the list is scripted or
     * because it is empty, so callers test only for null. Otherwise the CHOICE_LIST property is
     * read and the list comes from the returned definition.
     */
    protected List<String> getChoices(CqFieldDefinition f) throws WvcmException
    {
        if (f.getHasScriptedChoiceList())
        {
            return null;
        }
        f = (CqFieldDefinition) f.doReadProperties(CHOICE_LIST_REQUEST);
        List<String> choices = f.getChoiceList();
        return (choices.isEmpty() ? null : choices);
    }

    /**
     * Default false; ShortStringFieldWriter returns true to get a maxLength restriction.
     */
    protected boolean hasRestriction(CqFieldDefinition f) throws WvcmException
    {
        return false;
    }
    

    /**
     * Property request naming only CHOICE_LIST, shared by every call to getChoices.
     */
    private static final PropertyRequestItem.PropertyRequest CHOICE_LIST_REQUEST = new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] { CqFieldDefinition.CHOICE_LIST });
}
