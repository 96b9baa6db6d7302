/* Stand-in for IAIK's iaik.asn1.DerCoder (IAIK is not served here): decodes DER with BouncyCastle. */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

public class DerCoder {

	/** Decodes the first ASN.1 object of the bytes. */
	public static DERObject decode(byte[] encoded) throws CodingException {
		try {
			DERObject object = new ASN1InputStream(encoded).readObject();
			if (object == null) {
				throw new CodingException("No ASN.1 object in the bytes");
			}
			return object;
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
}
