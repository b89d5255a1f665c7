/*
 * Pairs scan phase names with fixed ints read through get(); the values skip ahead, so ordinal()
 * does not match them.
 */
package jp.co.garmevia.cotm.webapi;

enum ScanInternalStatus {
    Scanning(0), FileCreating(1), FileSending(2), FileDownloading(501);

    private final int status;

    ScanInternalStatus(int status) {
        this.status = status;
    }

    int get() {
        return this.status;
    }
}
