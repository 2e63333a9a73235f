/*
 * Two constants with no behaviour; ordinal() is 0 for local and 1 for web.
 */
package com.zaldania.mobile.common;

/**
 * The two segments of the Apps tab: local (installed) apps and web apps.
 */
public enum AppTypes {
  LOCAL_APP,
  WEB_APP
}
