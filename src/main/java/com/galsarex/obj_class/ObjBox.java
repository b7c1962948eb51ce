/*
 * Pairs a string id with a View, using two public fields that the constructor sets.
 */
package com.galsarex.obj_class;

import android.view.View;

/**
 * 用來包裝一個View和ID
 */
public class ObjBox {
  public ObjBox(String id, View v) {
    this.id = id;
    this.v = v;
  }

  public String id;
  public View v;
}
