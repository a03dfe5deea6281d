/*
 * Creating the activity cancels MyReceiver's pending alarms and reminders, then schedules them
 * again.
 */
package com.dalbelia.skirace;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyReceiver.cancelAll(this);
        MyReceiver.add(this);
    }
}
