package com.ibm.rational.cm.rest.utils;

/**
 * The value of one field in a query row: the field name, its value as text (null or "" when the
 * field is empty) and, for references, lists and record types, the URI and the kind of value
 * (see {@link QueryRow#getType()}). For a record type the value is the record type name.
 */
public class QueryRowData extends QueryRow
{
	/**
	 * Both fields may be null. The no-argument constructor leaves both unset.
	 */
	String fieldName;
	String value;

	/**
	 * Creates an empty entry; the field name is set later with {@link #setFieldName(String)}.
	 */
	public QueryRowData()
	{
	}

	/**
	 * @param fieldName the field name
	 * @param value the field value as text, may be null
	 */
	public QueryRowData(String fieldName, String value)
	{
		this.fieldName = fieldName;
		this.value = value;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * @return "name=value", with the type and URI when they are set
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// StringBuffer appends a null String as "null". For example, an unset value prints as
		// "Headline=null".
		buffer.append(fieldName).append('=').append(value);
		// The type and URI come from QueryRow and are appended only when set. A plain field prints
		// as just "name=value".
		if (type != null)
		{
			buffer.append(" type=").append(type);
		}
		if (uri != null)
		{
			buffer.append(" uri=").append(uri);
		}
		return buffer.toString();
	}
}
