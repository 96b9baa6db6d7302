package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfIndirectReference;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One signature's share of an extendSignature call: its /Contents bytes, which key its VRI entry,
 * and the reference of each element written for it.
 */
class SignatureResultSet {
	byte[] signatureBlock;
	/**
	 * Keyed by the element object itself, so equal elements share one reference. Insertion order
	 * is kept.
	 */
	final Map<Object, PdfIndirectReference> objectRefs = new LinkedHashMap<Object, PdfIndirectReference>();
}
