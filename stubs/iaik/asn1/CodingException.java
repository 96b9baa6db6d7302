/* Stand-in for IAIK's iaik.asn1.CodingException (IAIK is not served here): a failed ASN.1 decoding. */
package iaik.asn1;

public class CodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodingException(String message) {
		super(message);
	}
}
