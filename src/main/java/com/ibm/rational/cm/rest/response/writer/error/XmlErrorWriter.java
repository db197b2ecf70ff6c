/*
 * Writes error responses as XML through a SAX TransformerHandler, with the OSLC CM namespace as
 * default plus the cq and rdf prefixes. Both sendResponse variants open those three mappings, wrap
 * the content in one Error element, and close the mappings after Error ends and before
 * endDocument. For a Throwable, formatError writes message and statusCode, and a WvcmException
 * adds cq:reasonCode, an optional cq:resource and one nested Error per nested exception,
 * recursively. After that come an optional url element and, for a RecordCommitException,
 * cq:details listing each invalid field. Transformer, SAX, WVCM and REST exceptions raised while
 * writing are passed to fail.
 */
package com.ibm.rational.cm.rest.response.writer.error;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.response.RecordCommitException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.response.writer.resource.ChoiceListXmlWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.ChoiceListUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.ExceptionUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.wvcm.WvcmException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlErrorWriter extends AbstractXmlWriter implements IErrorWriter {

	/**
	 * Writes the choice-list entries placed inside each validValues element.
	 */
	private ChoiceListXmlWriter m_choiceListWriter = new ChoiceListXmlWriter();

	public void sendResponse(RestCall restCall, Throwable error) throws IOException {
		// A null link makes alternateLink write nothing.
		sendResponse(restCall, error, null);
	}	

    public void sendResponse(RestCall restCall, String message) throws IOException {
        try {
            TransformerHandler hd = prepareResponse(restCall,
                "application/xml");

            hd.startDocument();
            hd.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
            hd.startPrefixMapping("cq", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

            startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");
            startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "message");
            characters(hd, message);
            endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "message");
            startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "statusCode");
            // The current status becomes the element text, so 500 is written as "500".
            characters(hd, String.valueOf(restCall.getStatus()));
            endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "statusCode");
            endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");

            // Mappings are closed after the root Error ends, mirroring the order in which they
            // were opened.
            hd.endPrefixMapping("");
            hd.endPrefixMapping("cq");
            hd.endPrefixMapping("rdf");
            hd.endDocument();
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }

	public void sendResponse(RestCall restCall, Throwable error, AlternateLink alternateLink) throws IOException {
		try {
            TransformerHandler hd = prepareResponse(restCall,
                "application/xml");
            hd.startDocument();
            hd.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
            hd.startPrefixMapping("cq", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");
            // false because the root Error is already open here, so formatError must not open a
            // second one around the top-level message.
            formatError(hd, restCall, error, false);
            alternateLink(hd,alternateLink);
            // Details are written last inside Error, after the optional url element.
            addDetails(restCall, hd, error);
            endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");
            hd.endPrefixMapping("");
            hd.endPrefixMapping("cq");
            hd.endPrefixMapping("rdf");
            hd.endDocument();

        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        } catch (WvcmException e) {
            // WvcmException and RestException can arise while the details and choice lists are
            // built, after some events have already reached the handler.
            fail(restCall, e);
        } catch (RestException e) {
            //fail to determine choiceLists
            fail(restCall, e);
        }
	}
	
	private void addDetails(RestCall restCall, TransformerHandler hd, Throwable error)
	 throws WvcmException, SAXException, RestException {
        // Only a RecordCommitException produces cq:details; for any other error this method emits
        // nothing.
        if (error instanceof RecordCommitException) {
        	RecordCommitException ex = (RecordCommitException)error;
        	List<CqFieldValue<Object>> invalidFields = ex.getInvalidFields();
        	
        	startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/",  "details", NO_ATTRIBUTES);
    		startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/",  "invalidFields", NO_ATTRIBUTES);

    		
    		for (CqFieldValue<Object> field : invalidFields) {
    			String fieldName = field.getName();
    			// Each invalid field becomes an element named after the field, holding message,
    			// currentValue and, on request, validValues.
    			startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", fieldName, NO_ATTRIBUTES);
    			startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "message", NO_ATTRIBUTES);
    			characters(hd, field.getMessageText());
    			endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "message");
    			startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "currentValue", NO_ATTRIBUTES);
                Object value = field.getValue();
    			// A null field value is written as empty text.
    			characters(hd, value != null ? value.toString() : "");
    			endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "currentValue");

                // Add optional list of valid values, only when the client asks for choice lists
				String choiceLists = restCall.getServletRequest().getParameter("rcm.choiceLists");
				// Only the exact value "true" adds validValues; a missing parameter or any other
				// spelling leaves it out.
				if ("true".equals(choiceLists)) {
	    			startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "validValues", NO_ATTRIBUTES);
	    			Map<String, String> choicesMap = ChoiceListUtils.buildChoiceListMap(restCall, field);
	    			m_choiceListWriter.formatChoiceList(hd, choicesMap);
	    			endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "validValues");
                }
    			
    			endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", fieldName);
    		}
    		endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/",  "invalidFields");
    		endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "details");
        }
        
	}

    /**
     * Emits a url element whose text is the built link and whose rel attribute is always
     * "alternate"; size hints are added as attributes only when preferred dimensions exist.
     */
    private void alternateLink(TransformerHandler hd, AlternateLink alternateLink) throws SAXException {
        if (alternateLink==null)
            return;
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "rel", "", "alternate");
        Dimensions d = alternateLink.getPreferredDimensions();
        if (d!=null) {
            // Hints carry a px suffix, so a width of 400 becomes "400px", unlike the plain
            // integers in the JSON writer.
            atts.addAttribute("", "", "hintWidth", "", String.valueOf(d.getWidth())+"px");
            atts.addAttribute("", "", "hintHeight", "", String.valueOf(d.getHeight())+"px");
        }
        startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "url", atts);
        characters(hd, alternateLink.buildURL());
        endElement(hd, "http://open-services.net/xmlns/cm/1.0/", "url");
    }    
	
	/**
	 * nested true wraps the output in its own Error element, as done for nested exceptions. The
	 * top-level call passes false because its caller has already opened Error.
	 */
	private void formatError(TransformerHandler hd, RestCall restCall, Throwable t, boolean nested) throws SAXException, WvcmException {
	    if (nested)
	        startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");
		startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "message");
		characters(hd, ExceptionUtils.message(t));
		endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "message");
		startElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "statusCode");
		characters(hd, String.valueOf(restCall.getStatus()));
		endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "statusCode");

		// A WvcmException raised while reading this exception's details is logged at debug level
		// and not rethrown, so the rest of the error document is still written.
		if (t instanceof WvcmException) {
			try {
				formatWvcmException(hd, restCall, (WvcmException) t);
			} catch (WvcmException e) {
			    log.debug(e.getLocalizedMessage(), e);
			}
		}

	    if (nested)
	        endElement(hd, "http://open-services.net/xmlns/cm/1.0/",  "Error");

	}

	
	/**
	 * Writes cq:reasonCode, then cq:resource when one applies, then a nested Error for each nested
	 * exception, in that order.
	 */
	private void formatWvcmException(TransformerHandler hd, RestCall restCall, WvcmException e) throws SAXException, WvcmException {
		startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:reasonCode");
		characters(hd, e.getReasonCode().toString());
		endElement(hd, "cq:reasonCode");

		// The resource is cast to CqResource, and resources that CmApiUtils reports as new get no
		// cq:resource element.
		if (e.getResource() != null) {
			CqResource r = (CqResource) e.getResource();
			if (!CmApiUtils.isNewResource(r)) {
				AttributesImpl atts = new AttributesImpl();
				String link = URIUtils.getLink(restCall, r);
				// When no link can be built, cq:resource is still written, only without the
				// rdf:resource attribute.
				if (link != null) {
					atts.addAttribute("", "", "rdf:resource", "", link);
				}
				//no need to display the name of resource on reason code = not found
				if(e.getReasonCode() != WvcmException.ReasonCode.NOT_FOUND) {
					String displayName = CmApiUtils.displayName(r);
					// No cq:resource element is written when the resource has no display name.
					if (displayName != null) {
						startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:resource", atts);
						characters(hd, displayName);
						endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:resource");
					}
				}
			}
		}

		// Each nested exception goes back through formatError with nested true, so the recursion
		// between the two methods follows the whole exception tree.
		Throwable[] list = e.getNestedExceptions();
		if (e.getNestedExceptions() != null) {
			for (Throwable next : list)			
				formatError(hd, restCall, next, true);
		}

	}

	
}
