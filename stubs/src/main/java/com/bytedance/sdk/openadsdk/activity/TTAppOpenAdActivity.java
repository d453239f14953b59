/* Stand-in for the Pangle SDK's TTAppOpenAdActivity, the screen its app-open ad shows in, for building and testing only. */
package com.bytedance.sdk.openadsdk.activity;

import android.app.Activity;

public class TTAppOpenAdActivity extends Activity { }
