package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.UnsupportedMediaTypeException;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqAttachmentFolder;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.Folder;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * /attachment
 *
 * A HTTP GET to /attachment
 *
 *  Returns the attachments held in an attachment field of a record.
 *
 * A HTTP POST to /attachment
 *
 *  The multipart body should contain files.
 *  Optionally a field called "description" can be added to give some information about the attached files.
 *
 *  If the request is successful an HTTP response with a 201 status code will be returned. In addition, the HTTP Location
 *  header field will contain a URI of the attachment field.
 *
 *  If no files were listed, the request (HTTP POST) will fail with a 400 status code.
 *
 * A HTTP GET to /attachment/{attachment-id}
 *
 *  {attachment-id} -  The ID of the attachment
 *
 *  Returns the attachment file.
 *
 */
public class AttachmentHandler extends CqRestUriHandler
{

    public static final String URI = "attachment";
    public static final String RESOURCE_TYPE = "cq-attachment";
    public static final HttpMethod [] ALLOWED_METHODS_RESOURCE = new HttpMethod[] {HttpMethod.GET };
    public static final HttpMethod [] ALLOWED_METHODS_COLLECTION = new HttpMethod[] {HttpMethod.GET, HttpMethod.POST };

    public static final String CONTENT_DISPOSITION_RESPONSE_HEADER = "Content-Disposition";
    public static final String USER_AGENT_REQUEST_HEADER = "User-Agent";
    public static final String APPLICATION_X_DOWNLOAD_CONTENT_TYPE = "application/x-download";

    /**
     * Used both for reading and for writing attachments; STABLE_LOCATION must stay here because
     * getUniqueResourceIdentifier builds ids from the stable location.
     */
    public static final PropertyName<?>[] ATTACHMENT_PROPERTIES = { CqAttachment.FILE_NAME,
        CqAttachment.FILE_SIZE, CqAttachment.DESCRIPTION, CqAttachment.DISPLAY_NAME, CqAttachment.STABLE_LOCATION };

    private static final PropertyRequestItem [] ATTACHMENT_FOLDER_PROPERTIES = {
        CqAttachmentFolder.ATTACHMENT_LIST.nest(ATTACHMENT_PROPERTIES) };

    private Log log            = LogFactory.getLog(AttachmentHandler.class);


    /**
     * Constructs the attachment handler.
     */
    public AttachmentHandler()
    {
        super();
    }

    @Override
    public void doGetCollection(RestCall restCall) throws Exception
    {
        IResourceWriter writer = restCall.getResourceWriter();
        // The attachment field name is the id of the parent handler's URI segment, and the record
        // id is the id of the grandparent's.
        String fieldName = restCall.getResourceIdForHandler(getParentHandler());
        String recordId = restCall.getResourceIdForHandler(getParentHandler().getParentHandler());

        CqRecord record = CmApiUtils.toRecord(recordId, restCall);

        CqRecord.FieldName<CqAttachmentFolder> field = new CqRecord.FieldName<CqAttachmentFolder>(fieldName);
        // The writer may adjust which folder properties are requested, so the request is built
        // through it instead of directly.
        PropertyRequest attachmentPropertyRequest = writer.buildPropertyRequest(ATTACHMENT_FOLDER_PROPERTIES);
        PropertyRequest readRequest = new PropertyRequest(CqRecord.DISPLAY_NAME, field.nest(attachmentPropertyRequest));

        record = (CqRecord) record.doReadProperties(readRequest);

        String title = title(record, fieldName);

        // Reads the folder back from the value returned by doReadProperties; the proxy from before
        // the read holds no field values.
        ResourceList<CqAttachment> attachmentList = record.getProperty(field).getAttachmentList();

        writer.sendResponse(restCall, title, attachmentList, ATTACHMENT_PROPERTIES, CqAttachment.FILE_NAME);

    }

    /**
     * Example: a record displayed as "ABC00000001" with field "Attachments" gives "ABC00000001:
     * Attachments".
     */
    protected String title(CqRecord record, String fieldName) throws WvcmException
    {
        StringBuilder title = new StringBuilder();
        title.append(CmApiUtils.displayName(record));
        title.append(": ");
        title.append(fieldName);
        return title.toString();
    }

    @Override
    public void doGetResource(RestCall restCall, String resource) throws Exception
    {
        CqAttachment cqAttachment = (CqAttachment) fetchCqResource(restCall, resource);

        // Only the file name is needed here, for the Content-Disposition header; the content
        // itself is streamed separately.
        PropertyRequest request = new PropertyRequest(
        CqAttachment.FILE_NAME);

        cqAttachment = (CqAttachment) cqAttachment.doReadProperties(request);

        // Headers have to be set before doReadContent starts writing to the output stream, since
        // headers cannot change once the response is committed.
        setFileDownloadResponseHeaders(cqAttachment.getFileName(), restCall);

        // writes attachment to output stream
        cqAttachment.doReadContent(restCall.getServletResponse().getOutputStream(),
        null);

        // The status is set after the body has been streamed, so it only takes effect if the
        // response is not yet committed.
        restCall.setStatus(HttpServletResponse.SC_OK);

    }

    @Override
    protected Object fetchCqResource(RestCall restCall, String resource) throws WvcmException, RestException
    {
        // Record and attachment ids both have the form "number-number", the format
        // getUniqueResourceIdentifier produces, and each half is parsed as a long.
        String recordId = URIUtils.findResourceId(restCall);
        String [] recordIdSplit = recordId.split("-");
        String [] resourceSplit = resource.split("-");
        // Anything that does not split into exactly two parts on "-" is answered with 400 instead
        // of being looked up.
        if (recordIdSplit.length == 2 && resourceSplit.length == 2)
        {
            StpLocation attachmentLocation = CmApiUtils.attachmentLocation(
                    restCall.getUserDb(),
                    StringUtils.toLong(recordIdSplit[0], restCall),
                    StringUtils.toLong(recordIdSplit[1], restCall),
                    StringUtils.toLong(resourceSplit[0], restCall),
                    StringUtils.toLong(resourceSplit[1], restCall) );

            return restCall.getProvider().cqAttachment(attachmentLocation);
        }
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    public void doPostCollection(RestCall restCall) throws Exception
    {
        HttpServletRequest request = restCall.getServletRequest();

        // Only multipart requests are handled; any other is answered with 415.
        boolean isMulti = ServletFileUpload.isMultipartContent(request);

        // If the request is multipart, store the file in the temporary directory.
        if (isMulti) {

            String description = null;
            List<File> files = new ArrayList<File>();

            DiskFileItemFactory factory = new DiskFileItemFactory();
            String serverTemp = SessionManager.getInstance().getTemporaryAttachmentServerDirectory();
            File tempDir = new File(serverTemp);

            // Make sure the directory exists.
            if (tempDir == null || !tempDir.exists() || !tempDir.isDirectory()){
                throw new RestException(HttpServletResponse.SC_FORBIDDEN,
                        restCall.clientMessages().getString("AttachmentHandler.tempNotSpecifiedOrDoesntExist"));
            }
            // Uploaded items are spooled into the configured temporary directory, which must exist
            // and be a directory, or the request is refused with 403.
            factory.setRepository(tempDir);
            ServletFileUpload upload = new ServletFileUpload(factory);
            // Each upload writes its files into a new directory of its own, so uploads of the same
            // file name never share a path.
            File uploadDir = Files.createTempDirectory(tempDir.toPath(), "upload").toFile();
            try {
                List<FileItem> items = upload.parseRequest(request);
                Iterator<FileItem> iterator = items.iterator();

                while (iterator.hasNext()) {
                    FileItem item = iterator.next();
                    if(item.isFormField()){
                        // Matched without regard to case; if "description" appears more than once, the
                        // last value wins and is applied to every file.
                        if(item.getFieldName().equalsIgnoreCase("description")){
                            description = item.getString();
                        }
                    } else{
                        // Keep only the last name segment so the file stays inside the upload's directory.
                        File tempFile = new File(uploadDir,new File(item.getName()).getName());
                        // The file is written before the duplicate check, so a repeated name
                        // overwrites the earlier file of this upload; the 409 leaves the cleanup to
                        // the finally block below.
                        item.write(tempFile);
                        if(files.contains(tempFile)){
                            throw new RestException(HttpServletResponse.SC_CONFLICT,
                                    restCall.clientMessages().getString("AttachmentHandler.multipleSameAttachment"));
                        }
                        files.add(tempFile);
                    }
                }

                // A multipart request that holds only form fields and no files ends with 400.
                if (!files.isEmpty()) {

                    String recordId = URIUtils.findResourceId(restCall);
                    CqRecord record = CmApiUtils.toRecord(recordId, restCall);
                    String attachmentFieldName = restCall.getResourceIdForHandler(getParentHandler());
                    PropertyRequestItem attachmentPropertyRequestItem = CmApiUtils
                            .constructFieldNamePropertyRequestItem(attachmentFieldName);
                    // modify action
                    CqAction cqAction = CmApiUtils.findModifyAction(restCall, record, null);
                    // setAction only marks the proxy; the record is put in the modify state by the
                    // HOLD write that follows.
                    record = record.setAction(cqAction);

                    CqAttachment[] attachments = new CqAttachment[files.size()];
                    int i = 0;
                    try {
                        // HOLD keeps the record under the modify action so each attachment can be
                        // added, and everything is committed together by doDeliver.
                        record = (CqRecord)record.doWriteProperties(new PropertyRequest(CqRecord.DISPLAY_NAME,
                                attachmentPropertyRequestItem), CqProvider.HOLD);

                        String title = title(record, attachmentFieldName);
                        CqFieldValue<?> field = record.getFieldInfo(new CqRecord.FieldName(attachmentFieldName));
                        for(File attFile : files){
                            // Each attachment location is the folder location plus the file's own
                            // name, which is why file names must be unique within one request.
                            StpLocation aLoc = (StpLocation) ((Folder)field.getValue()).location().child(attFile.getName());

                            CqAttachment attachment = record.cqProvider().cqAttachment(aLoc);
                            attachment.setDescription(description);
                            attachment = attachment.doCreateAttachment(attFile.getAbsolutePath(),
                                    new PropertyRequest(ATTACHMENT_PROPERTIES),
                                    CqProvider.AUTO);

                            attachments[i] = attachment;
                            i++;
                        }


                        // Deliver the modify action.
                        record = (CqRecord)record.doDeliver(new PropertyRequest(ATTACHMENT_FOLDER_PROPERTIES));

                        String location = URIUtils.getFieldLink(restCall, record, attachmentFieldName);
                        restCall.setLocationHeader(location);
                        restCall.setStatus(HttpServletResponse.SC_CREATED);

                        // One attachment is returned as a single resource and several as a titled
                        // list; the empty case cannot happen because files is non-empty.
                        if(attachments.length == 1){
                            restCall.getResourceWriter().sendResponse(restCall, attachments[0], ATTACHMENT_PROPERTIES, CqAttachment.FILE_NAME );
                        }else if(attachments.length > 1){
                            ResourceList<CqAttachment> resources = restCall.getProvider()
                                    .resourceList(attachments);
                            restCall.getResourceWriter().sendResponse(restCall, title, resources, ATTACHMENT_PROPERTIES, CqAttachment.FILE_NAME );
                        }

                    } catch (WvcmException e) {
                        // ensure action not held
                        record.doRevert(null);
                        throw e;
                    }

                } else {
                    throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                            restCall.clientMessages().getString("AttachmentHandler.noAttachmentsSpecified"));
                }
            } finally {
                // Delete the upload's temporary files and their directory after they have been used
                // or on failure.
                for (File file : uploadDir.listFiles()) {
                    file.delete();
                }
                uploadDir.delete();
            }
        } else {
            throw new UnsupportedMediaTypeException(restCall);
        }
    }

    @Override
    public Log getLogger()
    {
        return log;
    }

    @Override
    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    @Override
    public String getUri()
    {
        return URI;
    }
    /**
     * Generate the identifier of the resource, which is the last segment of the parent
     * of its stable location and the last segment of its stable location, joined by "-".
     */
    @Override
    public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException
    {
        // Example: a stable location whose last two segments are "16777224" and "33554435" gives
        // the id "16777224-33554435".
        StpLocation location = CmApiUtils.stableLocation(resource);
        StringBuilder id = new StringBuilder();
        id.append(location.parent().lastSegment());
        id.append("-");
        id.append(location.lastSegment());
        return id.toString();
    }

    private void setFileDownloadResponseHeaders(String filename, RestCall restCall) throws UnsupportedEncodingException{
        //Use content type for "downloading"
        restCall.getServletResponse().setContentType(AttachmentHandler.APPLICATION_X_DOWNLOAD_CONTENT_TYPE);

        //URL encode the file name
        filename = URLEncoder.encode(filename,"UTF-8");
        //Remove '+' added for spaces.
        filename = filename.replaceAll("\\+", "%20");

        //IE gets a plain filename parameter; other clients get the RFC 2231 encoded form.
        if(isIE(restCall.getServletRequest())){
            restCall.getServletResponse().setHeader(AttachmentHandler.CONTENT_DISPOSITION_RESPONSE_HEADER,
                    "attachment; filename=" + filename);
        }else{
            restCall.getServletResponse().setHeader(AttachmentHandler.CONTENT_DISPOSITION_RESPONSE_HEADER,
                    "attachment; filename*=utf-8''" + filename);
        }

    }

    /**
     * If the request header <code>User-Agent</code> contains <code>Mozilla/4.0 (compatible; MSIE</code> then this request used internet explorer as a client.
     * @param request The http servlet request.
     * @return whether this request was sent from ie.
     */
    private boolean isIE(HttpServletRequest request){
        String userAgent = request.getHeader(USER_AGENT_REQUEST_HEADER);
        // Only old MSIE user agents carrying this exact token match; a missing header counts as
        // not IE.
        if(userAgent != null && userAgent.contains("Mozilla/4.0 (compatible; MSIE")){
            return true;
        }
        return false;
    }

    @Override
    public HttpMethod[] getAllowedMethodsCollection() {
        return ALLOWED_METHODS_COLLECTION;
    }

    @Override
    public HttpMethod[] getAllowedMethodsResource() {
        return ALLOWED_METHODS_RESOURCE;
    }



}
