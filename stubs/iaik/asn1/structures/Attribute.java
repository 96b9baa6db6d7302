/* Stand-in for IAIK's iaik.asn1.structures.Attribute (IAIK is not served here): a CMS attribute held as BouncyCastle's. */
package iaik.asn1.structures;

import iaik.smime.attributes.SignatureTimeStampToken;

import org.bouncycastle.asn1.DERSet;

public class Attribute {

	private final org.bouncycastle.asn1.cms.Attribute attribute;

	public Attribute(SignatureTimeStampToken value) {
		attribute = new org.bouncycastle.asn1.cms.Attribute(
				SignatureTimeStampToken.oid, new DERSet(value.toASN1Object()));
	}

	public org.bouncycastle.asn1.cms.Attribute toASN1Object() {
		return attribute;
	}
}
