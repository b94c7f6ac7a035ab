package com.garrino.snapschool.ui.assetsEdition;

/**
 * Scale type for {@link AssetsView}
 */

public enum AssetsViewScaleType {
  /**
   * The edition area is left unscaled.
   */
  FIT_EDITION_AREA,
  CROP_CENTER_IMAGE,
  FIT_IMAGE_WITH_SPOTS
}
