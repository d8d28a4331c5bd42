// Stand-in for NeoForge's Dist: plain, only the members the mod and the host use.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
