package com.ibm.rational.cm.rest.query.ast;

/**
 * Term for LESS_THAN operator
 */
public class Lt extends Term {
  
  public Lt(String name, String value) {
    // The value is stored verbatim; toString renders it as "name < value".
    super(name, OperatorKind.LessThan, value);
  }
  
}
