/*
 * An empty class with only a no-argument constructor.
 */
package com.jv.pokemapgo;

public class Utils {
  public Utils() {
  }
}
