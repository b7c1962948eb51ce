/*
 * One binding serves one inflated layout: the constructor fills the fragment's view fields from
 * it, and unbind empties them and drops the fragment, after which a second unbind fails.
 */
package com.ed.mvc.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.part.HorizontalPager;

import galsarex.com.eddate.R;

/**
 * Binds IMV3_1by1Fragment's view fields from its inflated layout; unbind clears them.
 */
public class IMV3_1by1Fragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null here to tell that it already ran.
   */
  private IMV3_1by1Fragment target;

  public IMV3_1by1Fragment_ViewBinding(IMV3_1by1Fragment target, View source) {
    this.target = target;

    // Each lookup throws, with the description string naming the field, when the id is missing
    // from source or the view is not of the given class, so no field here comes out null.
    target.pagger = Utils.findRequiredViewAsType(source, R.id.pagger, "field 'pagger'", HorizontalPager.class);
    target.tv_window_title = Utils.findRequiredViewAsType(source, R.id.tv_window_title, "field 'tv_window_title'", TextView.class);
    target.local_images_rec = Utils.findRequiredViewAsType(source, R.id.local_images_rec, "field 'local_images_rec'", RecyclerView.class);
    target.cus_msg_edit = Utils.findRequiredViewAsType(source, R.id.cus_msg_edit, "field 'cus_msg_edit'", EditText.class);
    target.cus_msg_send = Utils.findRequiredViewAsType(source, R.id.cus_msg_send, "field 'cus_msg_send'", Button.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    target.edt_msg = Utils.findRequiredViewAsType(source, R.id.edt_msg, "field 'edt_msg'", EditText.class);
    target.btn_recorder = Utils.findRequiredViewAsType(source, R.id.btn_recorder, "field 'btn_recorder'", Button.class);
    target.recorder_time = Utils.findRequiredViewAsType(source, R.id.recorder_time, "field 'recorder_time'", TextView.class);
    target.showtext = Utils.findRequiredViewAsType(source, R.id.showtext, "field 'showtext'", TextView.class);
    target.btn_fav = Utils.findRequiredViewAsType(source, R.id.btn_fav, "field 'btn_fav'", Button.class);
    target.newchatcount = Utils.findRequiredViewAsType(source, R.id.newchatcount, "field 'newchatcount'", TextView.class);
    target.gv_photos = Utils.findRequiredViewAsType(source, R.id.gv_photos, "field 'gv_photos'", GridView.class);
    // Fields typed as plain View take the view found for the id without a class check.
    target.black_view = Utils.findRequiredView(source, R.id.black_view, "field 'black_view'");
    target.beforeProgress = Utils.findRequiredViewAsType(source, R.id.beforeProgress, "field 'beforeProgress'", ProgressBar.class);
    target.div_submenu = Utils.findRequiredView(source, R.id.div_submenu, "field 'div_submenu'");
    target.tab_feel = Utils.findRequiredViewAsType(source, R.id.tab_feel, "field 'tab_feel'", TextView.class);
    target.tab_msg = Utils.findRequiredViewAsType(source, R.id.tab_msg, "field 'tab_msg'", TextView.class);
    target.tv_nopic = Utils.findRequiredViewAsType(source, R.id.tv_nopic, "field 'tv_nopic'", TextView.class);
    target.refresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresh'", PullRefreshLayout.class);
    target.div_recorder = Utils.findRequiredView(source, R.id.div_recorder, "field 'div_recorder'");
    target.div_feel = Utils.findRequiredView(source, R.id.div_feel, "field 'div_feel'");
    target.cusmsg_list = Utils.findRequiredViewAsType(source, R.id.cusmsg_list, "field 'cusmsg_list'", ListView.class);
    // div_feelview is bound to the same R.id.div_feel view as div_feel, so both fields point at
    // one view.
    target.div_feelview = Utils.findRequiredView(source, R.id.div_feel, "field 'div_feelview'");
    // div_msgview takes R.id.div_msg, an id no other field here uses.
    target.div_msgview = Utils.findRequiredView(source, R.id.div_msg, "field 'div_msgview'");
  }

  @Override
  public void unbind() {
    IMV3_1by1Fragment target = this.target;
    // Checked before anything is cleared, so a second call throws without touching the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the fields are cleared, so the binding no longer holds the fragment.
    this.target = null;

    // Every field bound above is set to null, so the fragment keeps no references into the old
    // layout; code reading these fields after unbind sees null.
    target.pagger = null;
    target.tv_window_title = null;
    target.local_images_rec = null;
    target.cus_msg_edit = null;
    target.cus_msg_send = null;
    target.list = null;
    target.edt_msg = null;
    target.btn_recorder = null;
    target.recorder_time = null;
    target.showtext = null;
    target.btn_fav = null;
    target.newchatcount = null;
    target.gv_photos = null;
    target.black_view = null;
    target.beforeProgress = null;
    target.div_submenu = null;
    target.tab_feel = null;
    target.tab_msg = null;
    target.tv_nopic = null;
    target.refresh = null;
    target.div_recorder = null;
    target.div_feel = null;
    target.cusmsg_list = null;
    target.div_feelview = null;
    target.div_msgview = null;
  }
}
