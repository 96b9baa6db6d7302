/* Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse (IAIK is not served here): a full OCSP response, parsed by BouncyCastle. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

public class OCSPResponse {

	private final org.bouncycastle.asn1.ocsp.OCSPResponse response;
	private Response basicResponse;

	/** Reads a DER-encoded OCSPResponse and the basic response it carries. */
	public OCSPResponse(byte[] encoded) throws CodingException {
		try {
			response = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(DerCoder.decode(encoded));
		} catch (IllegalArgumentException e) {
			throw new CodingException("Not an OCSPResponse: " + e.getMessage());
		}
		ResponseBytes bytes = response.getResponseBytes();
		if (bytes != null && OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType())) {
			basicResponse = new BasicOCSPResponse(bytes.getResponse().getOctets());
		}
	}

	public byte[] getEncoded() {
		return response.getDEREncoded();
	}

	/** The basic response it carries, or null where it carries none or one of another type. */
	public Response getResponse() {
		return basicResponse;
	}
}
