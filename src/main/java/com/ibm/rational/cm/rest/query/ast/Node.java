package com.ibm.rational.cm.rest.query.ast;

/**
 * Abstract definition of a query component
 */
public abstract class Node {
}
