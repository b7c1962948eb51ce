/*
 * Declares an empty public class with no members.
 */
package com.galsarex.test;

public class test {}
