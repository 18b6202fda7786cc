/*
 * Stand-in for the Flutter engine (not served anywhere reachable): the engine's textures; this project only hands it on.
 */
package io.flutter.view;

public interface TextureRegistry {
}
