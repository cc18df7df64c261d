/*
 * Accepts a login URL only if it is exactly the expected OAuth authorization request for
 * Instagram, Facebook or Threads. It checks scheme, host, path, that there is no fragment and that
 * a query exists. It then decodes the query into a map, rejecting duplicates and items without
 * "=". Finally it requires the exact parameter set with fixed values, numeric ids, a redirect to
 * apiOrigin's callback and a 43-character state. Any exception while parsing yields false.
 */
package app.talterel.android;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Set;

final class MetaLoginUrl {
    /**
     * The two-argument form assumes Instagram.
     */
    static boolean allowed(String value, String apiOrigin) {
        return allowed(value, apiOrigin, "instagram");
    }

    static boolean allowed(String value, String apiOrigin, String provider) {
        if (!Set.of("instagram", "facebook", "threads").contains(provider)) return false;
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || !(provider.equals("threads") ? "threads.com" : "www.facebook.com").equals(uri.getRawAuthority())
                    || !(provider.equals("threads") ? "/oauth/authorize" : "/dialog/oauth").equals(uri.getRawPath())
                    || uri.getRawFragment() != null || uri.getRawQuery() == null) return false;
            HashMap<String, String> parameters = new HashMap<>();
            // split("=", 2) keeps later "=" signs in the value, and an empty value like "a=" is
            // allowed. A non-null result from put means the decoded name was already present, so a
            // repeated "state" rejects the URL.
            for (String item : uri.getRawQuery().split("&")) {
                String[] pair = item.split("=", 2);
                if (pair.length != 2 || parameters.put(
                        URLDecoder.decode(pair[0], "UTF-8"),
                        URLDecoder.decode(pair[1], "UTF-8")) != null) return false;
            }
            if (provider.equals("threads")) {
                // Comparing keySet means no parameter may be missing or extra. The state must be
                // exactly 43 characters from A–Z, a–z, 0–9, "_" and "-".
                return parameters.keySet().equals(Set.of("client_id", "redirect_uri", "response_type", "scope", "state"))
                        && parameters.get("client_id").matches("[0-9]{1,40}")
                        && !apiOrigin.isEmpty()
                        && (apiOrigin + "/oauth/threads/callback").equals(parameters.get("redirect_uri"))
                        && "code".equals(parameters.get("response_type"))
                        && "threads_basic,threads_content_publish".equals(parameters.get("scope"))
                        && parameters.get("state").matches("[A-Za-z0-9_-]{43}");
            }
            // An empty apiOrigin is rejected, otherwise a bare "/oauth/facebook/callback" redirect
            // would match. The redirect must be apiOrigin followed by "/oauth/", the provider name
            // and "/callback".
            return parameters.keySet().equals(Set.of(
                            "client_id", "config_id", "redirect_uri", "response_type",
                            "state", "display", "prompt", "override_default_response_type"))
                    && parameters.get("client_id").matches("[0-9]{1,40}")
                    && parameters.get("config_id").matches("[0-9]{1,40}")
                    && !apiOrigin.isEmpty()
                    && (apiOrigin + "/oauth/" + provider + "/callback").equals(parameters.get("redirect_uri"))
                    && "code".equals(parameters.get("response_type"))
                    && "login".equals(parameters.get("prompt"))
                    && "popup".equals(parameters.get("display"))
                    && "true".equals(parameters.get("override_default_response_type"))
                    && parameters.get("state").matches("[A-Za-z0-9_-]{43}");
        } catch (Exception ignored) {
            // Malformed URIs, bad percent escapes and null arguments all end here as a refusal.
            return false;
        }
    }
}
