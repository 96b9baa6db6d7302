/*
 * Checks addSignatureTimestamp against a local time-stamping server that is started once for the
 * class and stopped after it. The first test timestamps one signature written in lowercase hex and
 * again in uppercase hex. It expects a file of unchanged size that still verifies and carries the
 * returned token. The second test checks each refusal message, and the failure when no server
 * answers.
 */
package pl.pelritec.itext.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tsa.TimeStampAuthority;

/** Job 1: addSignatureTimestamp, through the TSA stand-in. */
public class SignatureTimestampTest {
	private static TimeStampAuthority tsa;

	@BeforeClass
	public static void startTsa() throws Exception {
		tsa = TimeStampAuthority.start();
	}

	@AfterClass
	public static void stopTsa() {
		tsa.stop();
	}

	/**
	 * token receives the encoded timestamp token; the refusal tests pass null because no token is
	 * expected.
	 */
	private static byte[] timestamp(byte[] pdf, ByteArrayOutputStream token, String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SignaturePDFUtil.addSignatureTimestamp(new ByteArrayInputStream(pdf), out, token, url);
		return out.toByteArray();
	}

	@Test
	public void timestampsTheSignatureInPlaceWhicheverCaseItsHexIs() throws Exception {
		// The 8192-byte /Contents slot leaves room for the token to be written into the existing
		// signature.
		byte[] signed = SignedPdfs.sign(SignedPdfs.blank(), "sig", 8192);
		byte[] hex = Hex.encode(SignaturePDFUtil.getSignatureFromPDF(signed, "sig"));
		int at = SignaturePDFUtil.findPositionOfBytes(signed, hex);
		byte[] upper = signed.clone();
		// Writes the uppercase form of the same hex over a copy, so both spellings of one
		// signature are timestamped.
		System.arraycopy(new String(hex, "US-ASCII").toUpperCase().getBytes("US-ASCII"), 0, upper, at, hex.length);

		for (byte[] in : new byte[][] { signed, upper }) {
			ByteArrayOutputStream token = new ByteArrayOutputStream();
			byte[] out = timestamp(in, token, tsa.getUrl());

			// An unchanged length shows the token went into the reserved slot and no update was
			// appended.
			assertEquals(in.length, out.length);
			AcroFields fields = new PdfReader(out).getAcroFields();
			assertTrue(fields.signatureCoversWholeDocument("sig"));
			PdfPKCS7 pkcs7 = fields.verifySignature("sig");
			assertTrue(pkcs7.verify());
			TimeStampToken stamp = pkcs7.getTimeStampToken();
			// iText checks the imprint as the SHA-1 of the signature value
			assertEquals("1.3.14.3.2.26", stamp.getTimeStampInfo().getMessageImprintAlgOID());
			assertTrue(pkcs7.verifyTimestampImprint());
			assertArrayEquals(token.toByteArray(), stamp.getEncoded());
		}
	}

	@Test
	public void refusesWhatCannotBeTimestamped() throws Exception {
		byte[] blank = SignedPdfs.blank();
		byte[] twice = SignedPdfs.sign(SignedPdfs.sign(blank, "a", 8192), "b", 8192);
		String[] messages = { "No signatures", "More than one signature",
				"doesn't allow to add more timestamps" };
		// Entry i pairs with messages[i]: no signature, two signatures, and one signed with slot
		// 0.
		byte[][] pdfs = { blank, twice, SignedPdfs.sign(blank, "sig", 0) };
		for (int i = 0; i < pdfs.length; i++) {
			byte[] pdf = pdfs[i];
			IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
					() -> timestamp(pdf, null, tsa.getUrl()));
			assertTrue(refused.getMessage(), refused.getMessage().contains(messages[i]));
		}

		// Nothing listens on port 1 of the local host, so the call fails with TSAClientException,
		// whose cause is the ConnectException.
		TSAClientException failed = assertThrows(TSAClientException.class, () -> timestamp(
				SignedPdfs.sign(blank, "sig", 8192), null, "http://127.0.0.1:1/"));
		assertTrue(failed.getCause() instanceof java.net.ConnectException);
	}
}
