package org.brivaza.narau;

/**
 * Exception which the user need to know what it is
 *
 */
public class AppException extends Exception {

	private static final long serialVersionUID = -5984214580240462094L;

	/**
	 * Constructor of the exception
	 * @param message - exception text to be presented to the final user<br>
	 * <b>NOTE:</b> The message have to be not translated. Should be the string in the according
	 * language of the device
	 */
	public AppException( String message ) {
		// The message is shown to the user as is, so it must already be in the device language.
		super( message );
	}
}
