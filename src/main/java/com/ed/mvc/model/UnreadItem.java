package com.ed.mvc.model;

/**
 * Unread counters behind the badges. TOTAL_INT, TOTAL_DAT and TOTAL_WAL belong to the bottom tabs
 * and are cleared apart from the counters of the pages inside each tab.
 */
public class UnreadItem {
    public int USR_VST = 0;   // new visitors
    public int TOTAL_INT = 0; // interest tab
    public int CHAT = 0;      // unread chat messages
    public int TOTAL_DAT = 0; // date tab
    public int TOTAL_WAL = 0; // mood post tab
    public int DAT_NEW = 0;   // meeting dates
    public int DAT_MIN = 0;   // my dates
    public int WAL_NEW = 0;   // new posts of favourites
    public int WAL_LIK = 0;   // likes on my posts
    public int WAL_MSG = 0;   // messages on my posts
    public int WAL_RPY = 0;   // replies on my posts
}
