package com.ibm.rational.cm.rest.response.writer.resource;

import javax.wvcm.PropertyNameList;

/**
 *	Utility methods for consistent handling
 *  of response resource properties.
 */
public class ResourceWriterUtils {

    /**
     *  True iff the property is one which should never be returned, even if
     *  specified (e.g., in a "select" query).
     */
    public static boolean isHidden(PropertyNameList.PropertyName<?> property) {
        // Linear scan over HIDDEN_PROPERTIES, which holds two entries; a null argument returns
        // false.
        for (PropertyNameList.PropertyName<?> nextHidden : IResourceWriter.HIDDEN_PROPERTIES) {
            if (nextHidden.equals(property)) return true;
        }
        return false;
    }

}
