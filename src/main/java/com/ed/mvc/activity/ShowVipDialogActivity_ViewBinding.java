/*
 * Wires the views of a ShowVipDialogActivity to its fields and clears them again, using
 * ButterKnife's lookup helpers. The one-argument constructor searches the activity window's decor
 * view, and the two-argument one searches the given root view. Each lookup fails at once if the id
 * is absent or the view has another type. unbind may run only once: it drops its activity
 * reference before nulling the fields, so a second call throws instead of touching the activity.
 */
package com.ed.mvc.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import galsarex.com.eddate.R;

public class ShowVipDialogActivity_ViewBinding implements Unbinder {
  private ShowVipDialogActivity target;

  /**
   * Searches the whole window, so the activity's layout must already be set before this binding is
   * created.
   */
  public ShowVipDialogActivity_ViewBinding(ShowVipDialogActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ShowVipDialogActivity_ViewBinding(ShowVipDialogActivity target, View source) {
    this.target = target;

    // Each required lookup throws an IllegalStateException whose message includes the quoted field
    // name, which pinpoints a missing or renamed id in the layout.
    target.profile = Utils.findRequiredViewAsType(source, R.id.profile, "field 'profile'", ImageView.class);
    target.action_1 = Utils.findRequiredViewAsType(source, R.id.action_1, "field 'action_1'", ImageView.class);
    target.profile_vip = Utils.findRequiredViewAsType(source, R.id.profile_vip, "field 'profile_vip'", ImageView.class);
    target.action_2 = Utils.findRequiredViewAsType(source, R.id.action_2, "field 'action_2'", ImageView.class);
    target.action_3 = Utils.findRequiredViewAsType(source, R.id.action_3, "field 'action_3'", ImageView.class);
    target.action_4 = Utils.findRequiredViewAsType(source, R.id.action_4, "field 'action_4'", ImageView.class);
    target.action_5 = Utils.findRequiredViewAsType(source, R.id.action_5, "field 'action_5'", ImageView.class);
    target.action_title = Utils.findRequiredViewAsType(source, R.id.action_title, "field 'action_title'", TextView.class);
    target.action_message = Utils.findRequiredViewAsType(source, R.id.action_message, "field 'action_message'", TextView.class);
    target.btn_start = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'btn_start'", Button.class);
  }

  @Override
  public void unbind() {
    ShowVipDialogActivity target = this.target;
    // The null reference marks a binding that has already been cleared, so a repeated unbind fails
    // loudly rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profile = null;
    target.action_1 = null;
    target.profile_vip = null;
    target.action_2 = null;
    target.action_3 = null;
    target.action_4 = null;
    target.action_5 = null;
    target.action_title = null;
    target.action_message = null;
    target.btn_start = null;
  }
}
