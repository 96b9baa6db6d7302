package com.lowagie.text.pdf;

/**
 * An object that a signed revision added: a signature field or an annotation, with its page, the
 * signature position it belongs to and the signature it follows.
 */
public class PdfRevisionObject {
    /**
     * A signature entry carries signatureName and leaves subType and parentSignature null. An
     * annotation entry carries subType and parentSignature and leaves signatureName null.
     */
    private PdfName type;
    private PdfName subType;
    private String signatureName;
    private String parentSignature;
    /**
     * Pages count from 1. signaturePosition counts signatures from 1 in document order.
     */
    private int page;
    private int signaturePosition;

    public PdfName getType() {
        return type;
    }

    public void setType(PdfName type) {
        this.type = type;
    }

    public PdfName getSubType() {
        return subType;
    }

    public void setSubType(PdfName subType) {
        this.subType = subType;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getParentSignature() {
        return parentSignature;
    }

    public void setParentSignature(String parentSignature) {
        this.parentSignature = parentSignature;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSignaturePosition() {
        return signaturePosition;
    }

    public void setSignaturePosition(int signaturePosition) {
        this.signaturePosition = signaturePosition;
    }
}
