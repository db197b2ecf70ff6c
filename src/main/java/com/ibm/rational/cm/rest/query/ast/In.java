/*
 * An IN term that starts with an empty value list, which the parser fills afterwards; it prints as
 * the property name, "in", then the bracketed values.
 */
package com.ibm.rational.cm.rest.query.ast;

import java.util.Iterator;

/**
 * Term for IN operator
 */
public class In extends Term {
  
  public In(String name) {
    super(name, OperatorKind.In);
  }
  
  public String toString() {
    StringBuilder value = new StringBuilder();
    value.append("[");
    Iterator<String> valueIterator = getValues().iterator();
    while (valueIterator.hasNext()) {
      String _value = valueIterator.next();
      value.append(_value);
      // The separator goes only between values, giving [1, 2].
      if (valueIterator.hasNext()) {
        value.append(", ");
      }
    }
    value.append("]");

    return java.lang.String.format("%s in %s", getPropertyName(), value);
  }
  
}
