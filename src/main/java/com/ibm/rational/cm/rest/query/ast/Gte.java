/*
 * A greater-than-or-equal term holding one property name and value.
 */
package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for GREATER_EQUAL operator
 */
public class Gte extends Term {
  
  public Gte(String name, String value) {
    super(name, OperatorKind.GreaterThanOrEqual, value);
  }
  
}
