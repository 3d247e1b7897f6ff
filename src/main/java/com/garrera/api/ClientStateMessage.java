/*
 * Client snapshot that Gson serializes: the player, the game version, mods, resource packs and
 * freecam pose. The boxed freecam fields may be null, and a default Gson leaves null fields out.
 */
package com.garrera.api;

import java.util.List;
import java.util.UUID;

public record ClientStateMessage(
        UUID playerUuid,
        String playerName,
        String gameVersion,
        ClientEventType eventType,
        long timestampMillis,
        List<ModInfo> mods,
        List<String> enabledResourcePacks,
        List<String> disabledResourcePacks,
        Boolean freecamActive,
        Double freecamX,
        Double freecamY,
        Double freecamZ,
        Float freecamYaw,
        Float freecamPitch
) {
}
