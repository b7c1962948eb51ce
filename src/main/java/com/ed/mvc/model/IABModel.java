/*
 * Plain holder for one in-app billing product, filled field by field by JSONPauser.IABPauser.
 */
package com.ed.mvc.model;

public class IABModel {

    public long price_amount_micros;
    public String title;
    public String price;
    public String type;
    public String description;
    public String price_currency_code;
    public String productId;

}
