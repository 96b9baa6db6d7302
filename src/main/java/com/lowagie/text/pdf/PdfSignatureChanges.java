/*
 * Finds which annotation and signature-field objects each incremental revision of a signed PDF
 * adds, and tags each one with the signature it belongs to. getChangedObject resets the shared
 * state and calls getCheckedSignatureList. That method first cuts the bytes at the second-last
 * %%EOF and recurses on that older revision, so revisions are handled oldest first. Each level
 * maps the object numbers of page annotations to PdfRevisionObject entries, and checkChanges
 * compares that map with the older level's map. The fields sigPos and sigName carry the running
 * signature count and the latest signature name between levels, and changedObject collects the
 * results in oldest-to-newest order.
 */
package com.lowagie.text.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfSignatureChanges {

    private byte[] pdfBytes;
    /**
     * Filled across all recursion levels and cleared only by getChangedObject.
     */
    private List<PdfRevisionObject> changedObject = new ArrayList<PdfRevisionObject>();

    /**
     * Count of signatures met so far, oldest first, stored on objects as their 1-based signature
     * position.
     */
    private int sigPos = 0;
    /**
     * Name of the most recently counted signature, given to new non-signature objects as their
     * parent.
     */
    private String sigName;

    public PdfSignatureChanges(byte[] pdfBytes){
        this.pdfBytes = pdfBytes;
    }

    public List<PdfRevisionObject> getChangedObject() {
        // Every call runs the scan again from a fresh list and count, so repeated calls return
        // the same objects.
        changedObject = new ArrayList<PdfRevisionObject>();
        sigPos = 0;
        sigName = null;
        getCheckedSignatureList(pdfBytes);
        return changedObject;
    }

    private byte[] getOlderRevision(byte[] pdfBytes){
        int findPosOneBeforeLast = findPosOneBeforeLast(pdfBytes, "%%EOF".getBytes());
        // When no second-last %%EOF is found, iPos stays -1 and the result is -1 + 3 = 2, so a
        // single-revision file gives null and ends the recursion.
        if(findPosOneBeforeLast == 2){
            return null;
        }else{
            // Example: if the earlier %%EOF's final F is at index 999, the cut is 1002, which
            // keeps the marker plus the two bytes after it.
            return  Arrays.copyOfRange(pdfBytes,0,findPosOneBeforeLast);
        }
    }

    /**
     * Method for find position of second last %%EOF.
     */
    private int findPosOneBeforeLast(byte[] srcData, byte[] dataToFind){
        int iDataLen = srcData.length;
        int iDataToFindLen = dataToFind.length;
        int iMatchDataCntr = 0;
        int last= -1, iPos = -1;

        // Streaming match: on each full match iPos takes the end index of the previous full match,
        // so after the loop it holds the final F of the second-last marker.
        for (int i = 0; i < iDataLen; i++) {
            if (srcData[i] == dataToFind[iMatchDataCntr]){
                iMatchDataCntr++;
                iPos=i;
            } else if (srcData[i] == dataToFind[0]){
                iMatchDataCntr = 1; //current byte starts a new match
            }else{
                iMatchDataCntr=0;
            }

            if(iMatchDataCntr == iDataToFindLen){
                //dataToFind found
                iPos=last;
                last=i;
                iMatchDataCntr=0;

            }
        }
        return iPos+3;
    }

    public Map<Integer, PdfRevisionObject> getCheckedSignatureList(byte[] data){
        /**
         * MAP: K- position of object in PDF V - reference to object
         */
        PdfReader pdfReader;
        try {
            // Unreadable bytes give null, which the caller treats the same as having no older
            // revision.
            pdfReader = new PdfReader(data);
        } catch (Exception e) {
            return null;
        }

        Map<Integer, PdfRevisionObject> pdfRevisionObjects = new LinkedHashMap<Integer, PdfRevisionObject>();
        AcroFields acroFields = pdfReader.getAcroFields();
        List<String> sigNames = acroFields.getSignatureNames();

        // A revision without signatures also gives null, so the next newer level records only its
        // own signatures and does no comparison.
        if(sigNames.isEmpty()){
            pdfReader.close();
            return null;
        }

        byte[] olderRevision = getOlderRevision(data);

        Map<Integer, PdfRevisionObject> previousRevisionList = null;

        if (olderRevision != null) {
            // The recursion runs before this revision is scanned, so older revisions update
            // sigPos, sigName and changedObject first.
            previousRevisionList = getCheckedSignatureList(olderRevision);
        }
        for (int x = 1; x <= pdfReader.getNumberOfPages(); x++) {
            PdfArray annotsArray = pdfReader.getPageN(x).getAsArray(PdfName.ANNOTS);
            if(annotsArray != null){
                for (int k = 0; k < annotsArray.size(); k++) {
                    PdfObject pdfObject = PdfReader.getPdfObject(annotsArray.getDirectObject(k));
                    if (pdfObject instanceof PdfDictionary) {
                        PdfDictionary annot = (PdfDictionary) pdfObject;
                        // The array entry prints as an indirect reference such as "12 0 R", so
                        // split[0] is the object number used as the map key; a direct entry gives
                        // a null key.
                        String[] split = annotsArray.getArrayList().get(k).toString().split(" ");
                        if(AllowedAnnotations.contains((PdfName) PdfReader.getPdfObject(annot.get(PdfName.SUBTYPE)))){
                            PdfRevisionObject revisionObject = new PdfRevisionObject();
                            revisionObject.setType(PdfName.ANNOT);
                            revisionObject.setSubType(annot.getAsName(PdfName.SUBTYPE));
                            revisionObject.setParentSignature(sigName);
                            revisionObject.setPage(x);
                            addToMap(pdfRevisionObjects, toObjectNumber(split[0]), revisionObject);
                        }else if(PdfReader.getPdfObject(annot.get(PdfName.FT)) != null){
                            PdfString signatureName = (PdfString) PdfReader.getPdfObject(annot.get(PdfName.T));
                            if(signatureName != null){
                                for (String name:sigNames) {
                                    if(name.equals(signatureName.toString())){
                                        if(!pdfRevisionObjects.containsKey(toObjectNumber(split[0]))){
                                            PdfRevisionObject revisionObject = new PdfRevisionObject();
                                            revisionObject.setSignatureName(signatureName.toString());
                                            revisionObject.setType(PdfName.SIG);
                                            revisionObject.setPage(x);
                                            addToMap(pdfRevisionObjects, toObjectNumber(split[0]), revisionObject);
                                        }
                                    }
                                }
                            }
                        }else if(PdfReader.getPdfObject(annot.get(PdfName.PARENT)) == null){
                            PdfRevisionObject revisionObject = new PdfRevisionObject();
                            revisionObject.setType(annot.getAsName(PdfName.TYPE));
                            revisionObject.setSubType(annot.getAsName(PdfName.SUBTYPE));
                            revisionObject.setParentSignature(sigName);
                            revisionObject.setPage(x);
                            addToMap(pdfRevisionObjects, toObjectNumber(split[0]), revisionObject);
                        }
                    }
                }
            }
        }
        pdfReader.close();

        if(previousRevisionList != null){
            checkChanges(previousRevisionList,pdfRevisionObjects); /** PUSHES DATA TO ARRAY */
        }else{ /** NO OLDER REVISION */
            // With no older map to compare against, only signatures are reported, numbered in page
            // and annotation order; other objects stay in the returned map but are not added to
            // changedObject.
            for(Integer next: pdfRevisionObjects.keySet()) {
                if(pdfRevisionObjects.get(next).getType() != null && pdfRevisionObjects.get(next).getType().equals(PdfName.SIG)){
                    sigName = pdfRevisionObjects.get(next).getSignatureName();
                    sigPos ++;
                    pdfRevisionObjects.get(next).setSignaturePosition(sigPos);
                    changedObject.add(pdfRevisionObjects.get(next));
                }
            }
        }
        // The next newer level compares its own map against this one.
        return pdfRevisionObjects;
    }

    private void checkChanges(Map<Integer, PdfRevisionObject> previousRevisionList, Map<Integer, PdfRevisionObject> pdfRevisionObjects){
        // The map keeps insertion order, so a new non-signature object that comes before this
        // revision's signature is tagged with the previous signature.
        for(Integer next: pdfRevisionObjects.keySet()) {
            if (!previousRevisionList.containsKey(next)) { //object not present in previous revision
                if(pdfRevisionObjects.get(next).getType() != null && pdfRevisionObjects.get(next).getType().equals(PdfName.SIG)){
                    sigName = pdfRevisionObjects.get(next).getSignatureName();
                    sigPos ++;
                }else{
                    pdfRevisionObjects.get(next).setParentSignature(sigName);
                }
                // A new non-signature object is tagged with the latest signature, position and name
                // counted so far.
                pdfRevisionObjects.get(next).setSignaturePosition(sigPos);
                changedObject.add(pdfRevisionObjects.get(next));
            }
        }
    }

    private void addToMap(Map<Integer, PdfRevisionObject> pdfRevisionObjects, Integer integer, PdfRevisionObject revisionObject) {
        // The first object stored for an object number wins; later objects with the same number
        // are ignored.
        if(!pdfRevisionObjects.containsKey(integer)){
            pdfRevisionObjects.put(integer,revisionObject);
        }
    }

    // object number of an indirect reference ("12 0 R"), null when not a number
    private static Integer toObjectNumber(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Wraps the named signature's dictionary from AcroFields in a PdfSignaturePermissions.
     */
    private PdfSignaturePermissions inspectSignature(AcroFields acroFields, String signatureName) {
        PdfDictionary sigDict = acroFields.getSignatureDictionary(signatureName);
        return new PdfSignaturePermissions(sigDict);
    }
}
