// Stand-in for the app's backend: the splash-screen ad (GET /ads/splashscreenads, read by SplashActivity as a WelcomeBean).
// The ad comes from the seed file splashscreenads.json in the data dir; the app only reads it.
package server;

import com.google.gson.JsonObject;

import static server.StandInServer.route;

final class Ads {

    /**
     * GET /ads/splashscreenads (no auth) -> 200 WelcomeBean {code:200, ad:{id, imageUrl, targetType, target, type}}.
     * The seed names imageUrl and target relative to the server; Glide loads the picture as given, so they go out
     * as full addresses on the host the client used.
     */
    static void register() {
        route("GET", "/ads/splashscreenads", req -> {
            JsonObject o = StandInServer.readJsonData("splashscreenads.json").getAsJsonObject();
            JsonObject ad = o.getAsJsonObject("ad");
            for (String k : new String[]{"imageUrl", "target"}) {
                if (ad != null && ad.has(k)) ad.addProperty(k, StandInServer.hostUrl(req, ad.get(k).getAsString()));
            }
            return o;
        });
    }

    private Ads() {
    }
}
