/* Stand-in for IAIK's iaik.smime.attributes.SignatureTimeStampToken (IAIK is not served here): the value of a signature-time-stamp-token attribute. */
package iaik.smime.attributes;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignatureTimeStampToken {

	/** 1.2.840.113549.1.9.16.2.14 */
	public static final DERObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

	private final DERObject timeStampToken;

	/** Takes the decoded token, a CMS ContentInfo. */
	public SignatureTimeStampToken(DERObject timeStampToken) {
		this.timeStampToken = timeStampToken;
	}

	public DERObject toASN1Object() {
		return timeStampToken;
	}
}
