/*
 * Finds each view field of MobileAuthActivity by its id and assigns it, then sets them all back to
 * null on unbind, so the two lists must stay in step with the activity's bound fields.
 */
package com.ed.mvc.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import galsarex.com.eddate.R;

public class MobileAuthActivity_ViewBinding implements Unbinder {
  private MobileAuthActivity target;

  @UiThread
  public MobileAuthActivity_ViewBinding(MobileAuthActivity target) {
    // Searches from the activity's decor view, so the content view has to be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MobileAuthActivity_ViewBinding(MobileAuthActivity target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife throws if the id is missing or the view has the wrong
    // type, and the quoted text names the field in that message.
    target.tv_mobile_code = Utils.findRequiredViewAsType(source, R.id.tv_mobile_code, "field 'tv_mobile_code'", TextView.class);
    target.tv_mobile_emoji = Utils.findRequiredViewAsType(source, R.id.tv_mobile_emoji, "field 'tv_mobile_emoji'", TextView.class);
    target.tv_service = Utils.findRequiredViewAsType(source, R.id.tv_service, "field 'tv_service'", TextView.class);
    target.tv_auth = Utils.findRequiredViewAsType(source, R.id.tv_auth, "field 'tv_auth'", TextView.class);
    target.edt_phone = Utils.findRequiredViewAsType(source, R.id.edt_phone, "field 'edt_phone'", EditText.class);
    // These fields are declared as plain View, so no type check is made beyond finding the id.
    target.div_check_code = Utils.findRequiredView(source, R.id.div_check_code, "field 'div_check_code'");
    target.div_enter_phone = Utils.findRequiredView(source, R.id.div_enter_phone, "field 'div_enter_phone'");
    target.tv_auth_phone_number = Utils.findRequiredViewAsType(source, R.id.tv_auth_phone_number, "field 'tv_auth_phone_number'", TextView.class);
    target.edt_authcode = Utils.findRequiredViewAsType(source, R.id.edt_authcode, "field 'edt_authcode'", EditText.class);
    target.tv_reget_code = Utils.findRequiredViewAsType(source, R.id.tv_reget_code, "field 'tv_reget_code'", TextView.class);
    target.tv_continue = Utils.findRequiredViewAsType(source, R.id.tv_continue, "field 'tv_continue'", TextView.class);
    target.btn_home = Utils.findRequiredView(source, R.id.btn_home, "field 'btn_home'");
  }

  /**
   * Works only once: the first call nulls target, so a second call throws IllegalStateException.
   * After it, every view field of the activity is null and must not be used.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local first so the fields can still be cleared after the binding's
    // own reference is dropped.
    MobileAuthActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_mobile_code = null;
    target.tv_mobile_emoji = null;
    target.tv_service = null;
    target.tv_auth = null;
    target.edt_phone = null;
    target.div_check_code = null;
    target.div_enter_phone = null;
    target.tv_auth_phone_number = null;
    target.edt_authcode = null;
    target.tv_reget_code = null;
    target.tv_continue = null;
    target.btn_home = null;
  }
}
