/*
 * Binds views from an inflated NearByV2 layout into that fragment's fields and releases them
 * again. The constructor looks each view up by id in source and casts it where the field needs a
 * specific type; ButterKnife's required lookups throw if an id is absent, naming the field in the
 * message. unbind is meant to be called once, after which all fourteen view fields on the target
 * are null.
 */
package com.ed.mvc.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.widget.PullRefreshLayout;

import galsarex.com.eddate.R;

public class NearByV2_ViewBinding implements Unbinder {
  private NearByV2 target;

  public NearByV2_ViewBinding(NearByV2 target, View source) {
    this.target = target;

    target.rec_layout = Utils.findRequiredViewAsType(source, R.id.rec_layout, "field 'rec_layout'", RecyclerView.class);
    target.iv_moremenu = Utils.findRequiredView(source, R.id.iv_moremenu, "field 'iv_moremenu'");
    target.refresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresh'", PullRefreshLayout.class);
    target.tv_search_tag = Utils.findRequiredViewAsType(source, R.id.tv_search_tag, "field 'tv_search_tag'", TextView.class);
    target.nosignal = Utils.findRequiredView(source, R.id.nosignal, "field 'nosignal'");
    target.nodata = Utils.findRequiredView(source, R.id.nodata, "field 'nodata'");
    target.div_submenu = Utils.findRequiredView(source, R.id.div_submenu, "field 'div_submenu'");
    target.nogps_btn = Utils.findRequiredView(source, R.id.nogps_btn, "field 'nogps_btn'");
    target.tv_window_title = Utils.findRequiredView(source, R.id.tv_window_title, "field 'tv_window_title'");
    target.title_arrow = Utils.findRequiredView(source, R.id.title_arrow, "field 'title_arrow'");
    target.btn_home = Utils.findRequiredView(source, R.id.btn_home, "field 'btn_home'");
    target.btn_search = Utils.findRequiredView(source, R.id.btn_search, "field 'btn_search'");
    target.btn_lovbomb = Utils.findRequiredView(source, R.id.btn_lovbomb, "field 'btn_lovbomb'");
    target.tv_unread = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'tv_unread'", TextView.class);
  }

  @Override
  public void unbind() {
    NearByV2 target = this.target;
    // A second unbind finds the target already cleared and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so this binding no longer references the fragment even while the
    // fields are being nulled.
    this.target = null;

    target.rec_layout = null;
    target.iv_moremenu = null;
    target.refresh = null;
    target.tv_search_tag = null;
    target.nosignal = null;
    target.nodata = null;
    target.div_submenu = null;
    target.nogps_btn = null;
    target.tv_window_title = null;
    target.title_arrow = null;
    target.btn_home = null;
    target.btn_search = null;
    target.btn_lovbomb = null;
    target.tv_unread = null;
  }
}
