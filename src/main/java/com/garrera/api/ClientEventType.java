/*
 * Kinds of client event that a state message reports; Gson writes each constant as the lowercase
 * name in its annotation.
 */
package com.garrera.api;

import com.google.gson.annotations.SerializedName;

public enum ClientEventType {
    @SerializedName("join") JOIN,
    @SerializedName("resource_packs_changed") RESOURCE_PACKS_CHANGED,
    @SerializedName("freecam_started") FREECAM_STARTED,
    @SerializedName("freecam_stopped") FREECAM_STOPPED,
    @SerializedName("freecam_position") FREECAM_POSITION
}
