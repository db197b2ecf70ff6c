/*
 * Fills a fixed RDF/XML template with MessageFormat and writes it as one string, without the SAX
 * helpers of its base class.
 */
package com.ibm.rational.cm.rest.response.writer.discovery;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;

/*
 * Writes the root discovery document, which points to the service provider catalog
 * and names the OAuth domain.
 */

public class RootDiscoveryDocumentWriter extends AbstractXmlWriter {

  /**
   * Placeholders {0} to {2} are namespace URIs, {3} is this document's own URI and {4} the catalog
   * URI. {5} is the server context URL, used both as the OAuth domain and as the base of the
   * consumer-key URL.
   */
  public static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<rdf:Description xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\" xmlns:rdf=\"{0}\" "
      + "xmlns:dc=\"{1}\" xmlns:oslc_cm=\"{2}\" rdf:about=\"{3}\">\n"
      + "<oslc_cm:cmServiceProviders rdf:resource=\"{4}\"/>\n"
      + "<jfs:oauthDomain>{5}</jfs:oauthDomain> \n"
      + "<jfs:oauthRequestConsumerKeyUrl rdf:resource=\"{5}/oauth-request-consumer\" /> \n"
      + "</rdf:Description>\n";

  /**
   * Writes the root discovery document as RDF/XML, pointing to the given
   * service provider catalog.
   */
  public void sendResponse(RestCall restCall, String providerCatalogUri) throws IOException {

    // The template holds no apostrophes, which MessageFormat treats as quoting, so any added one
    // must be doubled.
    String filledXml = MessageFormat.format(DOCUMENT, new String[] {
        "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "http://purl.org/dc/terms/",
        "http://open-services.net/xmlns/cm/1.0/", restCall.getBaseRequestURI(), providerCatalogUri,
          restCall.getServerContextUrl()});

    restCall.getServletResponse().setContentType("application/rdf+xml");
    restCall.getServletResponse().setCharacterEncoding("UTF-8");

    // Closing the writer flushes it and closes the servlet output stream.
    OutputStreamWriter writer = new OutputStreamWriter(restCall.getServletResponse().getOutputStream(), "UTF-8");
    writer.write(filledXml);
    writer.close();
  }

  /**
   * An instance field that hides the static base-class array and advertises RDF/XML in place of
   * Atom.
   */
  protected String[] MIME_TYPES = {"application/xml", "text/xml", "application/rdf+xml"};

  @Override
  public String[] getContentTypes() {
    return MIME_TYPES;
  }

}
