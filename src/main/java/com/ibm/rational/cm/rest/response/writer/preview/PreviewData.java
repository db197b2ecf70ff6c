package com.ibm.rational.cm.rest.response.writer.preview;

import com.ibm.rational.cm.rest.presentation.RecordTabData;
import com.ibm.rational.wvcm.stp.cq.CqQuery;

import java.util.List;
import java.util.Set;

/**
 * Preview Data represents the results of the preview query.
 * <p>
 * This data is a common model that can be used by all types of response writers.
 */
public class PreviewData
   {
   private String fRecordName;

   private String fRecordUri;

   private String fTypeName;

   private RecordTabData fTabData;

   /** Start index for the display fields. */
   private int fDisplayFieldStartIndex;

   /**
    * Field types used only with preview data.
    */
   private CqQuery.DisplayField.FieldType[] fieldTypes;

   /**
    * Contains the data to be displayed.
    * 
    * @see PreviewData
    */
   private List<Set<String>> results;

   /** The previous tab link. */
   private String previousLink;

   /** The next tab link. */
   private String nextLink;

   public PreviewData()
      {

      }

   public String getRecordName()
      {
      return fRecordName;
      }

   /**
    * 
    * @param recordName
    */
   public void setRecordName(String recordName)
      {
      fRecordName = recordName;
      }

   public String getRecordUri()
      {
      return fRecordUri;
      }

   /**
    * 
    * @param recordUri
    */
   public void setRecordUri(String recordUri)
      {
      fRecordUri = recordUri;
      }

   public String getTypeName()
      {
      return fTypeName;
      }

   /**
    * 
    * @param typeName
    */
   public void setTypeName(String typeName)
      {
      fTypeName = typeName;
      }

   public RecordTabData getTabData()
      {
      return fTabData;
      }

   /**
    * 
    * @param tabData
    */
   public void setTabData(RecordTabData tabData)
      {
      fTabData = tabData;
      }

   /**
    * This is the start index for the first field to be displayed.
    * 
    * @return the display fields start index
    */
   public int getDisplayStartIndex()
      {
      return fDisplayFieldStartIndex;
      }

   /**
    * @param displayStartIndex the displayFieldStartIndex to set
    */
   public void setDisplayStartIndex(int displayStartIndex)
      {
      fDisplayFieldStartIndex = displayStartIndex;
      }

   /**
    * @return the values
    */
   public List<Set<String>> getResults()
      {
      return results;
      }

   /**
    * @param values the values to set
    */
   public void setResults(List<Set<String>> values)
      {
      // The list is stored as given and not copied, so later changes by the caller show through.
      this.results = values;
      }

   /**
    * @param previousLink the previous link to set
    */
   public void setPreviousLink(String previousLink)
      {
      this.previousLink = previousLink;
      }

   /**
    * @return the previous tab link
    */
   public String getPreviousLink()
      {
      return previousLink;
      }

   /**
    * @param nextLink the next link to set
    */
   public void setNextLink(String nextLink)
      {
      this.nextLink = nextLink;
      }

   /**
    * @return the next tab link
    */
   public String getNextLink()
      {
      return nextLink;
      }

   /**
    * @return the fieldTypes
    */
   public CqQuery.DisplayField.FieldType[] getFieldTypes()
      {
      return fieldTypes;
      }
   
   public void setFieldTypes(CqQuery.DisplayField.FieldType[] fieldTypes)
      {
      this.fieldTypes = fieldTypes;
      }
   }
