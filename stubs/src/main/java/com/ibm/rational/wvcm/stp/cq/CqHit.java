/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import java.util.List;

import javax.wvcm.PropertyNameList;

import com.ibm.rational.wvcm.stp.StpLocation;

/** A full-text search hit: a record with its score and the matched fields. */
public interface CqHit {

	/** @return the record's name-based location (its last segment is the record id) */
	StpLocation getUserFriendlyLocation();

	/** @return the record's dbid-based location */
	StpLocation getStableLocation();

	/** @return the relevance score, higher is better */
	int getScore();

	/** @return the matched fields, parallel to getPropertyValues() */
	PropertyNameList getPropertyNames();

	/** @return the matched fields' values, parallel to getPropertyNames() */
	List<String> getPropertyValues();
}
