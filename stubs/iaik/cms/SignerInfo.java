/* Stand-in for IAIK's iaik.cms.SignerInfo (IAIK is not served here): a CMS SignerInfo held as BouncyCastle's. */
package iaik.cms;

import iaik.asn1.structures.Attribute;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;

public class SignerInfo {

	private org.bouncycastle.asn1.cms.SignerInfo signerInfo;

	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	public byte[] getSignatureValue() {
		return signerInfo.getEncryptedDigest().getOctets();
	}

	/** Adds the attribute to the unsigned ones; the signed part stays as it was. */
	public void addUnSignedAttribute(Attribute attribute) {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		ASN1Set old = signerInfo.getUnauthenticatedAttributes();
		for (int i = 0; old != null && i < old.size(); i++) {
			attributes.add(old.getObjectAt(i));
		}
		attributes.add(attribute.toASN1Object());
		signerInfo = new org.bouncycastle.asn1.cms.SignerInfo(signerInfo.getSID(),
				signerInfo.getDigestAlgorithm(), signerInfo.getAuthenticatedAttributes(),
				signerInfo.getDigestEncryptionAlgorithm(), signerInfo.getEncryptedDigest(),
				new DERSet(attributes));
	}

	DERObject toASN1Object() {
		return signerInfo.getDERObject();
	}
}
