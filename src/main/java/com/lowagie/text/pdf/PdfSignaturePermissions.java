package com.lowagie.text.pdf;

/**
 * The permissions a signature grants, read from its signature dictionary. Nothing reads them yet.
 */
public class PdfSignaturePermissions {

    public PdfSignaturePermissions(PdfDictionary sigDict) {
    }
}
