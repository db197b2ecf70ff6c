/*
 * Decodes URL-encoded query parameters as UTF-8 and turns them into a parsed Query, a list of
 * property names, or a prefix-to-namespace map. The class keeps no state, and rejected entries
 * raise InvalidQuerySyntax carrying a message from the call's client messages.
 */
package com.ibm.rational.cm.rest.query;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.impl.SimpleQueryParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHelper
{
    static final public String QUERY_ENCODING       = "UTF-8";

    
    
    /**
     * URLDecoder also turns '+' into a space. A bad escape such as "%zz" raises its own
     * IllegalArgumentException, which passes through because only the encoding error is caught
     * here.
     */
    public Query parseInputQuery (RestCall restCall, String queryString) throws InvalidQuerySyntax
    {
        try
        {
            return SimpleQueryParser.parse(restCall, URLDecoder.decode(queryString, QUERY_ENCODING));
        }
        catch (UnsupportedEncodingException e)
        {
            // We should get a UTF-8 encoding here...
            throw new InvalidQuerySyntax(
                restCall.clientMessages().getString("app.query.exceptions.invalid-form"));
        }
    }

    public List<String> parsePropertyList(RestCall restCall, String propertyString) throws InvalidQuerySyntax
    {
      List<String> properties = new ArrayList<String>();
      String decoded = null;
      try {
        decoded = URLDecoder.decode(propertyString, QUERY_ENCODING);
      }
      catch (UnsupportedEncodingException e)
      {
          // We should get a UTF-8 encoding here...
          throw new InvalidQuerySyntax(restCall.clientMessages()
                  .getString("app.query.exceptions.invalid-property-list"));
      }

      // Commas with any surrounding whitespace separate entries: "dc:title , dc:id" gives two
      // names, and a trailing comma adds no empty entry.
      String[] split = decoded.split("\\p{Space}*,\\p{Space}*");
      for (int i = 0; i < split.length; i++) {

        String prop = split[i].trim();

        // Only the space character is tested, so "dc+title", which decodes to "dc title", is
        // rejected.
        if (prop.contains(" ")){
          // the prop is not legal. No spaces allowed
          throw new InvalidQuerySyntax(restCall.clientMessages()
              .getString("app.query.exceptions.invalid-property-list"));
        }

        properties.add(prop);

      }
      
      return properties;
    }
    
    
    public Map<String, String> parseNamespaceList(RestCall restCall, String namespaceString) throws InvalidQuerySyntax
    {
      Map<String, String> namespaces = new HashMap<String, String>();
      String decoded = null;
      try {
        decoded = URLDecoder.decode(namespaceString, QUERY_ENCODING);
      }
      catch (UnsupportedEncodingException e)
      {
          // We should get a UTF-8 encoding here...
          throw new InvalidQuerySyntax(restCall.clientMessages()
                  .getString("app.query.exceptions.invalid-property-list"));
      }

      String[] split = decoded.split("\\p{Space}*,\\p{Space}*");
      for (int i = 0; i < split.length; i++) {

        // Each entry must split into exactly two parts at '=': "a" and "a=b=c" fail, and so does
        // "a=" because its trailing empty part is dropped.
        String[] pair = split[i].trim().split("\\p{Space}*=\\p{Space}*");

        if (pair.length != 2){
          // the property is not legal. Expect to have = notation
          throw new InvalidQuerySyntax(restCall.clientMessages()
              .getString("app.query.exceptions.invalid-property-list"));
        }

        String pr = pair[0].trim();
        String ns = pair[1].trim();

        if (pr.contains(" ") || ns.contains(" ")){
          // the namespace is not legal. No spaces allowed
          throw new InvalidQuerySyntax(restCall.clientMessages()
              .getString("app.query.exceptions.invalid-property-list"));
        }

        // A repeated prefix overwrites the earlier namespace, so the last one wins.
        namespaces.put(pr, ns);
      }
      
      return namespaces;
    }
    
}
