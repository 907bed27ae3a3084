package com.sunmi.externalprinterlibrary2.style;

/**
 * Binarization algorithm of printImage
 */
public enum ImageAlgorithm {
  /**
   * A pixel darker than the middle grey prints black
   */
  BINARIZATION,

  /**
   * Error diffusion (Floyd-Steinberg), which keeps grey shades as dot density
   */
  DITHERING
}
