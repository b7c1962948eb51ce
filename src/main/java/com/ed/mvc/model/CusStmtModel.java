package com.ed.mvc.model;

/**
 * A custom greeting statement, filled by InterestController from "stmt_custom". A status of 0
 * leaves the statement out of the choices.
 */
public class CusStmtModel {

    public int seq_id;
    public String word;
    public long status;

}
