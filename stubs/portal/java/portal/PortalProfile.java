/*
 * Stand-in portal (not the real web service): the requests of the app's Profile part.
 */
package portal;

final class PortalProfile {

    private PortalProfile() {
    }

    static void register(Portal p) {
    }
}
