/*
 * Stand-in for Play services' sign-in activity (a sign-in service isn't rebuilt): a plain Activity.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;

public class SignInHubActivity extends Activity {
}
