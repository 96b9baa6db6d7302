/*
 * Runs extendSignature to add certificates, CRLs and OCSP responses, then reads them back through
 * getDSSFromPDF and the revision reader, both for the whole document and per signature. The CRL
 * and OCSP responses are generated here and signed with the shared test key so they parse. Inputs
 * are LinkedHashMaps keyed by signature name. After each extension every signature must still
 * verify, which shows the added data leaves the signed bytes intact.
 */
package pl.pelritec.itext.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenteto.itext.pdf.PdfRevisionReader;
import com.fenteto.itext.pdf.PdfRevisionReader.PdfRevisionReaderResult;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Test;

/** Jobs 2 and 3: extendSignature, then getDSSFromPDF and PdfRevisionReader reading it back. */
public class ValidationDataTest {

	/**
	 * Builds a GOOD response for the test certificate. Each serial gives a different certificate
	 * ID, so separate calls yield distinct responses.
	 */
	private static BasicOCSPResp ocsp(int serial) throws Exception {
		BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(SignedPdfs.KEYS.getPublic());
		generator.addResponse(new CertificateID(CertificateID.HASH_SHA1, SignedPdfs.CERTIFICATE,
				BigInteger.valueOf(serial)), CertificateStatus.GOOD);
		return generator.generate("SHA1WITHRSA", SignedPdfs.KEYS.getPrivate(), null, new Date(), "BC");
	}

	private static X509CRL crl() throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(new X509Principal("CN=Test signer"));
		generator.setThisUpdate(new Date());
		generator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		generator.addCRLEntry(BigInteger.TEN, new Date(), 1);
		generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		return generator.generate(SignedPdfs.KEYS.getPrivate(), "BC");
	}

	private static byte[] extend(byte[] pdf, Map<String, Collection<Object>> elements) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SignaturePDFUtil.extendSignature(new ByteArrayInputStream(pdf), out, elements);
		return out.toByteArray();
	}

	private static byte[] signed(String... names) throws Exception {
		byte[] pdf = SignedPdfs.blank();
		for (String name : names) {
			pdf = SignedPdfs.sign(pdf, name, 0);
		}
		return pdf;
	}

	/**
	 * Compares the three counts as one list, so a failure shows all three at once.
	 */
	private static void assertCounts(PdfDSSObject dss, int certificates, int crls, int ocsps) {
		assertEquals(Arrays.asList(certificates, crls, ocsps), Arrays.asList(
				dss.getCertificates().size(), dss.getCrls().size(), dss.getOcsps().size()));
	}

	private static void assertVerified(PdfReader reader, String... names) throws Exception {
		for (String name : names) {
			assertTrue(name, reader.getAcroFields().verifySignature(name).verify());
		}
	}

	@Test
	public void addsValidationDataAndReadsItBack() throws Exception {
		byte[] signed = signed("sig1", "sig2");
		// Before any extension the PDF has no DSS, and getDSSFromPDF returns null.
		assertNull(SignaturePDFUtil.getDSSFromPDF(new PdfReader(signed)));
		BasicOCSPResp ocsp = ocsp(1);
		X509CRL crl = crl();
		Map<String, Collection<Object>> elements = new LinkedHashMap<String, Collection<Object>>();
		// sig1 gets BouncyCastle objects. sig2 gets the same certificate plus two iaik OCSP types,
		// a basic response and a full response wrapping ocsp(3), so both libraries' forms must be
		// accepted.
		elements.put("sig1", Arrays.<Object>asList(SignedPdfs.CERTIFICATE, crl, ocsp));
		elements.put("sig2", Arrays.<Object>asList(SignedPdfs.CERTIFICATE,
				new BasicOCSPResponse(ocsp(2).getEncoded()), new OCSPResponse(new OCSPRespGenerator()
						.generate(OCSPRespGenerator.SUCCESSFUL, ocsp(3)).getEncoded())));

		byte[] extended = extend(signed, elements);

		PdfReader reader = new PdfReader(extended);
		assertVerified(reader, "sig1", "sig2");
		PdfDSSObject all = SignaturePDFUtil.getDSSFromPDF(new ByteArrayInputStream(extended));
		// The certificate given for both signatures counts twice document-wide, giving 2
		// certificates, 1 CRL and 3 OCSP responses.
		assertCounts(all, 2, 1, 3);
		assertEquals(SignedPdfs.CERTIFICATE, all.getCertificates().get(0));
		assertEquals(crl, all.getCrls().get(0));
		// The first stored response is sig1's. Its inner basic response must encode exactly as the
		// BasicOCSPResp that was passed in.
		assertArrayEquals(ocsp.getEncoded(),
				((BasicOCSPResp) all.getOcsps().get(0).getResponseObject()).getEncoded());
		assertCounts(SignaturePDFUtil.getDSSFromPDF(new ByteArrayInputStream(extended), "sig1"), 1, 1, 1);
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader, "sig2"), 1, 0, 2);

		PdfRevisionReaderResult revisions = PdfRevisionReader.readSignaturesOverRevisions(extended);
		// With the OCSPs key only OCSP responses are read, so the certificate and CRL counts stay
		// zero. The per-signature lookup uses the singular OCSP key.
		assertCounts(revisions.getPdfDSSObject(PdfDSSObject.OBJECT_OCSPS), 0, 0, 3);
		assertCounts(revisions.getPdfDSSObject("sig2", PdfDSSObject.OBJECT_OCSP), 0, 0, 2);
	}

	@Test
	public void refusesUnknownElementsAndSkipsUnknownNames() throws Exception {
		byte[] signed = signed("sig1");
		Map<String, Collection<Object>> elements = new LinkedHashMap<String, Collection<Object>>();
		elements.put("sig1", Arrays.<Object>asList("not a validation element"));
		// One element of an unsupported type fails the whole call with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> extend(signed, elements));

		elements.clear();
		// An unknown signature name is skipped. The DSS is still written but stays empty, and sig1
		// gets no VRI entry, so its lookup returns null.
		elements.put("nosuch", Arrays.<Object>asList(SignedPdfs.CERTIFICATE));
		PdfReader reader = new PdfReader(extend(signed, elements));
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader), 0, 0, 0);
		assertNull(SignaturePDFUtil.getDSSFromPDF(reader, "sig1"));
	}

	@Test
	public void keepsEachSignaturesDataOverThreeSignaturesAndTwoExtensions() throws Exception {
		Map<String, Collection<Object>> elements = new LinkedHashMap<String, Collection<Object>>();
		elements.put("sig1", Arrays.<Object>asList(SignedPdfs.CERTIFICATE));
		elements.put("sig2", Arrays.<Object>asList(crl()));
		elements.put("sig3", Arrays.<Object>asList(ocsp(1)));
		PdfReader reader = new PdfReader(signed("sig1", "sig2", "sig3"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
		// This overload works on the caller's reader and stamper, so the caller closes the stamper
		// afterwards.
		SignaturePDFUtil.extendSignature(reader, stamper, elements);
		stamper.close();

		elements.clear();
		elements.put("sig3", Arrays.<Object>asList(ocsp(2)));
		// The second extension adds sig3's new OCSP to the document-wide arrays, giving 2 OCSP
		// responses there. Yet sig3's own entry then shows only one, while sig1's and sig2's
		// entries keep their data.
		reader = new PdfReader(extend(out.toByteArray(), elements));

		assertVerified(reader, "sig1", "sig2", "sig3");
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader), 1, 1, 2);
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader, "sig1"), 1, 0, 0);
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader, "sig2"), 0, 1, 0);
		assertCounts(SignaturePDFUtil.getDSSFromPDF(reader, "sig3"), 0, 0, 1);
	}
}
