/*
 * Pairs the waiting, scanning and error states with the ints 0 to 2, read through getScanStatus().
 */
package jp.co.garmevia.cotm.webapi;

enum ScanStatus {
    Waiting(0),
    Scanning(1),
    Error(2);

    private final int status;

    ScanStatus(int status) {
        this.status = status;
    }

    int getScanStatus() {
        return status;
    }
}
