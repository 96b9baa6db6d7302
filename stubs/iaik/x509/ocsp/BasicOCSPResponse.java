/* Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse (IAIK is not served here): a basic OCSP response, parsed by BouncyCastle. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

public class BasicOCSPResponse extends Response {

	private final org.bouncycastle.asn1.ocsp.BasicOCSPResponse response;

	/** Reads a DER-encoded BasicOCSPResponse. */
	public BasicOCSPResponse(byte[] encoded) throws CodingException {
		try {
			response = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(DerCoder.decode(encoded));
		} catch (IllegalArgumentException e) {
			throw new CodingException("Not a BasicOCSPResponse: " + e.getMessage());
		}
	}

	public byte[] getEncoded() {
		return response.getDEREncoded();
	}

	public byte[] getSignature() {
		return response.getSignature().getBytes();
	}
}
