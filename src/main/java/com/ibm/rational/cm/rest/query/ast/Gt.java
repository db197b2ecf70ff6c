package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for GREATER_THAN operator
 */
public class Gt extends Term {
  
  public Gt(String name, String value) {
    // The value is stored verbatim; toString renders it as "name > value".
    super(name, OperatorKind.GreaterThan, value);
  }
  
}
