/*
 * Holds a shared URL array with a single slot, which the image list adapter reads.
 */
package com.evnotro.newImagtool;

public class ImageDataURL {

  public static final String[] imageUrls = new String[1];

}
