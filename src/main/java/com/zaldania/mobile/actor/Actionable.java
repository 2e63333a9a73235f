/*
 * Declares act(), the single entry point for running one unit of work.
 */
package com.zaldania.mobile.actor;

public interface Actionable {
 void act();
}
