// Stand-in for authlib's Property: one named, optionally signed value of a game profile (e.g. "textures").
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
