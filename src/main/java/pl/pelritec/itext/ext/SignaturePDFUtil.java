/*
 * Reads and changes signed PDF files with iText, using the IAIK and Bouncy Castle libraries for
 * CMS, OCSP and timestamp structures. addSignatureTimestamp finds a signature's hex /Contents in
 * the raw file, adds timestamp tokens as unsigned attributes and writes the new encoding over the
 * old one in place. extendSignature first runs validateSignatures, which stores each CRL, OCSP
 * response and certificate as a stream and collects the references in a ResultSets.
 * integrateDSSElements and integrateSignaturesVRIElements then turn these into the DSS arrays and
 * per-signature VRI dictionaries, keyed by uppercase SHA-1 hex. The getDSSFromPDF overloads read
 * those arrays back into a PdfDSSObject, and the remaining methods copy a signature's /Contents or
 * the bytes its ByteRange covers.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDeveloperExtension;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stateless holder of static methods; the per-run state of extendSignature lives in a ResultSets
 * created for each call.
 */
public class SignaturePDFUtil {
	/**
	 * Naive search that returns the first offset p where search occurs in source, or -1. A window
	 * is copied and compared only when its first byte matches. For example, source {1,2,3,2,3} and
	 * search {2,3} gives 1. search must hold at least one byte, since search[0] is read; if it is
	 * longer than source the loop never runs and -1 is returned.
	 */
	public static int findPositionOfBytes(byte source[], byte search[]) {
		byte check[] = new byte[search.length];
		for (int p = 0; p <= source.length - search.length; p++) {
			if (search[0] == source[p]) {
				System.arraycopy(source, p, check, 0, check.length);

				if (Arrays.equals(search, check)) {
					return p;
				}
			}
		}

		return -1;
	}

	/**
	 * Adds a timestamp to each signer of the only signature and patches the file in place rather
	 * than re-saving it with iText. The new hex starts at the offset where the old hex began, so
	 * the file length and the ByteRange stay the same; bytes past the end of the new hex keep
	 * their previous values. outTimestamp may be null; when given, it receives each raw token in
	 * signer order.
	 */
	public static void addSignatureTimestamp(InputStream inPDF,
			OutputStream outPDF, OutputStream outTimestamp, String timestampURL)
			throws IOException, NoSuchAlgorithmException, TSAClientException,
			CodingException, CMSException {
		byte[] pdfBytes;
		PdfReader pdfReader = null;
		try {

			// The whole file is held in memory because the result is this same array with the
			// signature region overwritten.
			pdfBytes = IOUtils.toByteArray(inPDF);

			pdfReader = new PdfReader(pdfBytes);

			AcroFields acroFields = pdfReader.getAcroFields();

			@SuppressWarnings("unchecked")
			List<String> sigNames = acroFields.getSignatureNames();

			byte[] signature = null, signatureHex = null;
			// Exactly one signature is required, since the patch targets a single /Contents
			// region.
			if (sigNames.size() == 0)
				throw new IllegalArgumentException(
						"iText: No signatures found in PDF Document");

			if (sigNames.size() > 1)
				throw new IllegalArgumentException(
						"iText: More than one signature found in PDF Document");

			// -1 stays only if no string /Contents was found or its hex text does not occur in the
			// file; both cases end in the exception below.
			int signaturePosition = -1;

			Iterator<String> it = sigNames.iterator();
			String sigName = it.next();
			PdfDictionary dictionary = acroFields
					.getSignatureDictionary(sigName);

			Object[] keys = dictionary.getKeys().toArray();
			for (int j = 0; j < keys.length; j++) {
				Object dirObject = dictionary
						.getDirectObject((PdfName) keys[j]);
				String keyName = keys[j].toString();
				if (keyName.equals("/Contents")
						&& dirObject instanceof PdfString) {
					// For a hex string these are the decoded bytes, including any padding kept in
					// the placeholder, so signatureHex spans the whole reserved region.
					signature = ((PdfString) dirObject).getBytes();
					// /Contents is stored in the file as hex text, so the search uses the hex form
					// of the decoded bytes. Hex.encode gives lowercase digits, so the search runs
					// over a lowercased copy (same offsets) to find hex written in either case.
					signatureHex = Hex.encode(signature);
					signaturePosition = findPositionOfBytes(new String(pdfBytes,
							"ISO-8859-1").toLowerCase(Locale.ROOT).getBytes("ISO-8859-1"),
							signatureHex);
					break;
				}
			}

			if (signaturePosition == -1)
				throw new IllegalStateException(
						"iText: Cannot find signature in bytes of PDF file");

			// The decoded /Contents is parsed as a CMS ContentInfo, and its content as SignedData,
			// so that signer infos can be changed and encoded again.
			ContentInfo cis = new ContentInfo(new ByteArrayInputStream(signature));

			SignedData sd = new SignedData(cis.getContentInputStream());

			// Each signer gets its own request and token, so a signature with two signers makes
			// two requests to timestampURL.
			for (SignerInfo signerInfo : sd.getSignerInfos()) {
				TSAClient tsaClient = new TSAClientBouncyCastle(timestampURL);

				// The timestamp imprint is the digest of the signature value, which is what a
				// signature timestamp attribute is meant to cover. It is SHA-1, the algorithm
				// that TSAClientBouncyCastle names in its request.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(
						signerInfo.getSignatureValue());
				byte[] timeStampToken;
				try {
					// No PdfPKCS7 is passed; only the imprint computed above goes into the
					// request.
					timeStampToken = tsaClient.getTimeStampToken(null, digest);
				} catch (Exception e) {
					// Any failure of the request or the response is rethrown as
					// TSAClientException, which ends the method before anything is written to
					// outPDF.
					throw new TSAClientException(e);
				}

				if (outTimestamp != null) {
					IOUtils.write(timeStampToken, outTimestamp);
				}

				// The token is DER-decoded into an ASN.1 object and wrapped as the signature
				// timestamp attribute type.
				SignatureTimeStampToken stst = new SignatureTimeStampToken(
						DerCoder.decode(timeStampToken));

				// Unsigned attributes are outside what the signer's signature covers, so adding
				// one leaves the existing signature value valid.
				signerInfo.addUnSignedAttribute(new Attribute(stst));
			}

			cis = new ContentInfo(sd);
			// The re-encoded CMS now includes the tokens and is longer than before.
			byte[] newSignature = cis.getEncoded();

			byte[] newSignatureHex = Hex.encode(newSignature);

			// The new hex must fit in the reserved region. For example, a placeholder of 8192
			// bytes is 16384 hex digits; a new encoding of 9000 bytes needs 18000 and is rejected.
			if (signatureHex.length < newSignatureHex.length)
				throw new IllegalArgumentException(
						"iText: This PDF document doesn't allow to add more timestamps to signature");

			// The offset came from the lowercased copy, which has the same length and offsets as
			// pdfBytes, so it is valid here; the digits written are lowercase.
			System.arraycopy(newSignatureHex, 0, pdfBytes, signaturePosition,
					newSignatureHex.length);
			IOUtils.write(pdfBytes, outPDF);

		} finally {

			// Closed in finally so the reader is released on every exit path, including the
			// exceptions above.
			if (pdfReader != null)
				pdfReader.close();
		}

	}

	/**
	 * Entry point for the top-level document: no outer catalog and no revisions loaded yet.
	 */
	private static void validateSignatures(PdfReader reader,
			PdfStamper stamper, ResultSets rs) throws IOException,
			CRLException, CertificateEncodingException {
		validateSignatures(reader, stamper, rs, null,
				new ArrayList<String>());
	}

	/**
	 * Turns a Bouncy Castle basic response into a full OCSP response so that it can be stored like
	 * a complete one; an encoding failure is rethrown unchecked.
	 */
	private final static OCSPResp fromBasicToResp(BasicOCSPResp basicOCSPResp) {
		try {
			return fromBasicToResp(basicOCSPResp.getEncoded());
		} catch (IOException ioEx) {
			throw new RuntimeException(ioEx);
			
		}
		
	}
	
	/**
	 * Wraps the DER of a basic OCSP response in ResponseBytes of type id-pkix-ocsp-basic with
	 * status SUCCESSFUL, giving the complete OCSPResponse encoding.
	 */
	private final static OCSPResp fromBasicToResp(byte[] basicOCSPResp) {
		// Only a successful response may carry ResponseBytes.
		OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
				new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
						new DEROctetString(basicOCSPResp)));

		return new OCSPResp(response);
	
	}
	/**
	 * Adds the validation elements of each signature named in
	 * rs.inputObjects to the document body. Signatures that don't cover the
	 * whole document are looked up in their extracted revision.
	 */
	private static void validateSignatures(PdfReader reader,
			PdfStamper stamper, ResultSets rs, PdfDictionary outerCatalog,
			List<String> alreadyLoadedRevisions) throws IOException,
			CRLException, CertificateEncodingException {
		// These are the fields of the reader passed in, which in recursive calls is an extracted
		// earlier revision rather than the full document.
		AcroFields af = reader.getAcroFields();

		Set<Map.Entry<String, Collection<Object>>> entrySet = rs.inputObjects
				.entrySet();

		// Each requested name is visited in every reader, including extracted revisions, so a
		// signature can be reached several times.
		for (Map.Entry<String, Collection<Object>> entry : entrySet) {

			String name = entry.getKey();

			PdfDictionary signatureDictionary = af
					.getSignatureDictionary(name);
			// A name that is not a signature in this revision is skipped.
			if (signatureDictionary == null) {
				continue;
			}
			
			// The result set is registered once, before the coverage check, so a signature found
			// through an extracted revision also gets a VRI entry, with its data filled in by the
			// recursive call. A later visit from another revision keeps the same result set.
			if (!rs.signatureMap.containsKey(name)) {
				rs.signatureMap.put(name, new SignatureResultSet());
			}
			SignatureResultSet srs = rs.signatureMap.get(name);

			// Elements are written only from a reader in which the signature covers the whole
			// content. Otherwise its own revision is extracted and searched, where it does cover
			// everything.
			if (af.signatureCoversWholeDocument(name)) {
				// The revision number, as a string, is the key that records whether this
				// signature's elements were already written, because later passes over extracted
				// revisions reach it again.
				String revisionName = Integer.toString(af
						.getRevision(name));
				if (!alreadyLoadedRevisions.contains(revisionName)) {

					// The raw /Contents bytes are kept so that integrateSignaturesVRIElements can
					// hash them into the VRI key.
					srs.signatureBlock = signatureDictionary.get(
							PdfName.CONTENTS).getBytes();

					Collection<Object> signatureElements = entry
							.getValue();

					// A null collection writes no elements, but the signature still gets a VRI
					// entry with empty arrays.
					if (signatureElements != null) {

						// Each element becomes its own stream object. The reference is reserved,
						// the stream is added to the body, and the reference goes both into the
						// document-wide array and into this signature's objectRefs map, keyed by
						// the element.
						for (Object inputObject : signatureElements) {

							// Bouncy Castle basic responses are wrapped into full OCSP responses
							// first, so the OCSP array holds complete response encodings.
							if (inputObject instanceof BasicOCSPResp) {
								BasicOCSPResp ocsp = (BasicOCSPResp) inputObject;

								PdfIndirectReference cRef = stamper
										.getWriter()
										.getPdfIndirectReference();
								PdfStream stream = new PdfStream(fromBasicToResp(
										ocsp).getEncoded());

								stamper.getWriter().addToBody(stream, cRef,
										false);
								rs.ocspsArray.add(cRef);
								srs.objectRefs.put(ocsp, cRef);
							} else if (inputObject instanceof X509CRL) {
								X509CRL crl = (X509CRL) inputObject;

								PdfIndirectReference cRef = stamper
										.getWriter()
										.getPdfIndirectReference();
								PdfStream stream = new PdfStream(crl
										.getEncoded());

								stamper.getWriter().addToBody(stream, cRef,
										false);
								rs.crlsArray.add(cRef);
								srs.objectRefs.put(crl, cRef);
							} else if (inputObject instanceof BasicOCSPResponse) {
								BasicOCSPResponse iaikBasicOCSPResponse = (BasicOCSPResponse) inputObject;

								PdfIndirectReference cRef = stamper
										.getWriter()
										.getPdfIndirectReference();
								PdfStream stream = new PdfStream(fromBasicToResp(
										iaikBasicOCSPResponse.getEncoded())
										.getEncoded());

								stamper.getWriter().addToBody(stream, cRef,
										false);
								rs.ocspsArray.add(cRef);

								srs.objectRefs.put(iaikBasicOCSPResponse,
										cRef);
							} else if (inputObject instanceof iaik.x509.ocsp.OCSPResponse) {

								iaik.x509.ocsp.OCSPResponse iaikOCSPResponse = (iaik.x509.ocsp.OCSPResponse) inputObject;

								PdfIndirectReference cRef = stamper
										.getWriter()
										.getPdfIndirectReference();
								PdfStream stream = new PdfStream(
										iaikOCSPResponse.getEncoded());

								stamper.getWriter().addToBody(stream, cRef,
										false);
								rs.ocspsArray.add(cRef);
								srs.objectRefs.put(iaikOCSPResponse,
										cRef);
							} else if (inputObject instanceof Certificate) {

								Certificate cert = (Certificate) inputObject;

								PdfIndirectReference cRef = stamper
										.getWriter()
										.getPdfIndirectReference();

								PdfStream stream = new PdfStream(cert
										.getEncoded());

								stamper.getWriter().addToBody(stream, cRef,
										false);
								rs.certsArray.add(cRef);
								srs.objectRefs.put(cert, cRef);
							} else {
								// Any other element type aborts the whole run with an exception.
								throw new IllegalStateException(
										"Unknown type of inputObject");
							}
						}
					}

					// The revision is marked only after all of its elements were added, so a
					// failure above does not mark it.
					alreadyLoadedRevisions.add(revisionName);

				}
			} else {

				PdfDictionary catalog = reader.getCatalog();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The bytes of the revision ending with this signature are copied into memory to
				// open a separate reader on them.
				InputStream ip = af.extractRevision(name);

				IOUtils.copy(ip, out);
				out.close();
				ip.close();

				// The recursive call shares the same stamper and ResultSets, so the streams it
				// creates land in the output document and are merged into the same arrays.
				validateSignatures(new PdfReader(out.toByteArray()),
						stamper, rs, catalog, alreadyLoadedRevisions);

			}
		}
	}

	/**
	 * Reserves a reference and writes a dictionary whose only content is the current time as a
	 * PdfDate in GMT under /TU. Each call creates a separate object, one for each element of a
	 * signature.
	 */
	private static PdfIndirectReference buildVRIDict(PdfStamper stamper,
			Object object) throws IOException {
		PdfIndirectReference ref = stamper.getWriter()
				.getPdfIndirectReference();
		PdfDictionary ocspVriDictionary = new PdfDictionary();
		PdfDate vriDate = new PdfDate(Calendar.getInstance(TimeZone
				.getTimeZone("GMT")));

		ocspVriDictionary.put(new PdfName("TU"), vriDate);
		stamper.getWriter().addToBody(ocspVriDictionary, ref, false);

		return ref;
	}

	/**
	 * Writes each non-empty accumulated array, after the entries the DSS already had under its key,
	 * as an indirect object and links it into the DSS. An empty array leaves any existing entry of
	 * that key unchanged.
	 */
	private static void integrateDSSElements(ResultSets rs, PdfStamper stamper,
			PdfDictionary dssDictionary) throws IOException {
		// This merge must come before the size checks. An existing array makes the list non-empty
		// even when nothing new of that kind was added, so the key is then rewritten to a new
		// object holding the same entries.
		keepExistingEntries(dssDictionary, PdfDSSObject.OBJECT_CRLS, rs.crlsArray);
		keepExistingEntries(dssDictionary, PdfDSSObject.OBJECT_OCSPS, rs.ocspsArray);
		keepExistingEntries(dssDictionary, PdfDSSObject.OBJECT_CERTIFCIATES, rs.certsArray);
		if (rs.crlsArray.size() > 0) {
			PdfIndirectReference ref = stamper.getWriter()
					.getPdfIndirectReference();

			stamper.getWriter().addToBody(rs.crlsArray, ref, false);

			dssDictionary.put(PdfDSSObject.OBJECT_CRLS, ref);
		}

		if (rs.ocspsArray.size() > 0) {
			PdfIndirectReference ref = stamper.getWriter()
					.getPdfIndirectReference();

			stamper.getWriter().addToBody(rs.ocspsArray, ref, false);

			dssDictionary.put(PdfDSSObject.OBJECT_OCSPS, ref);

		}
		if (rs.certsArray.size() > 0) {
			PdfIndirectReference ref = stamper.getWriter()
					.getPdfIndirectReference();

			stamper.getWriter().addToBody(rs.certsArray, ref, false);

			dssDictionary.put(PdfDSSObject.OBJECT_CERTIFCIATES, ref);

		}
	}

	/**
	 * Walks the existing array from last to first and puts each entry in front, so the old order
	 * is kept ahead of the new entries. For example, existing [a,b] and new [x]: b first gives
	 * [b,x], then a gives [a,b,x]. A missing key adds nothing.
	 */
	private static void keepExistingEntries(PdfDictionary dssDictionary, PdfName key,
			PdfArray newEntries) {
		PdfArray existing = dssDictionary.getAsArray(key);
		for (int i = existing == null ? 0 : existing.size(); i > 0; i--) {
			newEntries.addFirst(existing.getPdfObject(i - 1));
		}
	}

	/**
	 * Builds one VRI dictionary per signature, keyed by the uppercase hex SHA-1 of its /Contents
	 * bytes. Inside it, each element is keyed by the hash of its own signature bytes and points to
	 * a /TU dictionary, and the element references are grouped into CRL, OCSP and Cert arrays.
	 */
	private static void integrateSignaturesVRIElements(ResultSets rs,
			PdfStamper stamper, PdfDictionary vriDictionary)
			throws NoSuchAlgorithmException, IOException {

		Set<Map.Entry<String, SignatureResultSet>> signatureResultsSet = rs.signatureMap
				.entrySet();

		for (Map.Entry<String, SignatureResultSet> entry : signatureResultsSet) {

			SignatureResultSet srs = entry.getValue();

			// A fresh digest is taken for each signature, so no state carries over between keys.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			String sigHexHash = new String(org.apache.commons.codec.binary.Hex
					.encodeHex(digest.digest(srs.signatureBlock)))
					.toUpperCase();

			PdfDictionary sigVriDictionary = new PdfDictionary();

			PdfIndirectReference sigVriRef = stamper.getWriter()
					.getPdfIndirectReference();

			Set<Map.Entry<Object, PdfIndirectReference>> signatureElementsRefsSet = srs.objectRefs
					.entrySet();

			// These per-signature arrays hold the same references as the document-wide arrays but
			// only for this signature's elements.
			PdfArray crlArray = new PdfArray();
			PdfArray ocspArray = new PdfArray();
			PdfArray certArray = new PdfArray();

			for (Map.Entry<Object, PdfIndirectReference> signatureElementRef : signatureElementsRefsSet) {

				Object object = signatureElementRef.getKey();

				PdfIndirectReference vriRef = buildVRIDict(stamper, object);

				MessageDigest md = MessageDigest.getInstance("SHA-1");

				byte[] digestBytes = null;

				// The hash covers the element's signature value, not its whole encoding, so
				// elements with identical signature bytes produce the same key and the later put
				// replaces the earlier one.
				if (object instanceof BasicOCSPResp) {
					digestBytes = md.digest(((BasicOCSPResp) object)
							.getSignature());
					ocspArray.add(signatureElementRef.getValue());
				} else if (object instanceof BasicOCSPResponse) {
					digestBytes = md.digest(((BasicOCSPResponse) object)
							.getSignature());
					ocspArray.add(signatureElementRef.getValue());
				} else if (object instanceof X509CRL) {
					digestBytes = md.digest(((X509CRL) object).getSignature());
					crlArray.add(signatureElementRef.getValue());
				} else if (object instanceof iaik.x509.ocsp.OCSPResponse) {
					iaik.x509.ocsp.OCSPResponse ocspResponse = (iaik.x509.ocsp.OCSPResponse) object;
					Response response = ocspResponse.getResponse();
					if (response instanceof BasicOCSPResponse) {
						digestBytes = md.digest(((BasicOCSPResponse) response)
								.getSignature());
					} else {
						throw new IllegalStateException(
								"Unknown type of inputObject");
					}

					ocspArray.add(signatureElementRef.getValue());
				} else if (object instanceof X509Certificate) {
					digestBytes = md.digest(((X509Certificate) object)
							.getSignature());
					certArray.add(signatureElementRef.getValue());
				} else {
					throw new IllegalStateException(
							"Unknown type of inputObject");
				}

				String hexHash = new String(
						org.apache.commons.codec.binary.Hex
								.encodeHex(digestBytes)).toUpperCase();

				// The 40 hex digits of the 20-byte SHA-1 become a PDF name that points to the
				// element's /TU dictionary.
				sigVriDictionary.put(new PdfName(hexHash), vriRef);
			}

			// All three arrays are written even when empty, so each signature's VRI carries CRL,
			// OCSP and Cert keys.
			PdfIndirectReference sigVriCrlRef = stamper.getWriter()
					.getPdfIndirectReference();
			stamper.getWriter().addToBody(crlArray, sigVriCrlRef, false);

			sigVriDictionary.put(PdfDSSObject.OBJECT_CRL, sigVriCrlRef);

			PdfIndirectReference sigVriOcspRef = stamper.getWriter()
					.getPdfIndirectReference();
			stamper.getWriter().addToBody(ocspArray, sigVriOcspRef, false);

			sigVriDictionary.put(PdfDSSObject.OBJECT_OCSP, sigVriOcspRef);

			PdfIndirectReference sigVriCertRef = stamper.getWriter()
					.getPdfIndirectReference();
			stamper.getWriter().addToBody(certArray, sigVriCertRef, false);

			sigVriDictionary.put(PdfDSSObject.OBJECT_CERTIFCIATE,
					sigVriCertRef);

			// The reference reserved earlier is filled only now, after all of the dictionary's
			// entries are in place.
			stamper.getWriter().addToBody(sigVriDictionary, sigVriRef, false);

			// An existing VRI entry with the same hash key is replaced.
			vriDictionary.put(new PdfName(sigHexHash), sigVriRef);

		}
	}

	/**
	 * The order matters: validateSignatures fills rs, the DSS and VRI dictionaries are then found
	 * or created, the merged arrays and VRI entries are added, and finally VRI, DSS and catalog
	 * are written as objects. The stamper should be in append mode so that existing signatures
	 * keep their signed bytes.
	 */
	public static void extendSignature(PdfReader reader, PdfStamper stamper,
			Map<String, Collection<Object>> signatureElements)
			throws DocumentException, IOException,
			CertificateEncodingException, CRLException,
			NoSuchAlgorithmException {

		ResultSets rs = new ResultSets();
		// from signature name to collection of elements needed by LTV (crls,
		// ocsps, certs)
		rs.inputObjects = signatureElements;

		validateSignatures(reader, stamper, rs);

		PdfDictionary catalog = reader.getCatalog();

		PdfDictionary dssDictionary;

		// getDirectObject resolves an indirect /DSS, so the existing dictionary itself is
		// extended; a non-dictionary value here would fail the cast.
		PdfObject existingDss = catalog
				.getDirectObject(PdfDSSObject.OBJECT_DSS);

		// An existing DSS or VRI is reused and extended. The document-wide arrays keep their
		// entries and gain the new ones; a new VRI entry replaces one of the same key.
		if (existingDss != null) {
			dssDictionary = (PdfDictionary) existingDss;
		} else {
			dssDictionary = new PdfDictionary(PdfDSSObject.OBJECT_DSS);
		}

		PdfDictionary vriDictionary;

		PdfObject existingVri = dssDictionary
				.getDirectObject(PdfDSSObject.OBJECT_VRI);

		if (existingVri != null) {
			vriDictionary = (PdfDictionary) existingVri;
		} else {
			vriDictionary = new PdfDictionary(PdfDSSObject.OBJECT_VRI);
		}

		integrateDSSElements(rs, stamper, dssDictionary);
		integrateSignaturesVRIElements(rs, stamper,
				vriDictionary);

		// The VRI dictionary is written as a new indirect object on each call, and the DSS points
		// to it.
		PdfIndirectReference vriRef = stamper.getWriter()
				.getPdfIndirectReference();

		stamper.getWriter().addToBody(vriDictionary, vriRef, false);
		dssDictionary.put(PdfDSSObject.OBJECT_VRI, vriRef);

		// The DSS is likewise written anew and linked from the catalog, whose change is recorded
		// below.
		PdfIndirectReference dssRef = stamper.getWriter()
				.getPdfIndirectReference();

		stamper.getWriter().addToBody(dssDictionary, dssRef, false);

		reader.getCatalog().put(PdfDSSObject.OBJECT_DSS, dssRef);

		// Declares the ESIC developer extension, level 5 on base version 1.7, as used for
		// documents carrying DSS data.
		PdfDeveloperExtension etsiExtension = new PdfDeveloperExtension(
				new PdfName("ESIC"), new PdfName("1.7"), 5);

		stamper.getWriter().addDeveloperExtension(etsiExtension);

		// The catalog is added again under its own reference so that the update carries the new
		// /DSS key and the extension declaration.
		stamper.getWriter().addToBody(reader.getCatalog(),
				reader.getCatalog().getIndRef(), false);

	}

	/**
	 * Stream-based entry point. '\0' keeps the PDF version, and true opens the stamper in append
	 * mode, so the output is an incremental update that leaves the original signed bytes
	 * untouched.
	 */
	public static void extendSignature(InputStream inPDF, OutputStream outPDF,
			Map<String, Collection<Object>> signatureElements)
			throws DocumentException, IOException,
			CertificateEncodingException, CRLException,
			NoSuchAlgorithmException {

		PdfReader reader = null;
		PdfStamper stamper = null;
		try {
			reader = new PdfReader(inPDF);

			stamper = new PdfStamper(reader, outPDF, '\0', true);

			extendSignature(reader, stamper, signatureElements);

		} finally {

			// Closing the stamper is what writes the output to outPDF.
			if (stamper != null)
				stamper.close();

		}

	}

	/**
	 * Reads the array under type, resolves each entry, and passes the decoded bytes of stream
	 * entries to PdfDSSObject.addBytesAs, tagged with that key. Entries that are not streams, and
	 * streams whose bytes fail to read, are left out without error.
	 */
	private static void addObjectsFromDSSDictionary(PdfDSSObject pdfDSSObject,
			PdfDictionary dssDictionary, PdfName type) {
		PdfArray array = dssDictionary.getAsArray(type);
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				PdfObject pdfObject = array.getDirectObject(i);
				if (pdfObject instanceof PRStream) {
					PRStream stream = (PRStream) pdfObject;
					try {
						byte[] streamBytes = PdfReader.getStreamBytes(stream);
						pdfDSSObject.addBytesAs(streamBytes, type);
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Returns null when the catalog has no /DSS. Otherwise it reads the document-wide certificate,
	 * CRL and OCSP arrays.
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader pdfReader) {
		PdfDictionary catalog = pdfReader.getCatalog();
		PdfDictionary dssDictionary = catalog
				.getAsDict(PdfDSSObject.OBJECT_DSS);
		if (dssDictionary == null) {
			return null;
		}
		return getDSSFromPDF(dssDictionary,
				PdfDSSObject.OBJECT_CERTIFCIATES,
				PdfDSSObject.OBJECT_CRLS, PdfDSSObject.OBJECT_OCSPS);
	}

	/**
	 * Missing keys add nothing, so the result is an empty PdfDSSObject rather than null when none
	 * of the types are present.
	 */
	public static PdfDSSObject getDSSFromPDF(PdfDictionary dssDictionary,
			PdfName... types) {
		PdfDSSObject result = new PdfDSSObject();
		for (PdfName type : types) {
			addObjectsFromDSSDictionary(result,
					dssDictionary, type);
		}
		return result;
	}

	public static PdfDSSObject getDSSFromPDF(InputStream inPdf)
			throws IOException {
		PdfReader pdfReader = new PdfReader(inPdf);
		return getDSSFromPDF(pdfReader);
	}

	/**
	 * Returns null without a DSS or form fields. Without a VRI it falls back to the document-wide
	 * arrays. With a VRI it reads the singular per-signature keys, which may give null if the
	 * signature has no entry.
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader pdfReader,
			String signatureName) throws NoSuchAlgorithmException {
		PdfDictionary catalog = pdfReader.getCatalog();
		PdfDictionary dssDictionary = catalog
				.getAsDict(PdfDSSObject.OBJECT_DSS);
		if (dssDictionary == null) {
			return null;
		}
		AcroFields acroFields = pdfReader.getAcroFields();
		if (acroFields == null) {
			return null;
		}
		if (dssDictionary.getAsDict(PdfDSSObject.OBJECT_VRI) == null) {
			return getDSSFromPDF(pdfReader);
		}
		return getDSSFromPDF(dssDictionary, acroFields, signatureName,
				PdfDSSObject.OBJECT_CERTIFCIATE,
				PdfDSSObject.OBJECT_CRL,
				PdfDSSObject.OBJECT_OCSP);
	}

	/**
	 * Finds the signature's VRI entry with the same key that integrateSignaturesVRIElements
	 * writes: the uppercase hex SHA-1 of its /Contents bytes. A missing VRI, signature or entry
	 * gives null.
	 */
	public static PdfDSSObject getDSSFromPDF(PdfDictionary dssDictionary,
			AcroFields acroFields, String signatureName, PdfName... types)
			throws NoSuchAlgorithmException {
		PdfDictionary vriDictionary = dssDictionary
				.getAsDict(PdfDSSObject.OBJECT_VRI);
		if (vriDictionary == null) {
			return null;
		}
		PdfDictionary signatureDictionary = acroFields
				.getSignatureDictionary(signatureName);
		if (signatureDictionary == null) {
			return null;
		}
		// The hash must use the same decoded /Contents bytes that were stored as signatureBlock,
		// or the key will not match.
		byte[] signatureBytes = signatureDictionary.get(PdfName.CONTENTS)
				.getBytes();

		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		String hexHash = new String(
				org.apache.commons.codec.binary.Hex.encodeHex(digest
						.digest(signatureBytes))).toUpperCase();

		PdfDictionary sigDictionary = vriDictionary.getAsDict(new PdfName(
				hexHash));
		if (sigDictionary == null) {
			return null;
		}

		PdfDSSObject result = new PdfDSSObject();
		for (PdfName type : types) {
			addObjectsFromDSSDictionary(result, sigDictionary, type);
		}

		return result;
	}

	public static PdfDSSObject getDSSFromPDF(InputStream inPdf,
			String signatureName) throws IOException,
			NoSuchAlgorithmException {
		PdfReader pdfReader = new PdfReader(inPdf);
		return getDSSFromPDF(pdfReader, signatureName);
	}

	/**
	 * Writes the bytes covered by the first signature's /ByteRange, read as offset and length
	 * pairs. For example, [0 840 960 240] in a 1200-byte file writes bytes 0 to 839, then 960 to
	 * 1199, skipping the /Contents placeholder. Without signatures nothing is written.
	 */
	static public void writeRangedPDF(File pdfFile,
			OutputStream outStream)
			throws IOException {
		byte[] pdfBytes;
		PdfReader pdfReader = null;
		try {

			pdfBytes = FileUtils.readFileToByteArray(pdfFile);

			pdfReader = new PdfReader(pdfBytes);

			AcroFields acroFields = pdfReader.getAcroFields();

			@SuppressWarnings("unchecked")
			List<String> sigNames = acroFields.getSignatureNames();

			PdfArray range = null;
			if (sigNames.size() > 0) {
				Iterator<String> it = sigNames.iterator();
				if (it.hasNext()) {
					String sigName = it.next();
					PdfDictionary dictionary = acroFields
							.getSignatureDictionary(sigName);

					Object[] keys = dictionary.getKeys().toArray();
					for (int j = 0; j < keys.length; j++) {
						Object dirObject = dictionary
								.getDirectObject((PdfName) keys[j]);
						String keyName = keys[j].toString();

						if (keyName.equals("/ByteRange")) {

							range = (PdfArray) dirObject;
							int amount = range.size();

							for (int k = 0; k < amount; k = k + 2) {
								int begin = range.getAsNumber(k).intValue();
								int size = range.getAsNumber(k + 1).intValue();

								// The bound is checked as size > length - begin, not begin + size
								// > length, so a large size cannot overflow int and pass the
								// check.
								if (begin < 0 || size < 0
										|| begin >= pdfBytes.length
										|| size > pdfBytes.length - begin)
									throw new IOException("Out of PDF document size");

								byte[] tmp = new byte[size];

								System.arraycopy(pdfBytes, begin, tmp, 0, size);

								IOUtils.write(tmp, outStream);
							}
						}
					}
				}
			}
		} finally {
			if (pdfReader != null)
				pdfReader.close();
		}

	}

	/**
	 * Returns the decoded /Contents bytes of the named signature, which is the CMS data with any
	 * padding of the placeholder. A missing field or a /Contents that is not a string throws
	 * IllegalStateException.
	 */
	public static byte[] getSignatureFromPDF(byte[] pdfBytes,
			String signatureName) throws IOException {
		PdfReader pdfReader = new PdfReader(pdfBytes);
		AcroFields acroFields = pdfReader.getAcroFields();

		PdfDictionary dictionary = acroFields
				.getSignatureDictionary(signatureName);
		if (dictionary == null)
			throw new IllegalStateException("Cannot find signature named ["
					+ signatureName + "] in PDF document");

		Object[] keys = dictionary.getKeys().toArray();
		byte[] signature = null;
		for (int j = 0; j < keys.length; j++) {
			Object dirObject = dictionary.getDirectObject((PdfName) keys[j]);
			String keyName = keys[j].toString();
			if (keyName.equals("/Contents")
					&& dirObject instanceof PdfString) {
				signature = ((PdfString) dirObject).getBytes();
				break;
			}
		}

		if (signature == null)
			throw new IllegalStateException("Cannot find signature named ["
					+ signatureName + "] in PDF document");

		return signature;
	}

	/**
	 * Same range copy as writeRangedPDF, but for a named signature and read from a stream. An
	 * unknown name throws, and a dictionary without /ByteRange writes nothing.
	 */
	static public void getSignedPartOfPDF(InputStream pdfStream,
			String signatureName, OutputStream outStream) throws IOException {
		byte[] pdfBytes;
		PdfReader pdfReader = null;
		try {

			pdfBytes = IOUtils.toByteArray(pdfStream);

			pdfReader = new PdfReader(pdfBytes);

			AcroFields acroFields = pdfReader.getAcroFields();

			PdfArray range = null;

			PdfDictionary dictionary = acroFields
					.getSignatureDictionary(signatureName);

			if (dictionary == null)
				throw new IllegalStateException("Cannot find signature named ["
						+ signatureName + "] in PDF document");

			Object[] keys = dictionary.getKeys().toArray();
			for (int j = 0; j < keys.length; j++) {
				Object dirObject = dictionary
						.getDirectObject((PdfName) keys[j]);
				String keyName = keys[j].toString();

				if (keyName.equals("/ByteRange")) {

					range = (PdfArray) dirObject;
					int amount = range.size();

					for (int k = 0; k < amount; k = k + 2) {
						int begin = range.getAsNumber(k).intValue();
						int size = range.getAsNumber(k + 1).intValue();

						// The same bounds rule applies: each range must start inside the file and
						// end no later than its last byte.
						if (begin < 0 || size < 0 || begin >= pdfBytes.length
								|| size > pdfBytes.length - begin)
							throw new IOException("Out of PDF document size");

						byte[] tmp = new byte[size];
						
						System.arraycopy(pdfBytes, begin, tmp, 0, size);

						IOUtils.write(tmp, outStream);
					}
				}
			}

		} finally {
			if (pdfReader != null)
				pdfReader.close();
		}

	}
}
