/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** One page of full-text search hits. */
public interface CqHitSet extends Iterable<CqHit> {

	/** @return the total number of hits */
	long totalHits();
}
