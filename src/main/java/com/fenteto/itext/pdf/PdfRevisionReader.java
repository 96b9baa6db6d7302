package com.fenteto.itext.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;

/**
 * Reads a PDF revision by revision, cutting it after each "%%EOF" marker, and records in which
 * revision each signature first appears.
 */
public final class PdfRevisionReader {

	private static final byte[] REVISION_END_MARKER = "%%EOF".getBytes();

	private PdfRevisionReader() {
		//private constructor
	}

	public static PdfRevisionReaderResult readSignaturesOverRevisions(byte[] pdfBytes) throws IOException {
		final PdfRevisionReaderResult result = new PdfRevisionReaderResult();

		int startIndex = 0;
		int endPosition;
		PdfReader pdfReader = null;
		boolean hasAnyPositiveRead = false;
		try {
			while ((endPosition = indexOf(pdfBytes, REVISION_END_MARKER, startIndex)) != -1) {
				// Skips the marker and one byte after it, e.g. a marker at 1000 gives 1006, so the
				// next search and the cut fall past the end-of-line byte.
				startIndex = endPosition + REVISION_END_MARKER.length + 1;

				// When two bytes or fewer remain after a marker, they count as trailing whitespace
				// and the whole file is read as the last revision; this also keeps startIndex from
				// passing the array length.
				if (pdfBytes.length - startIndex <= 2) {
					startIndex = pdfBytes.length;
				}

				// Only the reader of the previous revision is closed here; the reader left after
				// the loop is still needed for the catalog.
				if (pdfReader != null) {
					pdfReader.close();
				}

				try {
					// Parses only the first startIndex bytes, so this reader sees the document as
					// it stood at the end of this revision.
					pdfReader = new PdfReader(Arrays.copyOf(pdfBytes, startIndex));

					final AcroFields acroFields = pdfReader.getAcroFields();
					if (acroFields != null) {
						List<String> signatureNames = acroFields.getSignatureNames();

						for (String sigName : signatureNames) {
							// A signature listed again in a later revision keeps the revision
							// number where it first appeared, but takes the newer AcroFields.
							if (result.contains(sigName)) {
								for (PdfSignatureInfo pdfSignatureInfo : result.pdfSignatureInfoList) {
									if (pdfSignatureInfo.name.equals(sigName)) {
										pdfSignatureInfo.acroFields = acroFields;
									}
								}
							} else {
								// numberOfRevisions is not yet incremented, so it is the
								// zero-based index of the current revision.
								result.pdfSignatureInfoList.add(new PdfSignatureInfo(sigName, result.numberOfRevisions, acroFields));
							}
						}
					}
					// Set only after a cut parsed without an exception; revisions that fail to
					// parse are skipped, but they are still counted below.
					hasAnyPositiveRead = true;
				} catch (Exception e) {
					// most likely not a readable revision, keep going
				}
				// Counted whether or not the cut parsed, so revision indexes follow the "%%EOF"
				// markers and not the successful reads.
				result.numberOfRevisions++;
			}

			// Also reached when the bytes hold no "%%EOF" at all, since the loop then never runs.
			if (!hasAnyPositiveRead) {
				throw new IOException("Cannot properly read PDF document");
			}

			// Search for PDF DSS
			final PdfDictionary catalog = pdfReader.getCatalog();
			result.dssDictionary = catalog.getAsDict(PdfDSSObject.OBJECT_DSS);
		} finally {
			if (null != pdfReader) {
				pdfReader.close();
			}
		}

		return result;
	}

	/**
	 * Result object containing information about signatures for exact PDF document.
	 */
	public static class PdfRevisionReaderResult {

		private final List<PdfSignatureInfo> pdfSignatureInfoList = new ArrayList<PdfSignatureInfo>();
		private int numberOfRevisions = 0;
		private PdfDictionary dssDictionary;

		/**
		 * Get object representing pdf document for specified signature name.
		 * 
		 * @param signatureName - signature name.
		 * @return AcroFields of the revision containing the signature.
		 * @throws IllegalArgumentException if signature with such name does not exist.
		 */
		public AcroFields getAcroFields(String signatureName) {
			final PdfSignatureInfo signatureInfo = getSignatureInfo(signatureName);

			if (null == signatureInfo) {
				throw new IllegalArgumentException("No signature with such name");
			}

			return signatureInfo.acroFields;
		}

		/**
		 * Get names of all signature in pdf document.
		 * 
		 * @return signatures names.
		 */
		public List<String> getSignatureNames() {
			final List<String> result = new ArrayList<String>();
			for (PdfSignatureInfo pdfSignatureInfo : pdfSignatureInfoList) {
				result.add(pdfSignatureInfo.name);
			}
			return result;
		}

		/**
		 * Check whether last revision in PDF is signed.
		 * 
		 * @return true if last revision of pdf is signed, otherwise false.
		 */
		public boolean isLastRevisionSigned() {
			for (PdfSignatureInfo pdfSignatureInfo : pdfSignatureInfoList) {
				// The last revision is signed when a signature first appeared in it, at index
				// numberOfRevisions - 1.
				if (pdfSignatureInfo.revisionPosition == numberOfRevisions - 1) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Get information about pdf document has signatures.
		 * 
		 * @return true if pdf has at least one signature, otherwise false.
		 */
		public boolean hasSignatures() {
			return !pdfSignatureInfoList.isEmpty();
		}

		/**
		 * Check if pdf has been changed after specified signature was applied.
		 * 
		 * @param signatureName - name of signature which is going to be checked.
		 * @return false if there is no change in pdf, otherwise true.
		 */
		public boolean isPdfChangedAfterSignature(String signatureName) {
			PdfSignatureInfo signatureInfo = getSignatureInfo(signatureName);
			if (null == signatureInfo) {
				throw new IllegalArgumentException("No signature with such name");
			}
			// True when later revisions follow the one where the signature first appeared, even if
			// those revisions failed to parse.
			return !(signatureInfo.revisionPosition == numberOfRevisions - 1);
		}

		/**
		 * Get DSS object from pdf
		 * 
		 * @param verificationSource - type of source from which DSS will be searched.
		 * @return PdfDSSObject or null.
		 */
		public PdfDSSObject getPdfDSSObject(PdfName verificationSource) {
			if (dssDictionary == null) {
				return null;
			}
			return SignaturePDFUtil.getDSSFromPDF(dssDictionary, verificationSource);
		}

		/**
		 * Get DSS object from pdf based on time when selected signature was applied.
		 * 
		 * @param signatureName - name of signature
		 * @param verificationSource - type of source from which DSS will be searched.
		 * @return PdfDSSObject or null.
		 */
		public PdfDSSObject getPdfDSSObject(String signatureName, PdfName verificationSource) throws NoSuchAlgorithmException {
			if (dssDictionary == null) {
				return null;
			}
			final PdfSignatureInfo signatureInfo = getSignatureInfo(signatureName);
			// acroFields is set when a signature is first added, so in practice this null check
			// guards only the unknown-name case.
			if (signatureInfo == null || signatureInfo.acroFields == null) {
				return null;
			}
			return SignaturePDFUtil.getDSSFromPDF(dssDictionary, signatureInfo.acroFields, signatureName, verificationSource);
		}

		boolean contains(String signatureName) {
			return getSignatureInfo(signatureName) != null;
		}

		/**
		 * Linear search by exact name; the first match wins.
		 */
		PdfSignatureInfo getSignatureInfo(String signatureName) {
			for (PdfSignatureInfo pdfSignatureInfo : pdfSignatureInfoList) {
				if (pdfSignatureInfo.name.equals(signatureName)) {
					return pdfSignatureInfo;
				}
			}
			return null;
		}

	}

	public static class PdfSignatureInfo {

		final String name;
		final int revisionPosition;
		AcroFields acroFields;

		public PdfSignatureInfo(String name, int revisionPosition, AcroFields acroFields) {
			this.name = name;
			this.revisionPosition = revisionPosition;
			this.acroFields = acroFields;
		}
	}

	/**
	 * Returns index of first found subarray (smallArray) into larger array.
	 * 
	 * @param outerArray  - array in which smallArray will be searched.
	 * @param smallArray  - array which is going to be searched
	 * @param startIndex  - start position from searching starting.
	 * @return index of first found subarray or -1 if subarray is not present in array.
	 */
	private static int indexOf(byte[] outerArray, byte[] smallArray, int startIndex) {
		// The bound keeps i + j inside outerArray; a startIndex at or past the end returns -1
		// without an exception.
		for (int i = startIndex; i < outerArray.length - smallArray.length + 1; ++i) {
			boolean found = true;
			for (int j = 0; j < smallArray.length; ++j) {
				if (outerArray[i + j] != smallArray[j]) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}
}
