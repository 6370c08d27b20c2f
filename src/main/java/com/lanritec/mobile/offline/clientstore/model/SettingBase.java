/*
 * Empty class with no fields or methods, so it adds no behavior.
 */
package com.lanritec.mobile.offline.clientstore.model;

public class SettingBase {


}
