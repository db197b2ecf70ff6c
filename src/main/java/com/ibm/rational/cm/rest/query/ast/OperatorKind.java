package com.ibm.rational.cm.rest.query.ast;

/** 
 * Kinds of operators used in query terms
 */
public enum OperatorKind {
  /**
   * Equality
   */
  Equal,
  /**
   * Not-equal
   */
  NotEqual,
  /**
   * Less-than
   */
  LessThan,
  /**
   * Less-than or equal
   */
  LessThanOrEqual,
  /**
   * Greater-than
   */
  GreaterThan,
  /**
   * Greater-than or equal
   */
  GreaterThanOrEqual,
  /**
   * In-expression
   */
  In
}
