/*
 * Builds a DOM document from SAX-style start, end and text calls, keeping a stack of open nodes
 * whose bottom entry is the document itself. startDocument must run first because it creates the
 * document and pushes it. Before that, startElement and endElement do nothing since the stack is
 * empty, while characters and processingInstruction would dereference a null node. Each
 * startElement appends a new element to the top node and pushes it, and each matching endElement
 * pops it. serialize and transform then write the finished tree as indented UTF-8 XML.
 */
package com.ibm.rational.cm.rest.response.writer.xsd;

import com.ibm.rational.cm.rest.controller.RestCall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Document builder: create a DOM document from SAX commands
 */
public class DocumentBuilder
{
    /**
     * Null until startDocument runs; getDocument and transform read it as it stands.
     */
    private Document         _doc          = null;
    /**
     * Top entry is the node that new children go into.
     */
    private Stack<Node>      _elementStack = new Stack<Node>();

    /**
     * Shared empty attribute list for callers that start elements without attributes.
     */
    public static final AttributesImpl  NO_ATTS = new AttributesImpl();

    private RestCall         _restCall = null;

    public DocumentBuilder(RestCall restCall)
    {
        _restCall = restCall;
    }

    public DocumentBuilder()
    {
    }

    public RestCall getRestCall()
    {
        return _restCall;
    }

    public String getBaseURL()
    {
        // Empty string when there is no RestCall, for example after the no-argument constructor.
        return _restCall != null ?_restCall.getServerContextUrl() : "";
    }

    /**
     * Null when the stack is empty, which is the case before startDocument.
     */
    private Node getCurrentNode()
    {
        if (! _elementStack.isEmpty())
        {
            return _elementStack.peek();
        }

        return null;
    }

    public void characters(char[] ch) throws SAXException
    {
        Node top = getCurrentNode();
        String string = new String(ch);

        // setTextContent replaces all existing children of the top node with one text node, so a
        // second call keeps only the last text. The whole array is used, unlike the SAX offset and
        // length form.
        top.setTextContent(string);
    }

    public void endDocument() throws SAXException
    {
	}

    /**
     * A non-empty argument must match the open node or the call does nothing; empty or null
     * arguments skip that check. The uri is compared with the node's namespace URI.
     */
    public void endElement(String uri, String localName, String name)
    {
        // Elements made by createElement have a null namespace URI and a null local name, so a
        // non-empty uri or localName never matches them. When all three arguments are empty, the
        // pop happens with no check, even when the top is the document.
        Node top = getCurrentNode();
        if (top != null)
        {
            if (uri != null && uri.length() > 0)
                if (! uri.equals(top.getNamespaceURI()))
                    return;

            if (localName != null && localName.length() > 0)
                if (! localName.equals(top.getLocalName()))
                    return;

            if (name != null && name.length() > 0)
                if (! name.equals(top.getNodeName()))
                    return;

            // Example: XsdWriter passes empty uri and localName with name "element", which equals
            // the nodeName of an element made by createElement("element"), so that element is
            // popped.
            _elementStack.pop();
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
	}

    /**
     * The instruction is appended to the open node.
     */
    public void processingInstruction(String target, String data)
    {
        // Throws a NullPointerException if called before startDocument, because the stack is still
        // empty.
        getCurrentNode().appendChild(_doc.createProcessingInstruction(target, data));
	}

    public void startDocument() throws ParserConfigurationException
    {
        javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // Each call makes a new empty document and pushes it on top of whatever the stack holds.
        _doc = builder.newDocument();
        _elementStack.push(_doc);
	}

    public void startElement(String uri, String localName, String name, Attributes atts)
    {
        Node top = getCurrentNode();
        if (top != null)
        {
            Element newElement = null;

            // With a namespace, name is used as the qualified name; without one, a plain element
            // with no local name is made.
            if (uri != null && uri.length() > 0)
                newElement = _doc.createElementNS(uri, name);
            else
                newElement = _doc.createElement(name);

            // atts must not be null. Attributes with no URI, such as the xmlns declarations from
            // addNamespace, are set by qualified name as plain attributes.
            for (int i = 0; i < atts.getLength(); i++)
            {
                String nsURI  = atts.getURI(i);
                String value = atts.getValue(i);

                if (nsURI != null && nsURI.length() > 0)
                    newElement.setAttributeNS(nsURI, atts.getQName(i), value);
                else
                    newElement.setAttribute(atts.getQName(i), value);
            }

            // Appending before pushing makes later elements nest inside this one until it is
            // ended.
            top.appendChild(newElement);
            _elementStack.push(newElement);
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
	}

    public Document getDocument()
    {
        return _doc;
    }

    /**
     * @return the document serialized as indented XML
     */
    public String serialize() throws TransformerException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Result result = new StreamResult(os);
        // Writes the whole document into the in-memory stream through the same path that transform
        // uses for any Result.
        transform(result);

        // Decoded with UTF-8, the encoding the transformer writes.
        return os.toString(StandardCharsets.UTF_8);
    }

    public void transform(Result result) throws TransformerException {
        DOMSource source = new DOMSource(_doc);

        // Without a stylesheet this transformer copies the tree unchanged, applying only the
        // output properties set below.
        Transformer xformer = TransformerFactory.newInstance().newTransformer();

        xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        xformer.setOutputProperty(OutputKeys.INDENT, "yes");
        xformer.transform(source, result);
    }

}
