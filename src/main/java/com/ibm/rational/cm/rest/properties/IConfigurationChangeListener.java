package com.ibm.rational.cm.rest.properties;

/**
 * Notified by CMConfiguration.configModified, first configAboutToChange and then configChanged, on
 * the calling thread.
 */
public interface IConfigurationChangeListener {
	/**
	 * This method will be called when the configuration has changed and should
	 * be reloaded. At this point access to the configuration after this call
	 * will return the new valid data. This call will not be made until after
	 * all the {@link #configAboutToChange} have been made.
	 * 
	 * @param source
	 *            the configuration object that sent the change message.
	 */
	void configChanged(CMConfiguration source);

	/**
	 * This method will be called when the configuration is about to chagne and
	 * should be reloaded. At this point access to the configuration returns the
	 * old data.
	 * 
	 * @param source
	 *            the configuration object that sent the change message.
	 */
	void configAboutToChange(CMConfiguration source);
}
