package com.ed.mvc.model;

/**
 * Filled by JSONPauser.BaseUserPauser, which needs every field in the JSON.
 */
public class BaseUser {

    public int age;
    public int vip;
    public int online;
    public String no;
    public String nickname;
    public String signature;
    public String img;
    public String gender;
    public String from;
    public String distance;

}
