/*
 * A plain constant set with no fields or methods; ordinal() follows the declared order.
 */
package com.zaldania.mobile.common;

/**
 * Kinds of row in the Apps lists: an allowed app, an app not allowed, or the "no content" row.
 */
public enum AppItemTypes {
  ADDED_ITEM,
  NOT_ADDED_ITEM,
  NO_CONTENT
}
