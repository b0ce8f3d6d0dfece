// Stand-in for React Native's ReactActivityDelegate: the screen is a plain empty view where the
// React root would render the main component.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;
  private Bundle savedState;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public Bundle getSavedState() {
    return savedState;
  }

  public void onCreate(Bundle savedInstanceState) {
    savedState = savedInstanceState;
    activity.setContentView(new FrameLayout(activity));
  }
}
