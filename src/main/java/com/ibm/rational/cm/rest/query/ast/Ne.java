package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for NOT_EQUAL operator 
 */
public class Ne extends Term {
  
  /**
   * Instantiates a new "not equal" criterion
   * @param name  - name
   * @param value - value
   */
  public Ne(String name, String value) {
    // The value is stored as given, with no quoting applied, so the caller supplies any quotes or
    // brackets.
    super(name, OperatorKind.NotEqual, value);
  }
  
}
