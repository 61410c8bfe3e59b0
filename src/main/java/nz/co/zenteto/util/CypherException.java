/*
 * Checked exception from Cypher.geo_cipher that keeps the formatted text that failed to parse and
 * appends it to the message.
 */
package nz.co.zenteto.util;

public class CypherException extends Exception {

	String val;
	
	//----------------------------------------
	public CypherException ( String message, NumberFormatException nfe, String val ) {
		super ( message, nfe );
		this.val = val;
	}
	
    //----------------------------------------
	@Override
	public String getMessage () {

		// E.g. value "-12.3" yields "NumberFormatException when ciphering: Value: -12.3".
		return super.getMessage () + ": Value: " + getValue ();
	}

	//----------------------------------------
	public String getValue () {
		return this.val;
	}
}
