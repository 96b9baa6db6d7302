package com.lowagie.text.pdf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The annotation subtypes that count as a plain annotation change: the markup annotations of the
 * PDF specification.
 */
public final class AllowedAnnotations {

    /**
     * Subtypes with no PdfName constant are built from their names. Widget and Link are not in the
     * set, so they never count as a plain annotation change.
     */
    private static final Set<PdfName> SUBTYPES = new HashSet<PdfName>(Arrays.asList(
            PdfName.TEXT, PdfName.FREETEXT, PdfName.LINE, PdfName.SQUARE, PdfName.CIRCLE,
            new PdfName("Polygon"), new PdfName("PolyLine"), PdfName.HIGHLIGHT, PdfName.UNDERLINE,
            PdfName.SQUIGGLY, PdfName.STRIKEOUT, PdfName.STAMP, new PdfName("Caret"), PdfName.INK,
            PdfName.FILEATTACHMENT, PdfName.SOUND, new PdfName("Redact")));

    private AllowedAnnotations() {
    }

    /**
     * A null subtype gives false.
     */
    public static boolean contains(PdfName subtype) {
        return SUBTYPES.contains(subtype);
    }
}
