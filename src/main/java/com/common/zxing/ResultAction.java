package com.common.zxing;

/**
 *
 * @description:二维码成功后的操作
 * 
 */
/**
 * Enumerates actions that can be done following barcode decode.
 *
 */
public enum ResultAction {
  /**
   * What to do once a barcode is decoded. NONE means no follow-up action.
   */
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
