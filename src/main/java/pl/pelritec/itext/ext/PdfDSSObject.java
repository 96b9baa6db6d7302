package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.ocsp.OCSPResp;

/**
 * The validation data read from a DSS dictionary or one of its VRI entries: certificates, CRLs
 * and OCSP responses. Also holds the names of the DSS entries.
 */
public class PdfDSSObject {
	/**
	 * The plural keys name the DSS arrays; the singular ones name the entries of a VRI dictionary.
	 */
	public static final PdfName OBJECT_DSS = new PdfName("DSS");
	public static final PdfName OBJECT_VRI = new PdfName("VRI");
	public static final PdfName OBJECT_CERTIFCIATES = new PdfName("Certs");
	public static final PdfName OBJECT_CRLS = new PdfName("CRLs");
	public static final PdfName OBJECT_OCSPS = new PdfName("OCSPs");
	public static final PdfName OBJECT_CERTIFCIATE = new PdfName("Cert");
	public static final PdfName OBJECT_CRL = new PdfName("CRL");
	public static final PdfName OBJECT_OCSP = new PdfName("OCSP");

	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final List<X509CRL> crls = new ArrayList<X509CRL>();
	private final List<OCSPResp> ocsps = new ArrayList<OCSPResp>();

	/**
	 * Parses a stream's bytes as the kind its DSS or VRI key names; bytes that don't parse give an
	 * IOException.
	 */
	public void addBytesAs(byte[] bytes, PdfName type) throws IOException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Both the plural and the singular key are accepted, so one method reads DSS and VRI
			// streams alike. A type matching none of the six keys adds nothing and throws nothing.
			if (OBJECT_CERTIFCIATES.equals(type) || OBJECT_CERTIFCIATE.equals(type)) {
				certificates.add((X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(bytes)));
			} else if (OBJECT_CRLS.equals(type) || OBJECT_CRL.equals(type)) {
				crls.add((X509CRL) factory.generateCRL(new ByteArrayInputStream(bytes)));
			} else if (OBJECT_OCSPS.equals(type) || OBJECT_OCSP.equals(type)) {
				// Bytes that are not an OCSP response make this constructor throw IOException
				// itself, outside the catch.
				ocsps.add(new OCSPResp(bytes));
			}
		} catch (GeneralSecurityException e) {
			// Certificate and CRL parse failures are GeneralSecurityExceptions, so they reach the
			// caller as IOException.
			throw new IOException(e);
		}
	}

	/**
	 * These are the live lists, so a caller's changes show here too.
	 */
	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public List<X509CRL> getCrls() {
		return crls;
	}

	public List<OCSPResp> getOcsps() {
		return ocsps;
	}
}
