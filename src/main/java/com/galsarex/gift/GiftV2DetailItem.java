/*
 * Plain holder for one gift entry's id, name, price and send id.
 */
package com.galsarex.gift;

public class GiftV2DetailItem{
	int pid;
	String pname;
	int price;
	int sendid;
}
