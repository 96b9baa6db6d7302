/*
 * Builds one five-revision PDF once for the whole class and checks three things against it: the
 * revision reader, the list of objects each signed revision added, and the extraction of signed
 * bytes and signatures. The @BeforeClass method also keeps afterSig1 and afterSig2, the bytes as
 * they stood right after each signature. Tests can then compare the final file with those earlier
 * states. Tests only read these static arrays, so they can run in any order.
 */
package com.fenteto.itext.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenteto.itext.pdf.PdfRevisionReader.PdfRevisionReaderResult;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfRevisionObject;
import com.lowagie.text.pdf.PdfSignatureChanges;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.itext.ext.SignedPdfs;

/**
 * Jobs 4 to 8 on a PDF of five revisions: unsigned, sig1, a Text annotation, sig2, another
 * annotation. The test run leaves it in target/signed-twice.pdf for the README's example.
 */
public class SignedRevisionsTest {
	/**
	 * Ends with sig1's update. Incremental updates only append, so any offset in it is the same
	 * offset in pdf.
	 */
	private static byte[] afterSig1;
	private static byte[] afterSig2;
	private static byte[] pdf;

	@BeforeClass
	public static void makePdf() throws Exception {
		// Slot 0 makes iText produce the signature itself when the stamper closes.
		afterSig1 = SignedPdfs.sign(SignedPdfs.blank(), "sig1", 0);
		afterSig2 = SignedPdfs.sign(SignedPdfs.annotate(afterSig1), "sig2", 0);
		// The final annotation leaves the last revision unsigned, which is why
		// isLastRevisionSigned is false for pdf and true for afterSig2.
		pdf = SignedPdfs.annotate(afterSig2);
		FileUtils.writeByteArrayToFile(new File("target/signed-twice.pdf"), pdf);
	}

	@Test
	public void tellsWhichRevisionEachSignatureAppearsIn() throws Exception {
		PdfRevisionReaderResult result = PdfRevisionReader.readSignaturesOverRevisions(pdf);
		assertEquals(Arrays.asList("sig1", "sig2"), result.getSignatureNames());
		assertTrue(result.hasSignatures());
		assertTrue(result.getSignatureInfo("sig1").revisionPosition < result.getSignatureInfo("sig2").revisionPosition);
		// Both signatures are followed by an annotation update, so both count as changed. In
		// afterSig2 nothing follows sig2, so it does not.
		assertTrue(result.isPdfChangedAfterSignature("sig1"));
		assertTrue(result.isPdfChangedAfterSignature("sig2"));
		assertFalse(result.isLastRevisionSigned());
		assertEquals(2, result.getAcroFields("sig1").getSignatureNames().size());

		result = PdfRevisionReader.readSignaturesOverRevisions(afterSig2);
		assertTrue(result.isLastRevisionSigned());
		assertFalse(result.isPdfChangedAfterSignature("sig2"));
	}

	/**
	 * Turns each object into one string so a whole list compares in a single assertEquals. A
	 * missing subtype, signature name or parent prints as "null".
	 */
	private static List<String> describe(List<PdfRevisionObject> objects) {
		List<String> lines = new ArrayList<String>();
		for (PdfRevisionObject o : objects) {
			lines.add(o.getType() + " " + o.getSubType() + " " + o.getSignatureName() + " page "
					+ o.getPage() + " position " + o.getSignaturePosition() + " after " + o.getParentSignature());
		}
		return lines;
	}

	@Test
	public void listsWhatEachSignedRevisionAdded() {
		PdfSignatureChanges changes = new PdfSignatureChanges(pdf);
		// Signature fields carry their own name and no parent. Each annotation carries the
		// signature it follows and that signature's position. For example, the second Text
		// annotation comes after sig2 and so has position 2.
		List<String> expected = Arrays.asList(
				"/Sig null sig1 page 1 position 1 after null",
				"/Annot /Text null page 1 position 1 after sig1",
				"/Sig null sig2 page 1 position 2 after null",
				"/Annot /Text null page 1 position 2 after sig2");
		assertEquals(expected, describe(changes.getChangedObject()));
		// Asking a second time must give the same list.
		assertEquals(expected, describe(changes.getChangedObject()));
	}

	@Test
	public void tagsAnAnnotationWithTheSignatureOfItsRevision() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The annotation goes to page 2 through the same stamper that signs sig2, before close, so
		// it belongs to sig2's revision.
		PdfStamper stamper = SignedPdfs.startSignature(afterSig1, "sig2", SignedPdfs.KEYS.getPrivate(), out);
		SignedPdfs.addText(stamper, 2);
		stamper.close();
		assertEquals(Arrays.asList(
				"/Sig null sig1 page 1 position 1 after null",
				"/Sig null sig2 page 1 position 2 after null",
				"/Annot /Text null page 2 position 2 after sig2"),
				describe(new PdfSignatureChanges(out.toByteArray()).getChangedObject()));
	}

	@Test
	public void extractsSignedBytesAndSignatures() throws Exception {
		byte[] signature = SignaturePDFUtil.getSignatureFromPDF(pdf, "sig1");
		assertEquals(SignedPdfs.CERTIFICATE, new PdfPKCS7(signature, "BC").getSigningCertificate());
		byte[] hex = Hex.encode(signature);
		// at is the index of the first hex digit of sig1's /Contents value; a byte string that
		// never occurs gives -1.
		int at = SignaturePDFUtil.findPositionOfBytes(pdf, hex);
		assertTrue(at > 0);
		assertEquals(-1, SignaturePDFUtil.findPositionOfBytes(pdf, "no such bytes".getBytes()));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The signed part is afterSig1 minus the /Contents value, meaning the hex plus the '<'
		// before it and the '>' after it. With at 1000 and a 6-digit hex, bytes 0 to 998 are kept,
		// then everything from 1007 on.
		expected.write(afterSig1, 0, at - 1);
		expected.write(afterSig1, at + hex.length + 1, afterSig1.length - at - hex.length - 1);

		ByteArrayOutputStream named = new ByteArrayOutputStream();
		SignaturePDFUtil.getSignedPartOfPDF(new ByteArrayInputStream(pdf), "sig1", named);
		assertArrayEquals(expected.toByteArray(), named.toByteArray());
		// writeRangedPDF reads a file, so afterSig1 is saved first. Its result must match the sig1
		// part taken from the full PDF.
		File file = new File("target/signed-once.pdf");
		FileUtils.writeByteArrayToFile(file, afterSig1);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		SignaturePDFUtil.writeRangedPDF(file, first);
		assertArrayEquals(expected.toByteArray(), first.toByteArray());
	}

	@Test
	public void refusesWhatIsNotThere() throws Exception {
		assertThrows(IOException.class,
				() -> PdfRevisionReader.readSignaturesOverRevisions("not a PDF".getBytes()));
		PdfRevisionReaderResult result = PdfRevisionReader.readSignaturesOverRevisions(pdf);
		// An unknown signature name is refused with IllegalArgumentException by the reader's
		// result, but with IllegalStateException by both SignaturePDFUtil calls.
		assertThrows(IllegalArgumentException.class, () -> result.getAcroFields("nosuch"));
		assertThrows(IllegalStateException.class, () -> SignaturePDFUtil.getSignedPartOfPDF(
				new ByteArrayInputStream(pdf), "nosuch", new ByteArrayOutputStream()));
		assertThrows(IllegalStateException.class, () -> SignaturePDFUtil.getSignatureFromPDF(pdf, "nosuch"));
	}
}
