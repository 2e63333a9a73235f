/*
 * Six constants with no behaviour. Their ordinals follow the declared order, starting at 0.
 */
package com.zaldania.mobile.common;

/**
 * Kinds of row in the usage report list.
 */
public enum ReportItemTypes {
  TOP_APP_TIME_ITEM,
  TOP_APP_TIME_SHOW_MORE,
  TOP_APP_FREQUENCY_ITEM,
  TOP_APP_FREQUENCY_SHOW_MORE,
  WEEKDAY_ITEM,
  TOP_APP_NO_CONTENT
}
