/*
 * Decides whether a network fix adds anything while GPS is delivering. GPS reports about every
 * second, so a GPS fix up to 10 s old means GPS is still working; a network fix is then dropped
 * unless it is more accurate than that GPS fix.
 */
package pl.peltatro.test;

final class LocationQuality {
    static boolean skipNetwork(long now, long gpsTime, float gpsAccuracy, float networkAccuracy) {
        return now - gpsTime <= 10_000 && gpsAccuracy <= networkAccuracy;
    }
}
