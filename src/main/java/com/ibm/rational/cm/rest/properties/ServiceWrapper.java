package com.ibm.rational.cm.rest.properties;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a superclass for implementation all wrapper service classes
 * 
 * depending on OSGi/DS classes causes using these classes (properly handled by
 * the OSGi runtime, but not otherwise) to be inoperative when not running under
 * OSGi. By providing a wrapper around these interfaces using reflection, we
 * avoid these cause issues when not run in an OSGi environment.
 */

public abstract class ServiceWrapper {
	/**
	 * The actual service object whose methods are invoked by reflection.
	 */
	protected Object m_service = null;

	/**
	 * Logger object for this class.
	 */
	private Log log = LogFactory.getLog(ServiceWrapper.class);

	/**
	 * Create the wrapper around a service.
	 * 
	 * This will try and invoke the methods on the object passed in by
	 * reflection for the methods defined in the interface that we are wrapping,
	 * but there is no check to ensure that the object is of this type. The call
	 * doesn't actually do anything but store the reference for later use.
	 * <p>
	 * This should be done in the subclass constructors, to ensure that the
	 * correct parameters are passed in.
	 * 
	 * @param service
	 *            the Object that is the instance of the service implementation
	 */
	public ServiceWrapper(Object service) {
		m_service = service;
	}

	/**
	 * This will invoke the method on the service object.
	 * 
	 * It will find the method that has the matching name using the class of the
	 * objects in the parameter list. This means that the object that is in the
	 * list must match the parameter of the method on the service interface
	 * <em>exactly</em>.
	 * 
	 * @param methodName
	 *            the name of the method to be called
	 * @param args
	 *            the objects to be used as parameters to the method
	 * @return the return value of the method, null if there is no return value
	 *         or a problem occurred
	 */
	protected Object invoke(String methodName, Object... args) {
		try {
			// The lookup uses the exact runtime classes of the arguments, so a method declared
			// with a supertype or primitive parameter is not found; a null argument makes
			// toClassArray throw, and that is caught below too.
			Method m = m_service.getClass().getMethod(methodName, toClassArray(args));
			// Any failure, including an exception thrown by the service method itself, is logged
			// and turned into a null result, so callers cannot tell it apart from a real null
			// return.
			return m.invoke(m_service, args);
		} catch (Exception e) {
			// consume the exception
			log.error(e);
		}
		return null;
	}

	/**
	 * Take the array of in Arguments and convert them to an array of the types
	 * of the objects.
	 * 
	 * 
	 * @param args
	 *            the array of Objects.
	 * @return the array of Class objects derived from the input parameter.
	 */
	private Class<?>[] toClassArray(Object... args) {
		Class[] cArray = new Class[args.length];
		for (int i = 0; i < args.length; i++)
			cArray[i] = args[i].getClass();
		return cArray;

	}

}
