/*
 * Wires the seven views of one nearby grid cell into a NearByV2.RecyclerViewAdapter.Holder by
 * looking each one up by id in the cell's root view. It also implements ButterKnife's Unbinder, so
 * the same holder can later release those views.
 */
package com.ed.mvc.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import galsarex.com.eddate.R;

public class NearByV2$RecyclerViewAdapter$Holder_ViewBinding implements Unbinder {
  private NearByV2.RecyclerViewAdapter.Holder target;

  /**
   * Every lookup is required: a missing id, or a view of another type, makes
   * Utils.findRequiredViewAsType throw with the quoted field name in its message.
   */
  public NearByV2$RecyclerViewAdapter$Holder_ViewBinding(NearByV2.RecyclerViewAdapter.Holder target,
      View source) {
    this.target = target;

    target.iv_vip = Utils.findRequiredViewAsType(source, R.id.iv_vip, "field 'iv_vip'", ImageView.class);
    target.iv_online = Utils.findRequiredViewAsType(source, R.id.iv_online, "field 'iv_online'", ImageView.class);
    target.iv_photo = Utils.findRequiredViewAsType(source, R.id.iv_photo, "field 'iv_photo'", ImageView.class);
    target.div_from = Utils.findRequiredViewAsType(source, R.id.div_from, "field 'div_from'", TextView.class);
    target.div_name = Utils.findRequiredViewAsType(source, R.id.div_name, "field 'div_name'", TextView.class);
    target.div_age = Utils.findRequiredViewAsType(source, R.id.div_age, "field 'div_age'", TextView.class);
    target.div_msg = Utils.findRequiredViewAsType(source, R.id.div_msg, "field 'div_msg'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reads and nulls target before clearing the fields, so a second unbind throws instead of
    // quietly clearing a holder twice.
    NearByV2.RecyclerViewAdapter.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_vip = null;
    target.iv_online = null;
    target.iv_photo = null;
    target.div_from = null;
    target.div_name = null;
    target.div_age = null;
    target.div_msg = null;
  }
}
