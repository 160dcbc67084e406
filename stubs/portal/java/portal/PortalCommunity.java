/*
 * Stand-in portal (not the real web service): the requests of the app's Community part.
 */
package portal;

final class PortalCommunity {

    private PortalCommunity() {
    }

    static void register(Portal p) {
    }
}
