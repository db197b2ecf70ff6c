/*
 * Unchecked exception QueryHelper throws for malformed query, property or namespace input.
 */
package com.ibm.rational.cm.rest.query;

public class InvalidQuerySyntax extends IllegalArgumentException
{
    private static final long	serialVersionUID	= 1L;

    public InvalidQuerySyntax(String msg)
    {
        super(msg);
    }
}
