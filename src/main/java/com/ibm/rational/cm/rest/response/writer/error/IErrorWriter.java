/*
 * Contract for writers that report an error on a RestCall, given a Throwable, a plain message, or
 * a Throwable together with an alternate link.
 */
package com.ibm.rational.cm.rest.response.writer.error;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.presentation.AlternateLink;

import java.io.IOException;

public interface IErrorWriter extends IContentHandler
{

    public abstract void sendResponse(RestCall restCall, Throwable exception) throws IOException;

    public abstract void sendResponse(RestCall restCall, String message) throws IOException;

    public abstract void sendResponse(RestCall restCall, Throwable exception, AlternateLink alternateLink) throws IOException;

}
