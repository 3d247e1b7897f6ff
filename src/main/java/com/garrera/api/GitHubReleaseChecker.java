/*
 * Asks the GitHub releases API for a repository's release list and skips drafts, prereleases and
 * tags without the prefix. It keeps the highest dotted version, compared with Versioning.isNewer.
 * The base URL comes from the system property garrera.github.api and defaults to api.github.com.
 * Both the connect and the request timeout are ten seconds.
 */
package com.garrera.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

/** Finds the latest release of a GitHub repository whose tag starts with a prefix. */
public final class GitHubReleaseChecker {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private GitHubReleaseChecker() {
    }

    public record ReleaseInfo(String version) {
    }

    /** The highest non-draft, non-prerelease release tagged with the prefix; network and HTTP errors throw. */
    public static Optional<ReleaseInfo> fetchLatestRelease(String owner, String repo, String tagPrefix) throws IOException, InterruptedException {
        String api = System.getProperty("garrera.github.api", "https://api.github.com");
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/repos/" + owner + "/" + repo + "/releases"))
                .timeout(TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .build();
        // A new HttpClient is built for each call, so no connection is reused between checks.
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        // The default HttpClient does not follow redirects, so a 3xx answer also ends here as an
        // IOException.
        if (response.statusCode() != 200) {
            throw new IOException("GitHub answered HTTP " + response.statusCode());
        }

        ReleaseInfo latest = null;
        // A body that is not a JSON array, or an element that is not an object, makes Gson throw
        // IllegalStateException, which reaches the caller.
        for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
            JsonObject release = element.getAsJsonObject();
            if (isTrue(release, "draft") || isTrue(release, "prerelease") || !release.has("tag_name")) {
                continue;
            }
            String tag = release.get("tag_name").getAsString();
            // With prefix "GarreRa-Mod-v", the tag "GarreRa-Mod-v1.2.0" gives "1.2.0". A tag
            // without the prefix, or with no digits after it, gives "" and is skipped.
            String version = tag.startsWith(tagPrefix) ? Versioning.normalize(tag.substring(tagPrefix.length())) : "";
            // isNewer is strict, so for equal versions such as "1.2" and "1.2.0" the one listed
            // first is kept.
            if (!version.isEmpty() && (latest == null || Versioning.isNewer(version, latest.version()))) {
                latest = new ReleaseInfo(version);
            }
        }
        // Empty when no release passed the filters.
        return Optional.ofNullable(latest);
    }

    private static boolean isTrue(JsonObject release, String key) {
        // A missing key counts as false.
        return release.has(key) && release.get(key).getAsBoolean();
    }
}
