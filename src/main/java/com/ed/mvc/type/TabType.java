/*
 * Names the five tabs whose title-bar layouts ActionBar switches between.
 */
package com.ed.mvc.type;

public enum TabType {
    NEAR,INTEREST,MESSAGE,DATE,MURMUR
}
