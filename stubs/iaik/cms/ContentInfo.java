/* Stand-in for IAIK's iaik.cms.ContentInfo (IAIK is not served here): a CMS ContentInfo, parsed and encoded by BouncyCastle. */
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo {

	private final org.bouncycastle.asn1.cms.ContentInfo contentInfo;

	/** Reads the first DER object of the stream; bytes after it, such as padding, are ignored. */
	public ContentInfo(InputStream in) throws IOException, CMSException {
		try {
			contentInfo = org.bouncycastle.asn1.cms.ContentInfo
					.getInstance(new ASN1InputStream(in).readObject());
		} catch (IllegalArgumentException e) {
			throw new CMSException("Not a CMS ContentInfo: " + e.getMessage());
		}
		if (contentInfo == null || contentInfo.getContent() == null) {
			throw new CMSException("No CMS content");
		}
	}

	public ContentInfo(SignedData signedData) {
		contentInfo = new org.bouncycastle.asn1.cms.ContentInfo(
				CMSObjectIdentifiers.signedData, signedData.toASN1Object());
	}

	public InputStream getContentInputStream() throws IOException {
		return new ByteArrayInputStream(contentInfo.getContent().getDERObject()
				.getDEREncoded());
	}

	public byte[] getEncoded() {
		return contentInfo.getDEREncoded();
	}
}
