package com.ed.mvc.model;

/**
 * One customer-service question and its answer, filled by JSONPauser.ServiceResponsePauser.
 * reply_contents is "" while there is no answer yet.
 */
public class ServiceResponseModel {

    public int no;
    public int sc_no;
    public String sc_contents;
    public String sc_dt;
    public String reply_contents;
    public String admin_dt;

}
