package com.galsarex.bill.util;

/**
 * Helper type of EDBillActivity's unused mHelper field; EDBillActivity talks to the billing service
 * itself.
 */
public class IabHelper {
}
