/*
 * Rich Presence settings read from the server's JSON. DiscordRpcBridge uses them only when enabled
 * is true and applicationId is non-blank.
 */
package com.garrera.api;

public record DiscordRpcSettingsMessage(
        boolean enabled,
        String applicationId,
        String details,
        String state,
        String largeImageKey,
        String largeImageText,
        String smallImageKey,
        String smallImageText,
        String button1Label,
        String button1Url,
        String button2Label,
        String button2Url,
        String activityType,
        long timestampMillis
) {
}
