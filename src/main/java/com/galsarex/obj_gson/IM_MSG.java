/*
 * Plain holder for one instant message whose fields, including the timestamp ts, are all Strings.
 */
package com.galsarex.obj_gson;

public class IM_MSG {

    public String type;
    public String selector;
    public String ts;
    public String msg;
    public String mid;
    public String mkey;
    public String sender_uno;
    public String receiver_uno;
}
