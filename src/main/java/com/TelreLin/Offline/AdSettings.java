/*
 * Ad placement types; AdHelper passes a type's name to the banner.
 */
package com.TelreLin.Offline;

public final class AdSettings {
    public enum Type { CONTENT }
}
