/*
 * Registration event codes; Ed_login uses EV_REG_START as a request code.
 */
package com.valvavia;

public class ED_EvCode {
    //REG
    public static final int EV_REG_START = 1001;
    public static final int EV_REG_OK = 1002;
    public static final int EV_REG_FAIL = 1003;
}
