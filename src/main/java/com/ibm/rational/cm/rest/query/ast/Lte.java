/*
 * A less-than-or-equal term holding one property name and value.
 */
package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for LESS_EQUAL operator
 */
public class Lte extends Term {
  
  public Lte(String name, String value) {
    super(name, OperatorKind.LessThanOrEqual, value);
  }
  
}
