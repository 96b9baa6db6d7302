package example;

import com.fenteto.itext.pdf.PdfRevisionReader;
import com.fenteto.itext.pdf.PdfRevisionReader.PdfRevisionReaderResult;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfRevisionObject;
import com.lowagie.text.pdf.PdfSignatureChanges;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;

import pl.pelritec.itext.ext.SignaturePDFUtil;

/**
 * Example: prints, for each signature of a signed PDF, the revision it appears in, whether the PDF
 * changed after it and the size of its signed part, then the objects each signed revision added.
 */
public class SignatureReport {
	public static void main(String[] args) throws Exception {
		// args[0] is the PDF path. With no argument this throws ArrayIndexOutOfBoundsException.
		byte[] pdf = FileUtils.readFileToByteArray(new File(args[0]));
		PdfRevisionReaderResult result = PdfRevisionReader.readSignaturesOverRevisions(pdf);
		for (String name : result.getSignatureNames()) {
			AcroFields fields = result.getAcroFields(name);
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// A new stream for each name, because the previous one has already been read through.
			SignaturePDFUtil.getSignedPartOfPDF(new ByteArrayInputStream(pdf), name, signed);
			System.out.printf("%s: revision %d of %d, changed after it: %b, signed part: %d bytes%n",
					name, fields.getRevision(name), fields.getTotalRevisions(),
					result.isPdfChangedAfterSignature(name), signed.size());
		}
		System.out.println("last revision signed: " + result.isLastRevisionSigned());
		for (PdfRevisionObject added : new PdfSignatureChanges(pdf).getChangedObject()) {
			// Signature entries print their name. Annotation entries have no name and print their
			// subtype instead, and only they have a parent signature.
			System.out.printf("added %s %s on page %d, signature position %d%s%n", added.getType(),
					added.getSignatureName() != null ? added.getSignatureName() : added.getSubType(),
					added.getPage(), added.getSignaturePosition(),
					added.getParentSignature() != null ? ", after " + added.getParentSignature() : "");
		}
	}
}
