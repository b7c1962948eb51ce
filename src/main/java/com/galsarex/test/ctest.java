/*
 * Declares a native display method and loads the native library named hello when the class
 * initializes.
 */
package com.galsarex.test;

public class ctest {
	public native  void display();
	 static {
	        System.loadLibrary("hello");
	    }
}
