// Stand-in for the app's backend: the splash-screen ad (GET /ads/splashscreenads, read by SplashActivity as a WelcomeBean).
// The ad comes from the seed file splashscreenads.json in the data dir; the app only reads it.
package server;

import com.google.gson.JsonObject;

import static server.StandInServer.route;

final class Ads {

    /** GET /ads/splashscreenads (no auth) -> 200 WelcomeBean {code:200, ad:{id, imageUrl, targetType, target, type}} */
    static void register() {
        route("GET", "/ads/splashscreenads", req -> {
            JsonObject welcome = StandInServer.readJsonData("splashscreenads.json").getAsJsonObject();
            JsonObject ad = welcome.getAsJsonObject("ad");
            // The seed names the picture by its path on this server; the app loads it as given.
            String host = req.header("Host");
            ad.addProperty("imageUrl", "http://" + (host == null ? "127.0.0.1" : host) + "/" + ad.get("imageUrl").getAsString());
            return welcome;
        });
    }

    private Ads() {
    }
}
