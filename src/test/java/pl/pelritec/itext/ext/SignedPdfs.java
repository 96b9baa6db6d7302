/*
 * Makes every test document in memory: a two-page unsigned PDF, incremental signature updates and
 * incremental Text annotation updates. A static block creates one RSA key pair and a self-issued
 * certificate shared by all signatures, so tests can compare signing certificates with
 * CERTIFICATE. startSignature opens the signing stamper used by both sign and the tests. Nothing
 * reaches the output until the stamper is closed or the appearance is finished.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Makes the tests' documents with iText 2.1.7: a two-page PDF, signatures, annotations. */
public class SignedPdfs {
	public static final KeyPair KEYS;
	public static final X509Certificate CERTIFICATE;

	static {
		try {
			// The provider must be registered before the "BC" generate call below can use it.
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			KEYS = generator.generateKeyPair();
			X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
			X509Principal name = new X509Principal("CN=Test signer");
			certificates.setSerialNumber(BigInteger.ONE);
			certificates.setIssuerDN(name);
			certificates.setSubjectDN(name);
			// 86400000 ms is one day, so the certificate is valid from a day before class load to
			// a day after, covering every signature made during the run.
			certificates.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
			certificates.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
			certificates.setPublicKey(KEYS.getPublic());
			certificates.setSignatureAlgorithm("SHA1WithRSAEncryption");
			CERTIFICATE = certificates.generate(KEYS.getPrivate(), "BC");
		} catch (Exception e) {
			// Turns any setup failure into an error on first use of the class, since final static
			// fields cannot be left unset.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static byte[] blank() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("A document to sign."));
		document.newPage();
		document.add(new Paragraph("Its second page."));
		document.close();
		return out.toByteArray();
	}

	/**
	 * Signs in an incremental update. With slot 0, iText makes the signature itself
	 * (WINCER_SIGNED); else the CMS is made here into a /Contents slot of that many bytes.
	 */
	public static byte[] sign(byte[] pdf, String name, int slot) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With slot 0 the key lets iText sign on close. Otherwise no key is given, because the CMS
		// is built below.
		PdfStamper stamper = startSignature(pdf, name, slot == 0 ? KEYS.getPrivate() : null, out);
		if (slot == 0) {
			stamper.close();
			return out.toByteArray();
		}
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		Certificate[] chain = { CERTIFICATE };
		PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
		dictionary.setDate(new PdfDate(appearance.getSignDate()));
		appearance.setCryptoDictionary(dictionary);
		HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
		// The exclusion counts PDF bytes: slot bytes of CMS become 2 * slot hex digits plus '<'
		// and '>'. A slot of 8192 therefore reserves 16386 bytes.
		exclusions.put(PdfName.CONTENTS, slot * 2 + 2);
		appearance.preClose(exclusions);
		// The SHA-1 covers the byte ranges outside the reserved /Contents, which preClose has just
		// fixed.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(
				IOUtils.toByteArray(appearance.getRangeStream()));
		PdfPKCS7 pkcs7 = new PdfPKCS7(KEYS.getPrivate(), chain, null, "SHA1", null, false);
		Calendar now = Calendar.getInstance();
		// The signed attributes embed the hash and time, and update signs them. The same hash and
		// time go to getEncodedPKCS7 so they match.
		byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, now, null);
		pkcs7.update(attributes, 0, attributes.length);
		PdfDictionary contents = new PdfDictionary();
		// Arrays.copyOf pads the CMS with zero bytes up to slot bytes, so the hex written fills
		// the reservation exactly.
		contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(
				pkcs7.getEncodedPKCS7(hash, now), slot)).setHexWriting(true));
		appearance.close(contents);
		return out.toByteArray();
	}

	/** Adds a Text annotation to page 1 in an incremental update. */
	public static byte[] annotate(byte[] pdf) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The final true appends an incremental update, which leaves the byte ranges of earlier
		// signatures untouched.
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
		addText(stamper, 1);
		stamper.close();
		return out.toByteArray();
	}

	/**
	 * Opens a signing stamper in an incremental update, with a visible field below the earlier
	 * ones; with a key, iText makes the signature itself (WINCER_SIGNED) when the stamper closes.
	 */
	public static PdfStamper startSignature(byte[] pdf, String name, PrivateKey key,
			ByteArrayOutputStream out) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		// Each existing signature moves the new field 60 points lower. With two signatures y is
		// 580, and the 50-point field spans 580 to 630, below the previous field at 640 to 690.
		int y = 700 - 60 * reader.getAcroFields().getSignatureNames().size();
		PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		// Every signature field is placed on page 1.
		appearance.setVisibleSignature(new Rectangle(100, y, 300, y + 50), 1, name);
		appearance.setCrypto(key, new Certificate[] { CERTIFICATE }, null, PdfSignatureAppearance.WINCER_SIGNED);
		return stamper;
	}

	public static void addText(PdfStamper stamper, int page) {
		stamper.addAnnotation(PdfAnnotation.createText(stamper.getWriter(),
				new Rectangle(400, 400, 420, 420), "Note", "A comment", false, "Comment"), page);
	}
}
