/*
 * Holds a parsed query as an ordered list of nodes, plus a sort property and a result limit that
 * callers read after parsing; the parser appends one term per condition and sets the sort
 * property.
 */
package com.ibm.rational.cm.rest.query.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds parameters used to configure queries
 */
public class Query extends java.util.ArrayList<Node> {
  
  /**
   * Null stands for no sort property, the default.
   */
  public final static String SORT_ORDER_UNSPECIFIED = null;

  /**
   * Zero stands for no limit, the default.
   */
  public final static int LIMIT_UNLIMITED = 0;

  private static final long serialVersionUID = 8567507489838703748L;

  private String sortProperty = SORT_ORDER_UNSPECIFIED;
  
  private int limit = LIMIT_UNLIMITED;
  
  public String getSortProperty() {
    return this.sortProperty;
  }

  public void setSortProperty(String sortProperty) {
    this.sortProperty = sortProperty;
  }
  
  public int getLimit() {
    return this.limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * Yields the term's property name, or an empty list for any other node kind.
   */
  private List<String> distinctNames(Node node) {
    List<String> names = new ArrayList<String>();
    if (node instanceof Term) {
      names.add(((Term) node).getPropertyName());
    } 
    return names;
  }

  
  /**
   * Return a list of the property names used in criteria 
   * @return list
   */
  public List<String> getDistinctPropertyNames() {
    // Names come in list order, one per term, so a property used in two terms is listed twice.
    List<String> names = new ArrayList<String>();
    for (Node node : this) {
      names.addAll(distinctNames(node));
    }
    return names;
  }
  
  public String toString() {

    String list = super.toString();
    return String.format("%s /sort=%s /limit=%d", list, this.sortProperty, this.limit);
  }

}
