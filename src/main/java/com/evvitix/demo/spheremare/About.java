/*
 * Sets the about layout and hands clicks on its close control to an AboutCloseListener that holds
 * this activity.
 */
package com.evvitix.demo.spheremare;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    findViewById(R.id.about_close).setOnClickListener(new AboutCloseListener(this));
  }
}
