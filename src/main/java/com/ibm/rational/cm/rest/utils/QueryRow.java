package com.ibm.rational.cm.rest.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * The QueryRow is an intermediate object to collect data for a query
 *
 */

public class QueryRow
{
	public enum Type
	{
		RESOURCE, RESOURCE_LIST, RECORD_TYPE, MULTI_VALUE_STRING
	};

	/**
	 * Both maps are created lazily, so null means nothing was added yet.
	 */
	Map<String, QueryRowData>	   children	       = null;
	/**
	 * Keyed by field name, then by dbid, to the rows of that nested field.
	 */
	Map<String, Map<Long, QueryRow>>	sub	  = null;
	QueryRowData	resourceTypeInfo = null;
	Type	         type;
	String	         uri;
	String	         title;
	String           parentURI = null;
	String           timeStamp = null;


	public QueryRowData getResourceTypeInfo()
	{
		return resourceTypeInfo;
	}

	public void setResourceTypeInfo(QueryRowData resourceTypeInfo)
	{
		this.resourceTypeInfo = resourceTypeInfo;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public QueryRow.Type getType()
	{
		return type;
	}

	public void setType(QueryRow.Type type)
	{
		this.type = type;
	}

	/**
	 * Never returns null, because the map is created on first access.
	 */
	public Map<String, QueryRowData> getChidren()
	{
		checkChildrenMap();
		return children;
	}

	public void addChildren(String fieldName, QueryRowData data)
	{
		checkChildrenMap();
		children.put(fieldName, data);
	}

	public boolean isData()
	{
		return false;
	}

	/**
	 * get sub or nested info of a field
	 */
	public Map<Long, QueryRow> getSubFields(String fieldName)
	{
		checkSubFieldsMap();
		// Returns null when the field has no nested rows.
		return sub.get(fieldName);
	}

	/**
	 * get all sub or nested info
	 */
	public Map<String, Map<Long, QueryRow>> getSubFields()
	{
		checkSubFieldsMap();
		return sub;
	}

	public void addSubFields(String fieldName, Map<Long, QueryRow> map)
	{
		checkSubFieldsMap();
		sub.put(fieldName, map);
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("direct field values:\n{");
		if (children != null)
		{
			for (QueryRowData data : children.values())
			{
				buffer.append(data);
				buffer.append("\n");
			}
		}
		buffer.append("}\n");

		buffer.append("Nested Fields:\n {");
		if (sub != null)
		{
			for (String fieldName : sub.keySet())
			{
				buffer.append(fieldName);
				buffer.append(":");
				// Kept in insertion order, since the maps are LinkedHashMaps.
				for (Long id : sub.get(fieldName).keySet())
				{
					buffer.append("dbid: ");
					buffer.append(id);
					buffer.append(sub.get((fieldName)).get(id));
				}
			}
		}
		buffer.append("}\n");

		return (buffer.toString());
	}

	/**
	 * make sure there is a map of children
	 */
	private void checkChildrenMap()
	{
		if (children == null)
		{
			children = new LinkedHashMap<String, QueryRowData>();
		}
	}

	/**
	 * make sure there is a map for the sub fields
	 */
	private void checkSubFieldsMap()
	{
		if (sub == null)
		{
			sub = new LinkedHashMap<String, Map<Long, QueryRow>>();
		}
	}

	/**
	 * if is the query when return the uri of resource, set it as title for return data. This is for support OSLC property
	 * "title"
	 *
	 *
	 */
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * set the parent uri for nested fields
	 *
	 * @param parentURI
	 */
	public void setParentURI(String parentURI)
	{
		this.parentURI = parentURI;
	}

	public String getParentURI()
	{
		return parentURI;
	}

	/**
	 * check if there are information about the direct children in this object
	 *
	 * @return true if there are direct children other than the special inline property
	 */
	public boolean hasChildren()
	{
		if (children != null)
		{
			// A row holding the inline marker counts as having no children, even if other entries
			// exist.
			return (children.isEmpty()) ? false : !children.containsKey(PropertyUtils.OSLC_RCM_SPECIAL_INLINE_PROPERTY);
		}
		else
		{
			return false;
		}
	}

	/**
	 * check if there are information about the nested children in this object
	 *
	 * @return true if there are nested fields
	 */
	public boolean hasSubFields()
	{
		if (sub != null)
		{
			return (sub.isEmpty()) ? false : true;
		}
		else
		{
			return false;
		}
	}


	public String getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}
