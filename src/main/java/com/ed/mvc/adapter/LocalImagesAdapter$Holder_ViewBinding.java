/*
 * Binds the pic ImageView of a LocalImagesAdapter.Holder from its item view and clears it on
 * unbind. The lookup fails if R.id.pic is missing, and a second unbind throws.
 */
package com.ed.mvc.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import galsarex.com.eddate.R;

public class LocalImagesAdapter$Holder_ViewBinding implements Unbinder {
  private LocalImagesAdapter.Holder target;

  public LocalImagesAdapter$Holder_ViewBinding(LocalImagesAdapter.Holder target, View source) {
    this.target = target;

    target.pic = Utils.findRequiredViewAsType(source, R.id.pic, "field 'pic'", ImageView.class);
  }

  @Override
  public void unbind() {
    LocalImagesAdapter.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pic = null;
  }
}
