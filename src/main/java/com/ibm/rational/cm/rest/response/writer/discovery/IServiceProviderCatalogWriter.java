/*
 * Contract for content handlers that render the service provider catalog from one resource and a
 * list of member resources, with a generic lookup of the WVCM properties needed for a given
 * resource type.
 */
package com.ibm.rational.cm.rest.response.writer.discovery;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;

import java.io.IOException;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/*
 * Interface for discovery writer of the service provider catalog.
 */

public interface IServiceProviderCatalogWriter extends IContentHandler {
    
    public <T extends Resource> void sendResponse(RestCall restCall, final Resource resource, final ResourceList<T> resources) throws IOException, WvcmException;
    public <T extends Resource> PropertyRequestItem[] getPropertyRequestItems(Class<T> restypeAll);

}
