// Stand-in for the app's backend, the me area: a kindergarten class with a kid whose mom and teacher
// have accounts, as the school's own staff would have set them up (the app only reads them). Seeded
// from photosandme/family.json; medals, credits, photos and profiles are served by ProtocolContent,
// ProtocolCore and Accounts.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import server.Accounts.Account;

final class PhotosAndMe {

    static void register() {
        JsonElement seed;
        try {
            seed = StandInServer.readJsonData("photosandme/family.json");
        } catch (StandInServer.ApiError e) {
            return;
        }
        for (JsonElement e : seed.getAsJsonObject().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject given = u.getAsJsonObject("profile");
            Account a = new Account(u.get("id").getAsString());
            a.password = u.has("password") ? u.get("password").getAsString() : null;
            Accounts.fillNewProfile(a, given.get("firstName").getAsString(), "", 0, 0, null);
            for (Map.Entry<String, JsonElement> f : given.entrySet()) a.profile.add(f.getKey(), f.getValue());
            Accounts.BY_ID.put(a.id, a);
        }
    }

    private PhotosAndMe() {
    }
}
