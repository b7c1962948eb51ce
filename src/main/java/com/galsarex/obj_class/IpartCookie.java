/*
 * Serializable implementation of the Apache HttpClient Cookie interface, so a cookie can be stored
 * and rebuilt. It is built either from domain, path, name and value, which leaves comment, expiry
 * date and ports null, secure false and version 0, or by copying every attribute of another
 * Cookie. Afterwards only the value can change. isExpired and isPersistent always return false.
 */
package com.galsarex.obj_class;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public class IpartCookie implements Cookie, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String Comment;

    private String CommentURL;

    private String Domain;

    private Date ExpiryDate;

    private String Name;

    private String Path;

    private int[] Ports;

    private boolean Secure;

    private String Value;

    private int Version = 0;

    /**
     * The parameter order is domain, path, name, value, which differs from the field order.
     */
    public IpartCookie(String domain, String Path, String name, String value) {

        this.Name = name;
        Value = value;
        this.Path = Path;
        Domain = domain;
    }

    public IpartCookie(Cookie cookie) {

        this.Comment = cookie.getComment();
        this.CommentURL = cookie.getCommentURL();
        this.Domain = cookie.getDomain();
        this.Name = cookie.getName();
        this.Path = cookie.getPath();
        this.ExpiryDate = cookie.getExpiryDate();
        this.Ports = cookie.getPorts();
        this.Value = cookie.getValue();
        this.Version = cookie.getVersion();
        this.Secure = cookie.isSecure();
    }

    @Override
    public String getComment()
    {
        return Comment;
    }

    @Override
    public String getCommentURL()
    {
        return CommentURL;
    }

    @Override
    public String getDomain()
    {
        return Domain;
    }

    @Override
    public Date getExpiryDate()
    {
        return ExpiryDate;
    }

    @Override
    public String getName()
    {
        return Name;
    }

    @Override
    public String getPath()
    {
        return Path;
    }

    @Override
    public int[] getPorts()
    {
        return Ports;
    }

    public void setValue(String value)
    {
        Value = value;
    }

    @Override
    public String getValue()
    {
        return Value;
    }

    @Override
    public int getVersion()
    {
        return Version;
    }

    @Override
    public boolean isSecure()
    {
        return Secure;
    }

    /**
     * Ignores both the given date and ExpiryDate, so a copied cookie whose expiry has passed still
     * reports not expired.
     */
    @Override
    public boolean isExpired(Date arg0)
    {
        return false;
    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }
}
