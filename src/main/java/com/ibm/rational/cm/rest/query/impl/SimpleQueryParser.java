/*
 * Parses a query string such as a = 1 and b in [2, 3] /sort=a into a Query. parse cuts off a
 * trailing sort clause and records its property, then splits the rest at each "and" connector and
 * hands every piece to parseTerm. parseTerm tries the comparison pattern first and the IN pattern
 * second, mapping the captured operator to a term subclass. A piece that matches neither pattern,
 * or that leaves text after its match, throws InvalidQuerySyntax with a message from the call's
 * client messages.
 */
package com.ibm.rational.cm.rest.query.impl;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.Eq;
import com.ibm.rational.cm.rest.query.ast.Gt;
import com.ibm.rational.cm.rest.query.ast.Gte;
import com.ibm.rational.cm.rest.query.ast.In;
import com.ibm.rational.cm.rest.query.ast.Lt;
import com.ibm.rational.cm.rest.query.ast.Lte;
import com.ibm.rational.cm.rest.query.ast.Ne;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleQueryParser {
  
  private static final String S_EQ  = "=";
  private static final String S_NE  = "!=";
  private static final String S_LT  = "<";
  private static final String S_GT  = ">";
  private static final String S_LTE = "<=";
  private static final String S_GTE = ">=";

  /**
   * Regex for a backslash followed by a quote, so a quoted value may contain escaped quotes.
   */
  private static final String ESCAPED_QUOTE = "\\\"";

  /**
   * Property names use letters, digits, dot, hyphen, underscore and slash, with an optional colon
   * part and further slash-separated segments; only the outer group captures.
   */
  private static final String Q_PROP  = "([\\p{Alnum}[.\\-_//]]+(?::[\\p{Alnum}[.\\-_//]]+)?(?:/[\\p{Alnum}[.\\-_//(/\")]]+(?::[\\p{Alnum}[.\\-_//]]+))*)";
  
  /**
   * Anchored at the end, so only a sort clause that closes the string matches.
   */
  private static final Pattern Q_SORT = Pattern.compile(
      "\\p{Space}*" + // Optional leading spaces
      "/" +
      "\\p{Space}*" +
      "sort" +
      "\\p{Space}*" +
      "=" +
      "\\p{Space}*" +
      Q_PROP +
      "\\p{Space}*" + // Optional trailing spaces
      "$"
      );

  /**
   * Needs whitespace on both sides and is case-sensitive, so "AND" or "band" does not split terms.
   */
  private static final Pattern Q_CON = Pattern.compile(
      "\\p{Space}+" +       // Required leading spaces
      "(and)" +             // Connector and capture-group
      "\\p{Space}"          // Required trailing space
      );

  /**
   * "<" is listed before "<=", but in a<=1 the value cannot start with "=", so the regex
   * backtracks to "<=".
   */
  private static final String Q_OPER  = "\\p{Space}*(" + S_EQ  + "|" +   // Optional leading spaces
                                                          S_NE  + "|" +
                                                          S_LT  + "|" +
                                                          S_GT  + "|" +
                                                          S_LTE + "|" +
                                                          S_GTE + ")" +
                                        "\\p{Space}*";                    // Optional trailing spaces

  /**
   * Unsigned digit strings, true, false, a double-quoted string, or text in angle brackets; it
   * adds two capture groups, the outer one holding the whole value.
   */
  private static final String Q_VALUE = "(\\p{Digit}+|" +
                                        "true|" +
                                        "false|" +
                                        "\"(" + ESCAPED_QUOTE + "|[^\"])*\"|" +
                                        "<[^>]*>)";
 
  
  /**
   * Its first group captures the text between the brackets, such as 1, 2 from [1, 2].
   */
  private static final String Q_VALUE_LIST = "\\p{Space}*" +                  // Optional leading spaces
                                             "\\[" +                          // Required brackets
                                             "\\p{Space}*" +                  // Optional leading spaces
                                             "(" + Q_VALUE + "(" + "\\p{Space}*" + "," +
                                                                   "\\p{Space}*" + Q_VALUE +
                                                                   "\\p{Space}*" +
                                             ")*)" +
                                             "\\p{Space}*" +                  // Optional trailing spaces
                                             "\\]" +                          // Required brackets
                                             "\\p{Space}*";                   // Optional trailing spaces

  /**
   * Anchored only at the start; parseTerm rejects trailing text itself.
   */
  private static final Pattern Q_TERM = Pattern.compile(
      "^" +        // required begining of line
      "\\p{Space}*" +
      Q_PROP +
      Q_OPER +
      Q_VALUE);

  private static final Pattern Q_IN_TERM = Pattern.compile(
      "^" +        // required begining of line
      "\\p{Space}*" +
      Q_PROP +
      "\\p{Space}*" +
      "(in)" +
      "\\p{Space}*" +
      Q_VALUE_LIST);

  /**
   * Group 3 is the single value in Q_TERM and the whole bracketed list in Q_IN_TERM.
   */
  private static final int G_PROP_NAME = 1;
  private static final int G_OPERATOR = 2;
  private static final int G_VALUE = 3;

  
  private static Term parseTerm(RestCall restCall, String term) {

    Term parsed = null;
    
    Matcher match = Q_TERM.matcher(term);
    
    if (! match.find()) { 
      
      // See if this is an IN term
      match = Q_IN_TERM.matcher(term);
      
      if (match.find()) {
        
        // Trailing whitespace is allowed, but a in [1] x fails because x remains.
        if (match.end() < term.length()) { 
          String remainder = term.substring(match.end()).trim();
          if  (remainder.length() > 0 ) {
            String badTerm = restCall.clientMessages().getString("app.query.exceptions.term-error"); 
            throw new InvalidQuerySyntax(MessageFormat.format(badTerm, new String[] {term}));
          } 
        }
        
        parsed = new In(match.group(G_PROP_NAME));
      
        String list = match.group(G_VALUE);
        // Splits on commas with any surrounding spaces, so "1 , 2" gives 1 and 2.
        String[] items = list.split("\\p{Space}*,\\p{Space}*");
        for (String value : items) { 
          parsed.addValue(value);
        }
        
      } else {
        String badTerm = restCall.clientMessages().getString("app.query.exceptions.term-error"); 
        throw new InvalidQuerySyntax(MessageFormat.format(badTerm, new String[] {term}));
      }

      return parsed;
      
    } else {

      if (match.end() < term.length()) { 
        String remainder = term.substring(match.end()).trim();
        if  (remainder.length() > 0 ) {
          String badTerm = restCall.clientMessages().getString("app.query.exceptions.term-error"); 
          throw new InvalidQuerySyntax(MessageFormat.format(badTerm, new String[] {term}));
        } 
      }
      
      // The value keeps its quotes or brackets, so a = "x" stores "x" with its quotes.
      String value = match.group(G_VALUE);
  
      // Q_OPER captures only the six operators listed above, each mapped here to its term class.
      if (match.group(G_OPERATOR).equals(S_EQ)) {
  
        parsed = new Eq(match.group(G_PROP_NAME), value);
  
      } else if (match.group(G_OPERATOR).equals(S_NE)) {
  
        parsed = new Ne(match.group(G_PROP_NAME), value);
  
      } else if (match.group(G_OPERATOR).equals(S_LT)) {
  
        parsed = new Lt(match.group(G_PROP_NAME), value);
  
      } else if (match.group(G_OPERATOR).equals(S_GT)) {
  
        parsed = new Gt(match.group(G_PROP_NAME), value);
  
      } else if (match.group(G_OPERATOR).equals(S_LTE)) {
  
        parsed = new Lte(match.group(G_PROP_NAME), value);
  
      } else if (match.group(G_OPERATOR).equals(S_GTE)) {
  
        parsed = new Gte(match.group(G_PROP_NAME), value);
  
      } else {
        String badOp = restCall.clientMessages().getString("app.query.exceptions.operator-error"); 
        throw new InvalidQuerySyntax(MessageFormat.format(badOp, new String[] {match.group(G_OPERATOR)}));
      }
      
    }
    
    return parsed;
  }
    
  /**
   * An empty or blank query leaves one empty piece, which parseTerm rejects.
   */
  public static Query parse(RestCall restCall, String queryString) throws InvalidQuerySyntax {
    
    Query ast = new Query();
    
    // Cutting at the match start keeps the sort clause out of the last term.
    Matcher match = Q_SORT.matcher(queryString);
    while (match.find()) {
      queryString = queryString.substring(0, match.start());
      ast.setSortProperty(match.group(1));
    }

    match = Q_CON.matcher(queryString);

    int start = 0;
    // Each piece runs from the previous connector's end to the next connector's start; a = 1 and b
    // > 2 gives the pieces a = 1 and b > 2.
    while (match.find()) {
      ast.add(parseTerm(restCall, queryString.substring(start, match.start())));
      start = match.end();
    }

    // The text after the last connector, or the whole string when there is none, is the final
    // term.
    ast.add(parseTerm(restCall, queryString.substring(start)));
    
    return ast;

  }
  
}
