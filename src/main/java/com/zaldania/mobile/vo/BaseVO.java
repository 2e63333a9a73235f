package com.zaldania.mobile.vo;

/**
 * Holds no fields or methods; DeviceVO extends it.
 */
public abstract class BaseVO {
    
    /*
     *
     * Places common methods for all VO classes here
     *
     * Also, child fields should be placed here if
     * they are common to multiple classes.
     *
     * extension of common classes will inherit the
     * abstract BaseVO class and the fields and
     * common methods
     */
}
