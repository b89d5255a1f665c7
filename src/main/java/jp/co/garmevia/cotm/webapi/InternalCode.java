/*
 * Pairs each result name with a fixed int, zero for Success and negative for the rest;
 * ConvertParam matches raw ints against get(), so the codes must stay distinct.
 */
package jp.co.garmevia.cotm.webapi;

enum InternalCode {
    Success(0),
    CapacityOver(-4509),
    NotReady(-4400),
    NoPaperIsSet(-4401),
    PaperJammed(-4426),
    CoverIsOpen(-4429),
    ScannerHardware(-4431),
    ScannerOutOfMemory(-4500),
    FileAccess(-4513),
    UnknownStorage(-4506),
    PaperFeed(-4619)
    ;

    private final int code;

    InternalCode(int code) {
        this.code = code;
    }

    int get() {
        return this.code;
    }
}
