package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfArray;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one extendSignature call collects: its input, a result set per signature, and the
 * references of every element written, for the document-wide DSS arrays.
 */
class ResultSets {
	/**
	 * Keyed by signature name. Unlike the other fields it is not final.
	 */
	Map<String, Collection<Object>> inputObjects;
	/**
	 * A linked map keeps the signatures in the order they were added.
	 */
	final Map<String, SignatureResultSet> signatureMap = new LinkedHashMap<String, SignatureResultSet>();
	/**
	 * These arrays collect references across all signatures for the document-wide DSS.
	 */
	final PdfArray certsArray = new PdfArray();
	final PdfArray crlsArray = new PdfArray();
	final PdfArray ocspsArray = new PdfArray();
}
