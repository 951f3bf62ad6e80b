// Stand-in for the app's backend: the splash-screen ad (GET /ads/splashscreenads, read by SplashActivity as a WelcomeBean).
// The ad comes from the seed file splashscreenads.json in the data dir; the app only reads it.
package server;

import static server.StandInServer.route;

final class Ads {

    /** GET /ads/splashscreenads (no auth) -> 200 WelcomeBean {code:200, ad:{id, imageUrl, targetType, target, type}} */
    static void register() {
        route("GET", "/ads/splashscreenads", req -> StandInServer.readJsonData("splashscreenads.json"));
    }

    private Ads() {
    }
}
