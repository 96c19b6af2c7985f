package com.telnerex.app.update;

/**
 * Rewrites a primary key value; instances come from CvKeyModifierFactory.
 */
public interface CvKeyModifier
{
	/**
	 * Produces the modified value from the passed in value
	 * The passed in value will always be non null and should validate
	 * All conditions
	 *
	 * @param value the value
	 * @return the modified string
	 */
	String getModifiedValue (String value);
}
