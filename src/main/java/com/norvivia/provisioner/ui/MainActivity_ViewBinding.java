/*
 * Binds the views of MainActivity's layout to the activity's fields by resource ID, and clears
 * those fields again on unbind. Construction looks up each view once from a root view and assigns
 * it straight to a field of the target, so those fields must be visible from this package; unbind
 * may run only once, after which the binding holds no target.
 */
package com.norvivia.provisioner.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvivia.provisioner.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null means the bindings are already cleared.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Any other root works as well, as long as all the IDs below lie under it; each required lookup
   * fails with an exception naming the field if the view is missing or of another type.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The order of lookups does not matter, since each one is independent of the others.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.nested_scroll_view = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'nested_scroll_view'", NestedScrollView.class);
    target.cvProject = Utils.findRequiredViewAsType(source, R.id.cvProject, "field 'cvProject'", CardView.class);
    target.lyProjectContainer = Utils.findRequiredViewAsType(source, R.id.lyProjectContainer, "field 'lyProjectContainer'", LinearLayout.class);
    target.lyProject = Utils.findRequiredViewAsType(source, R.id.lyProject, "field 'lyProject'", LinearLayout.class);
    target.tvProject = Utils.findRequiredViewAsType(source, R.id.tvProject, "field 'tvProject'", TextView.class);
    target.ibProject = Utils.findRequiredViewAsType(source, R.id.ibProject, "field 'ibProject'", ImageButton.class);
    target.tvPackageName = Utils.findRequiredViewAsType(source, R.id.tvPackageName, "field 'tvPackageName'", TextView.class);
    // The link field is an AutoCompleteTextView, unlike the plain TextView fields around it.
    target.tvLink = Utils.findRequiredViewAsType(source, R.id.tvLink, "field 'tvLink'", AutoCompleteTextView.class);
    target.tvChecksum = Utils.findRequiredViewAsType(source, R.id.tvChecksum, "field 'tvChecksum'", TextView.class);
    target.btChecksum = Utils.findRequiredViewAsType(source, R.id.btChecksum, "field 'btChecksum'", FloatingActionButton.class);
    target.pbChecksum = Utils.findRequiredViewAsType(source, R.id.pbChecksum, "field 'pbChecksum'", ProgressBar.class);
    // Wi-Fi fields: a layout, an on/off switch and two AutoCompleteTextView inputs for SSID and
    // password.
    target.lyWifi = Utils.findRequiredViewAsType(source, R.id.lyWifi, "field 'lyWifi'", LinearLayout.class);
    target.swWifi = Utils.findRequiredViewAsType(source, R.id.swWifi, "field 'swWifi'", SwitchCompat.class);
    target.tvWifiSsid = Utils.findRequiredViewAsType(source, R.id.tvWifiSsid, "field 'tvWifiSsid'", AutoCompleteTextView.class);
    target.tvWifiPassword = Utils.findRequiredViewAsType(source, R.id.tvWifiPassword, "field 'tvWifiPassword'", AutoCompleteTextView.class);
    // Each proxy setting (hostname, port, bypass) is bound as a View, a LinearLayout and an
    // AutoCompleteTextView, in that order.
    target.tvProxy = Utils.findRequiredViewAsType(source, R.id.tvProxy, "field 'tvProxy'", TextView.class);
    // findRequiredView skips the type check, so vwProxyHostname and the other vw fields stay plain
    // View.
    target.vwProxyHostname = Utils.findRequiredView(source, R.id.vwProxyHostname, "field 'vwProxyHostname'");
    target.lyProxyHostname = Utils.findRequiredViewAsType(source, R.id.lyProxyHostname, "field 'lyProxyHostname'", LinearLayout.class);
    target.tvProxyHostname = Utils.findRequiredViewAsType(source, R.id.tvProxyHostname, "field 'tvProxyHostname'", AutoCompleteTextView.class);
    target.vwProxyPort = Utils.findRequiredView(source, R.id.vwProxyPort, "field 'vwProxyPort'");
    target.lyProxyPort = Utils.findRequiredViewAsType(source, R.id.lyProxyPort, "field 'lyProxyPort'", LinearLayout.class);
    target.tvProxyPort = Utils.findRequiredViewAsType(source, R.id.tvProxyPort, "field 'tvProxyPort'", AutoCompleteTextView.class);
    target.vwProxyBypass = Utils.findRequiredView(source, R.id.vwProxyBypass, "field 'vwProxyBypass'");
    target.lyProxyBypass = Utils.findRequiredViewAsType(source, R.id.lyProxyBypass, "field 'lyProxyBypass'", LinearLayout.class);
    target.tvProxyBypass = Utils.findRequiredViewAsType(source, R.id.tvProxyBypass, "field 'tvProxyBypass'", AutoCompleteTextView.class);
    target.tvLanguage = Utils.findRequiredViewAsType(source, R.id.tvLanguage, "field 'tvLanguage'", TextView.class);
    target.tvTimeZone = Utils.findRequiredViewAsType(source, R.id.tvTimeZone, "field 'tvTimeZone'", TextView.class);
    // The two switches are SwitchCompat, like swWifi.
    target.swLeaveSysAppsEnabled = Utils.findRequiredViewAsType(source, R.id.swLeaveSysAppsEnabled, "field 'swLeaveSysAppsEnabled'", SwitchCompat.class);
    target.swSkipEncryption = Utils.findRequiredViewAsType(source, R.id.swSkipEncryption, "field 'swSkipEncryption'", SwitchCompat.class);
  }

  /**
   * Calling this twice throws, since the first call nulls target.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the guard above fires on any later call.
    this.target = null;

    // Every field set in the constructor is nulled here; a field added to one list must be added
    // to the other.
    target.toolbar = null;
    target.nested_scroll_view = null;
    target.cvProject = null;
    target.lyProjectContainer = null;
    target.lyProject = null;
    target.tvProject = null;
    target.ibProject = null;
    target.tvPackageName = null;
    target.tvLink = null;
    target.tvChecksum = null;
    target.btChecksum = null;
    target.pbChecksum = null;
    target.lyWifi = null;
    target.swWifi = null;
    target.tvWifiSsid = null;
    target.tvWifiPassword = null;
    target.tvProxy = null;
    target.vwProxyHostname = null;
    target.lyProxyHostname = null;
    target.tvProxyHostname = null;
    target.vwProxyPort = null;
    target.lyProxyPort = null;
    target.tvProxyPort = null;
    target.vwProxyBypass = null;
    target.lyProxyBypass = null;
    target.tvProxyBypass = null;
    target.tvLanguage = null;
    target.tvTimeZone = null;
    target.swLeaveSysAppsEnabled = null;
    target.swSkipEncryption = null;
  }
}
