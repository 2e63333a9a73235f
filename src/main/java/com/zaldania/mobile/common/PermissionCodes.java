/*
 * Constants only. name() returns WAC_RESTICTION spelled exactly as declared here.
 */
package com.zaldania.mobile.common;

/**
 * User permissions that can be changed from the app. WAC_RESTICTION is the kids-only restriction
 * that the server calls WAC_RESTRICTIONS.
 */
public enum PermissionCodes {
  MCA_ACCESS,
  WAC_ACCESS,
  WAC_RESTICTION,
  ADVANCED_BROWSER
}
