package com.ibm.rational.cm.rest.query.ast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract experssion consisting of a property name and a comparison operator.
 */
public abstract class Term extends Node {
  
  /**
   * Name of the property. 
   */
  private String propertyName;
  
  /**
   * List of values compared against the property (just one for all operators except IN operator)
   */
  private List<String> values = new ArrayList<String>(1);
  
  /**
   * Kind of the operator used in the term
   */
  private OperatorKind kind;
  
  /**
   * Instantiates a new term
   */
  protected Term(String name, OperatorKind kind, String value) {
    this.propertyName = name;
    this.kind = kind;
    // Single-value terms always hold exactly one value, so getValue is valid for them.
    addValue(value);
  }
  
  /**
   * Instantiates a new term that has its values (if any) added
   * later
   *  
   * @param name - name
   * @param kind - operator kind
   */
  protected Term(String name, OperatorKind kind) {
    this.propertyName = name;
    this.kind = kind;
  }
  
  /**
   * Getter for property name 
   * @return name
   */
  public String getPropertyName() {
    return this.propertyName;
  }
  
  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }
  
  /**
   * Getter for the first (single) value
   * @return value
   */
  public String getValue() {
    // Throws IndexOutOfBoundsException when no value has been added, as in an In term that is
    // still empty.
    return values.get(0);
  }
  
  /**
   * Getter for the list of values
   * @return list
   */
  public List<String> getValues() {
    return values;
  }
  
  /**
   * Adds a value to the list. No special formatting is applied to the value. 
   * @param value
   */
  public void addValue(String value) {
    // Null and duplicate values are appended as they are.
    values.add(value);
  }
  
  /**
   * Adds a string value to the list. If the string is not already enclosed in quotes, they
   * are added around the string.
   * 
   * @param value
   */
  public void setValue(String value) {
    // Only an exact leading and trailing quote counts as quoted. A lone "\"" satisfies both tests
    // and is added unchanged.
    if (value.startsWith("\"") && value.endsWith("\"")) {
      addValue(value);
    } else {
      addValue(java.lang.String.format("\"%s\"", value));
    }
  }
  
  /**
   * Converts and formats an integer value
   * @param value
   */
  public void setValue(Integer value) {
    // A null Integer throws NullPointerException here.
    addValue(value.toString());
  }

  /**
   * Converts and formats a boolean value
   * @param value
   */
  public void setValue(Boolean value) {
    addValue(value.toString());
  }
  
  /**
   * Encloses a URI value in angle brackets
   * @param value
   */
  public void setValue(URI value) {
    addValue(java.lang.String.format("<%s>",value.toString()));
  }


  public OperatorKind getOperatorKind() {
    return kind;
  }

  
  /**
   * Gets the text representation of the operator
   * 
   * @return operator
   */
  public String getOperator() {

    switch (kind) {
      case Equal: return "=";
      case NotEqual: return "!=";
      case LessThan: return "<";
      case LessThanOrEqual: return "<=";
      case GreaterThan: return ">";
      case GreaterThanOrEqual: return ">=";
      case In: return "in";
      // Unreachable while every OperatorKind has a case; a newly added kind would print "null".
      default: return null;
    }

  }
  
  public String toString() {

    return java.lang.String.format("%s %s %s", propertyName, getOperator(), getValue());

  }  
}
