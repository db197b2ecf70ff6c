package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for EQUAL operator 
 */
public class Eq extends Term {
  
  /**
   * Instantiates a new "equals" criterion
   * @param name  - name
   * @param value - value
   */
  public Eq(String name, String value) {
    // The value is stored as given, with no quoting applied, so the caller supplies any quotes or
    // brackets.
    super(name, OperatorKind.Equal, value);
  }
  
}
