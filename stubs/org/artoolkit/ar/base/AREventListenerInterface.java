package org.artoolkit.ar.base;

/**
 * Stand-in for ARToolKit's AREventListenerInterface (ARToolKit5 Android base library, not served
 * by Maven Central). The light-ID SDK only names the type (and creates it with no members).
 */
public interface AREventListenerInterface {
}
