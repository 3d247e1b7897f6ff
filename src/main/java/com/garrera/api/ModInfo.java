/*
 * A mod's id paired with its version text; record equality compares both.
 */
package com.garrera.api;

public record ModInfo(String id, String version) {
}
