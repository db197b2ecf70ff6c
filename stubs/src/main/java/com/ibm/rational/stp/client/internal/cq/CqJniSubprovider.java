/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import com.ibm.rational.wvcm.stp.cq.CqQuery;

/** Holder of the filter node class that saved and built query filters are made of. */
public class CqJniSubprovider {

	private CqJniSubprovider() {
	}

	/** A filter node combining operand filters with CONJUNCTION or DISJUNCTION. */
	public static class CqFilterNode implements CqQuery.Filter {

		private final CqQuery.Filter.Operation operation;
		private final CqQuery.Filter[] operands;

		/**
		 * @param operation CONJUNCTION or DISJUNCTION
		 * @param operands the combined filters (null means none)
		 */
		public CqFilterNode(CqQuery.Filter.Operation operation, CqQuery.Filter[] operands) {
			this.operation = operation;
			this.operands = operands == null ? new CqQuery.Filter[0] : operands.clone();
		}

		@Override
		public CqQuery.Filter.Operation getOperation() {
			return operation;
		}

		/** @return the number of operands */
		public int getOperandCount() {
			return operands.length;
		}

		/** @return the operands (a copy) */
		public CqQuery.Filter[] getOperands() {
			return operands.clone();
		}
	}
}
