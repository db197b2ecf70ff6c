package com.ibm.rational.cm.rest.handlers;

/**
 * Contains the different types of CQ Actions that are used within this API
 */
public enum ActionType {
	/**
	 * The int and the literal repeat the CREATE_ACTION_VALUE and CREATE_ACTION_LITERAL constants;
	 * keep both in step when changing either.
	 */
	CREATE(0,"create");

	public static final String CREATE_ACTION_LITERAL = "create";
	public static final int CREATE_ACTION_VALUE = 0;

	private int type;
	private String literal;
	private ActionType(int type, String literal) {
		this.type = type;
		this.literal = literal;
	}
	public int getType() {
        return type;
    }
	public String getLiteral() {
		return literal;
	}
	/**
	 * getName and toString both return the literal, so the lowercase form is what shows wherever
	 * this enum is printed.
	 */
	public String getName() {
		return getLiteral();
	}
	@Override
	public String toString() {
		return getLiteral();
	}
}
