/*
 * Enumerates screen transition kinds, each with a numeric id from 10 to 17 and a lowercase name.
 * toString returns the name, and forName maps a name back to its constant.
 */
package com.zaldania.mobile.common;

public enum TransitionTypes {
  FLIP_HORIZONTAL(10, "fliphorizontal"),
  FLIP_VERTICAL(11, "fripvertical"),
  FADE(12, "fade"),
  DISAPPEAR_TOP_LEFT(13, "disappeartopleft"),
  APPEAR_TOP_LEFT(14, "appeartopfeft"),
  DISAPPEAR_BOTTOM_RIGHT(15, "disappearbottomright"),
  APPEAR_BOTTOM_RIGHT(16, "appearbottomright"),
  UNZOOM(17, "unzoom");
  
  private final int id;
  private final String type;
  
  private TransitionTypes(int id, String type) {
    this.id = id;
    this.type = type;
  }

  public int getId() {
    return id;
  }

  public String getType() {
    return type;
  }
  
  @Override
  public String toString() {
    return type;
  }
  
  /**
   * Compares case-insensitively, in declaration order, against the stored strings exactly as
   * spelled, e.g. "fripvertical" for FLIP_VERTICAL. A null or unmatched name throws
   * IllegalArgumentException.
   */
  public static TransitionTypes forName(String name) {
    if (FLIP_HORIZONTAL.type.equalsIgnoreCase(name)) {
      return FLIP_HORIZONTAL;
    }
    if (FLIP_VERTICAL.type.equalsIgnoreCase(name)) {
      return FLIP_VERTICAL;
    }
    if (FADE.type.equalsIgnoreCase(name)) {
      return FADE;
    }
    if (DISAPPEAR_TOP_LEFT.type.equalsIgnoreCase(name)) {
      return DISAPPEAR_TOP_LEFT;
    }
    if (APPEAR_TOP_LEFT.type.equalsIgnoreCase(name)) {
      return APPEAR_TOP_LEFT;
    }
    if (DISAPPEAR_BOTTOM_RIGHT.type.equalsIgnoreCase(name)) {
      return DISAPPEAR_BOTTOM_RIGHT;
    }
    if (APPEAR_BOTTOM_RIGHT.type.equalsIgnoreCase(name)) {
      return APPEAR_BOTTOM_RIGHT;
    }
    if (UNZOOM.type.equalsIgnoreCase(name)) {
      return UNZOOM;
    }
    throw new IllegalArgumentException("Invalid TransitionTypes name: "
        + name);
  }
}
