/*
 * Inflates the monitoring tooltip layout into this view and wires its OK button to dismiss the
 * monitor modal on the host activity.
 */
package com.calnorio.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;

public class MonitoringToolTipView extends RelativeLayout implements View.OnClickListener {

  private com.calnorio.asset.controls.NucleusButton okayBtn;

  public MonitoringToolTipView(Context context) {
    this(context, null);
  }

  public MonitoringToolTipView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MonitoringToolTipView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Attaches the inflated layout to this view, so the findViewById call below can find the
    // button inside it.
    inflate(getContext(), R.layout.monitoring_tool_tip_view, this);

    okayBtn = (com.calnorio.asset.controls.NucleusButton) findViewById(R.id.monitor_modal_info_ok_button);
    okayBtn.setOnClickListener(this);
  }

  /**
   * Casts the context to MainActivity, so this view only works when it is inflated within that
   * activity.
   */
  @Override
  public void onClick(View v) {
    ((MainActivity)getContext()).hideMonitorModal();
  }
}
