package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import java.util.List;

import javax.wvcm.WvcmException;

import org.xml.sax.SAXException;

/**
 * Writes a list of references as an inline complexType instead of a named type.
 */
public class ReferenceListFieldWriter extends ReferenceFieldWriter
{

    @Override
    protected String getXsdType()
    {
        return "cqf:referenceList";
    }

    @Override
    protected void start(DocumentBuilder db, String name, String type, XsdAttributes atts) throws SAXException
    {
        // The type argument is always dropped, even when the field has no restriction or choices,
        // because createContent below always writes an inline type.
        startXsdElement(db, name, null, atts); // the content has to be generated manually since the referenceList is
                                               // an actual complex type rather than a xsd type/element combo, like
                                               // String.
    }

    @Override
    protected void createContent(DocumentBuilder db, CqFieldDefinition f, boolean hasRestriction, List<String> choices) throws WvcmException, SAXException
    {
        // hasRestriction is false and getChoices returns null for this class, so unless a subclass
        // overrides them this branch always runs.
        if (!hasRestriction && choices == null) // createContent only handles choices and restrictions but we have
                                                // neither and instead a content model.
        {
            startElement(db, "complexType"); //$NON-NLS-1$
            startElement(db, "sequence"); //$NON-NLS-1$
            // Accepts any child element from the cq namespace, and below, any attribute from the
            // RDF and OSLC CM namespaces.
            insertAnyElement(db, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
            endElement(db, "sequence"); //$NON-NLS-1$
            insertAnyAttribute(db, "http://www.w3.org/1999/02/22-rdf-syntax-ns# http://open-services.net/xmlns/cm/1.0/"); //$NON-NLS-1$
            endElement(db, "complexType"); //$NON-NLS-1$
        }
        else
        {
            super.createContent(db, f, hasRestriction, choices);
        }
    }
}
