/*
 * Binds the report screen's four view fields for ButterKnife, which creates this class when the
 * activity calls ButterKnife.bind(this).
 */
package com.ed.mvc.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import galsarex.com.eddate.R;

public class DeleteAccountReportActivity_ViewBinding implements Unbinder {
  private DeleteAccountReportActivity target;

  public DeleteAccountReportActivity_ViewBinding(DeleteAccountReportActivity target) {
    // The one-argument form searches the activity's whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public DeleteAccountReportActivity_ViewBinding(DeleteAccountReportActivity target, View source) {
    this.target = target;

    // Each required lookup fails with the quoted field name if the id is missing or the view has
    // the wrong type.
    target.report_title = Utils.findRequiredViewAsType(source, R.id.report_title, "field 'report_title'", TextView.class);
    target.report_list = Utils.findRequiredViewAsType(source, R.id.report_list, "field 'report_list'", LinearLayout.class);
    target.btn_delete = Utils.findRequiredViewAsType(source, R.id.btn_delete, "field 'btn_delete'", Button.class);
    target.btn_home = Utils.findRequiredView(source, R.id.btn_home, "field 'btn_home'");
  }

  @Override
  public void unbind() {
    DeleteAccountReportActivity target = this.target;
    // unbind() works once: it clears the target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the bound views.
    target.report_title = null;
    target.report_list = null;
    target.btn_delete = null;
    target.btn_home = null;
  }
}
