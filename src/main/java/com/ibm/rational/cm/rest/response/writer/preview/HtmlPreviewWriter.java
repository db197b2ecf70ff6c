/*
 * Renders a record preview from a PreviewData as an HTML 4.01 page. The page has a header table
 * with the type and record name, an open link, previous and next tab navigation, the user database
 * name and a localized page-of line. A properties table of the record's fields follows. Text taken
 * from the data goes through write, which HTML-escapes it. setContentType runs before the response
 * writer is fetched so the page is sent as UTF-8. writeProperties lays short fields out two per
 * row and gives long values a full row.
 */
package com.ibm.rational.cm.rest.response.writer.preview;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.presentation.FormField;
import com.ibm.rational.cm.rest.presentation.RecordTabData;
import com.ibm.rational.cm.rest.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class HtmlPreviewWriter
   {
   /**
    * These image paths are relative to a web application. Callers prefix them with a context path:
    * the servlet context here, and the Jazz context in the compact rendering writer.
    */
   private static final String IMAGE_BASE = "/_rcm-resources/images/";
   public static final String RECORD_IMAGE = IMAGE_BASE + "record.gif";
   public static final String DB_IMAGE = IMAGE_BASE + "db.gif";
   public static final String[] MIME_TYPES =
                                  { "text/html" };
   protected static final String STYLESHEET = "/_rcm-resources/stylesheet/preview.css";

   /**
    * Sends the escaped (input data) formatted HTML.
    * 
    * @param restCall
    * @throws IOException
    */
   public void sendResponse(RestCall restCall, PreviewData data) throws IOException
      {

      // Content type and UTF-8 encoding are set before getWriter is called, because a servlet
      // response ignores a character encoding set after its writer has been obtained.
      setContentType(restCall);

      final PrintWriter writer = restCall.getServletResponse().getWriter();
      writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
               + "\"http://www.w3.org/TR/html4/loose.dtd\">");
      writer.println("<html>");
      writer.println("<head>");
      writer.println("<meta http-equiv=\"content-type\" " + "content=\"text/html; charset=UTF-8\">");
      // link tag
      writer.println("<link rel=\"stylesheet\" href=\"" + restCall.getServletRequest().getContextPath() + STYLESHEET
               + "\" type=\"text/css\">");
      writer.print("<link rel=\"icon\" type=\"image/vnd.microsoft.icon\" href=\"");
      writer.print(restCall.getServletRequest().getContextPath() + "/_rcm-resources/clearquest.ico");
      writer.println("\">");
      // title
      writer.print("<title>");
      // The type name and record name, separated by a space, form both the window title and the h1
      // heading.
      write(writer, data.getTypeName());
      writer.print(" ");
      write(writer, data.getRecordName());
      writer.println(" - IBM Rational ClearQuest</title>");

      writer.println("</head>");
      writer.println("<body>");
      writer.println("<table class=\"header\"><tr><td>");

      // title
      writer.print("<h1>");
      write(writer, data.getTypeName());
      writer.print(" ");
      write(writer, data.getRecordName());
      writer.println("</h1>");
      // open link
      writer.print("<a href=\"");
      write(writer, data.getRecordUri());
      writer.print("\" target=\"_blank\">");
      writer.print(restCall.clientMessages().getString("open"));
      writer.println("</a>");
      writer.println("</td><td class=\"navigation\">");

      final RecordTabData tabData = data.getTabData();
      // previous link
      final String prev = restCall.clientMessages().getString("prev");
      // Without a previous tab, the label is shown in a disabled span instead of a link; the next
      // link below follows the same rule.
      if (tabData.hasPrevious())
         {
         writer.print("<a href=\"");
         write(writer, data.getPreviousLink());
         writer.print("\">");
         write(writer, prev);
         writer.println("</a>");
         }
      else
         {
         writer.println("<span class=\"disabled\">");
         write(writer, prev);
         writer.println("</span>");
         }
      writer.print(" | ");

      // Tab name
      writer.print("<span class=\"tabName\">");
      write(writer, tabData.getTabName());
      writer.print("</span>");
      writer.print(" | ");

      // Next link
      final String next = restCall.clientMessages().getString("next");
      if (tabData.hasNext())
         {
         writer.print("<a href=\"");
         write(writer, data.getNextLink());
         writer.print("\">");
         write(writer, next);
         writer.println("</a>");
         }
      else
         {
         writer.print("<span class=\"disabled\">");
         write(writer, next);
         writer.println("</span>");
         }

      writer.println("</td></tr>");

      writer.println("<tr><td>");
      {
      // Database
      writer.print("<h2>");
      // The database image comes from this web application's context path. Its alt text is the
      // localized short label for a user database, followed by the repository name of the call's
      // user database.
      final String dbUri = restCall.getServletRequest().getContextPath() + DB_IMAGE;
      writeImage(writer, dbUri, restCall.clientMessages().getString("CqRestUriHandler.userDatabaseShort"));
      write(writer, restCall.getUserDb().stpLocation().getRepo());
      writer.println("</h2>");
      }
      writer.println("</td>");
      // Page number
      writer.print("<td class=\"navigation\">");
      String pageOf = restCall.clientMessages().getString("pageOf");
      // The tab index is zero-based, so it is shifted by one for display: index 0 of 3 tabs passes
      // "1" and "3" to the localized pageOf pattern.
      write(writer, MessageFormat.format(pageOf,
               new String[]
                  { "" + (data.getTabData().getIndex() + 1), "" + data.getTabData().getTabCount() }));
      writer.println("</td></tr>");
      writer.println("</table>");

      writer.println("<table class=\"properties\">");
      writeProperties(writer, data);
      writer.println("</table>");

      writer.println("</body>");
      writer.println("</html>");
      // Status 200 is set after the whole page has been printed.
      restCall.setStatus(HttpServletResponse.SC_OK);

      }

   /**
    * Writes an image tag.
    * 
    * @param writer
    * @param href the link
    * @param altText
    */
   private void writeImage(PrintWriter writer, String href, String altText)
      {
      // The alt text is escaped but href is printed as given, so callers pass a ready URL.
      writer.print("<img alt=\"");
      write(writer, altText);
      writer.print("\" src=\"");
      writer.print(href);
      writer.print("\">");
      }

   /**
    * Set reponse content type
    * 
    * @param restCall
    */
   public void setContentType(RestCall restCall)
      {
      restCall.getServletResponse().setContentType("text/html");
      restCall.getServletResponse().setCharacterEncoding("UTF-8");
      }

   /**
    * Writes the Fields when rending HTML format.
    * 
    * 
    * @param writer
    * @param data
    */
   protected void writeProperties(PrintWriter writer, PreviewData data)
      {
      // Each table row holds four cells: a name and value on the left and a name and value on the
      // right. nextColumn records which half the next short field fills.
      Column nextColumn = Column.LEFT;

      // Form fields are read from the start of their list while results start at
      // getDisplayStartIndex, so result i is labelled by form field i minus that index. The form
      // field list needs at least as many entries as the results shown, or next() throws.
      final Iterator<FormField> formFieldIter = data.getTabData().getFormFields().iterator();
      for (int i = data.getDisplayStartIndex(); i < data.getResults().size(); ++i)
         {
         final Set<String> valueSet = data.getResults().get(i);
         final String name = formFieldIter.next().getFormLabel();

         // A single value is shown as is, several values as a list
         String value;
         // A set with one value shows that value; empty and multi-value sets show the set's
         // toString form, such as [a, b] for standard sets.
         if (valueSet.size() == 1)
            {
            value = valueSet.iterator().next();
            }
         else
            {
            value = valueSet.toString();
            }

         // A value over 40 characters takes a whole row: a name cell plus a value cell spanning
         // three columns.
         if (value.length() > 40)
            {
            // Long line, moves in a row by itself
            // Did the other column stop in a half way
            // row?
            if (nextColumn == Column.RIGHT)
               {
               // If a short field already filled the left half, that row is closed with an empty
               // two-column cell first.
               writer.println("<td class=\"value\" colspan=\"2\"></td></tr>");
               }
            writer.print("<tr><td class=\"name\">");
            write(writer, name);
            writer.print("</td><td colspan=\"3\" class=\"value\">");
            write(writer, value);
            writer.println("</td></tr>");
            // After a full-width row, the next field starts a new row.
            nextColumn = Column.LEFT;
            }
         else
            {
            // Short prpoerty - put it in one of two
            // columns.
            if (nextColumn == Column.LEFT)
               {
               // Start the row
               writer.print("<tr>");
               }
            writer.print("<td class=\"name\">");
            write(writer, name);
            writer.print("</td><td class=\"value\">");
            write(writer, value);
            writer.println("</td>");

            // After a left-half field the next short one goes right; after a right-half field the
            // row is closed. For short, long, short: the first opens a row on the left, and the
            // long one pads and closes that row, then takes its own. The last opens a new row,
            // which the padding after the loop closes.
            switch (nextColumn)
               {
                  // The next column is the one on
                  // the left
               case LEFT:
                  nextColumn = Column.RIGHT;
                  break;
               // The next column is on the
               // right, terminate the row
               case RIGHT:
                  writer.println("</tr>");
                  nextColumn = Column.LEFT;
                  break;
               default:
                  break;
               }
            }
         }

      // Did the columns stop in a half way
      // row?
      if (nextColumn == Column.RIGHT)
         {
         // A row left half full at the end is padded, so every row has four cells.
         writer.println("<td class=\"value\" colspan=\"2\"></td></tr>");
         }
      }

   /**
    * Writes the HTML-escaped text.
    * 
    * @param writer
    * @param s
    */
   protected void write(PrintWriter writer, final String s)
      {
      writer.write(StringUtils.escapeHTML(s));
      }

   /**
    * Column side.
    * 
    */
   protected static enum Column
      {
      LEFT, RIGHT
      }

   }
