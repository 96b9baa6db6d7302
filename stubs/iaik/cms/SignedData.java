/* Stand-in for IAIK's iaik.cms.SignedData (IAIK is not served here): a CMS SignedData, parsed by BouncyCastle. */
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

public class SignedData {

	private final ASN1Sequence signedData;
	private final SignerInfo[] signerInfos;

	public SignedData(InputStream in) throws IOException, CMSException {
		DERObject object = new ASN1InputStream(in).readObject();
		if (!(object instanceof ASN1Sequence)) {
			throw new CMSException("Not a CMS SignedData");
		}
		signedData = (ASN1Sequence) object;
		// signerInfos is the last field of a SignedData
		ASN1Set set = ASN1Set.getInstance(signedData.getObjectAt(signedData.size() - 1));
		signerInfos = new SignerInfo[set.size()];
		for (int i = 0; i < signerInfos.length; i++) {
			signerInfos[i] = new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo
					.getInstance(set.getObjectAt(i)));
		}
	}

	public SignerInfo[] getSignerInfos() {
		return signerInfos;
	}

	/** Every field as it was read, but the signer infos, which carry what was added to them. */
	DERObject toASN1Object() {
		ASN1EncodableVector fields = new ASN1EncodableVector();
		for (int i = 0; i < signedData.size() - 1; i++) {
			fields.add(signedData.getObjectAt(i));
		}
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (SignerInfo signerInfo : signerInfos) {
			infos.add(signerInfo.toASN1Object());
		}
		fields.add(new DERSet(infos));
		return new DERSequence(fields);
	}
}
