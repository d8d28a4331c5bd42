// Stand-in for DataFixerUpper's Codec: only the type a Feature is built with; the mod never encodes or decodes.
package com.mojang.serialization;

/**
 * Empty here; the real Codec encodes and decodes.
 */
public interface Codec<A> {
}
