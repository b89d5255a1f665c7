/*
 * Translates the package's internal result codes into SDK ErrorCode integers by comparing the
 * input with each InternalCode constant in turn and returning the first match. The comparisons are
 * on raw ints, so the input need not be a known code: any value with no branch here, including an
 * InternalCode constant added later without its own branch, falls through to SOFTERROR.
 */
package jp.co.garmevia.cotm.webapi;

import jp.co.garmevia.cotm.sdk.ErrorCode;

class ConvertParam {
    /**
     * Static and stateless; for example, an input equal to InternalCode.CoverIsOpen.get() matches
     * the sixth comparison and returns COVEROPEN.
     */
    public static int convertInternalCode(int internalCode) {
        if (internalCode == InternalCode.Success.get()) {
            return ErrorCode.SUCCESS.intValue();
        } else if (internalCode == InternalCode.CapacityOver.get()) {
            return ErrorCode.DISCFULL.intValue();
        } else if (internalCode == InternalCode.NotReady.get()) {
            return ErrorCode.NOTREADY.intValue();
        } else if (internalCode == InternalCode.NoPaperIsSet.get()) {
            return ErrorCode.FEEDERROR.intValue();
        } else if (internalCode == InternalCode.PaperJammed.get()) {
            return ErrorCode.JAM.intValue();
        } else if (internalCode == InternalCode.CoverIsOpen.get()) {
            return ErrorCode.COVEROPEN.intValue();
        } else if (internalCode == InternalCode.ScannerHardware.get()) {
            return ErrorCode.HARDERROR.intValue();
        } else if (internalCode == InternalCode.ScannerOutOfMemory.get()) {
            return ErrorCode.NOMEMORY.intValue();
        } else if (internalCode == InternalCode.FileAccess.get()) {
            return ErrorCode.FILEPERMISSION.intValue();
        } else if (internalCode == InternalCode.UnknownStorage.get()) {
            return ErrorCode.NOSDCARD.intValue();
        } else if (internalCode == InternalCode.PaperFeed.get()) {
            return ErrorCode.DOUBLEFEED.intValue();
        } else {
            // Catch-all for every value not matched above.
            return ErrorCode.SOFTERROR.intValue();
        }
    }
}
