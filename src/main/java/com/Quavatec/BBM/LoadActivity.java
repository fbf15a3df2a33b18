/*
 * Splash screen that creates the ad manager singleton and then starts a six-second timer. When the
 * timer ends it shows a start ad, or a back-to-app ad if the activity was brought to front, and it
 * opens UnityPlayerActivity either when no ad could be shown or when the start ad closes. The
 * timers, the permission callback, onResume, onPause and the ad listener callbacks coordinate
 * through shared flags. While the storage permission dialog is pending, an expiring timer does
 * nothing, and the next resume schedules a two-second retry. If the app is in the background when
 * a timer ends, the activity finishes instead.
 */
package com.Quavatec.BBM;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class LoadActivity extends Activity implements QuavatecAdManager.AdManagerListener {

    private static final int WRITE_EXTERNAL_PERMISSION = 200;

    CountDownTimer cdt;
    Bundle extras;
    /**
     * Set before Unity is launched so that the timer and retry paths do not launch it a second
     * time.
     */
    boolean startedUnity = false;
    RelativeLayout loadingHolder;
    boolean adDisplayed = false;
    /**
     * Set on back press so that an expiring timer does not call finish() again.
     */
    boolean calledFinish = false;
    /**
     * Becomes true once any timer has run out, which is what allows onResume to schedule the
     * retry.
     */
    boolean askForAd = false;
    boolean mayShowAd = true;
    /**
     * Set by the permission result and never cleared, so every later resume after a timer has
     * expired schedules another retry.
     */
    boolean afterPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // Kept so they can be forwarded to UnityPlayerActivity in startUnity.
        extras = getIntent().getExtras();
        loadingHolder = findViewById(R.id.loadingHolder);
        ToggleViews(true);
        // The flag is present when an existing task was brought back to the front, which selects
        // the back-to-app ad path.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //na back to app ad
            new QuavatecAdManager(getApplicationContext());
            // The constructed object is not kept; the code reaches the manager through getInstance
            // from here on.
            QuavatecAdManager.getInstance().setAdManagerListener(this);
            QuavatecAdManager.getInstance().loadBackToAppAd();

            // Gives the ad six seconds to load; onTick does nothing.
            cdt = new CountDownTimer(6000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (mayShowAd) {
                        // inApp is false after onPause, meaning the app is in the background, so
                        // the activity finishes instead of showing an ad.
                        if (QuavatecAdManager.inApp == true) {

                            ToggleViews(false);
                            if (QuavatecAdManager.getInstance() != null) {
                                // When the show call returns false, Unity starts immediately;
                                // otherwise it starts from onInterstitialClose, which only reacts
                                // to the StartAd name.
                                if (!QuavatecAdManager.getInstance().showBackToAppAd() && !startedUnity) {
                                    startUnity();
                                }
                            }
                        } else {
                            if (!calledFinish) {
                                finish();
                            }
                        }

                    }
                    // Set whether or not mayShowAd blocked this run, so a later resume can retry.
                    askForAd = true;
                }
            }.start();
        } else {


            new QuavatecAdManager(getApplicationContext(),false);
            QuavatecAdManager.getInstance().setAdManagerListener(this);

            cdt = new CountDownTimer(6000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (mayShowAd) {
                        if (QuavatecAdManager.inApp == true) {
                            ToggleViews(false);

                            if (QuavatecAdManager.getInstance() != null) {
                                if (!QuavatecAdManager.getInstance().showStartAd() && !startedUnity) {
                                    startUnity();
                                }
                            }
                        } else {
                            if (!calledFinish) {
                                finish();
                            }
                        }
                    }
                    askForAd = true;
                }
            }.start();
        }

        // Runs after the timer has started; if it asks for permission, mayShowAd is cleared before
        // the six seconds pass, so the dialog suppresses this timer's action.
        CheckForPermission();


    }

    public void CheckForPermission() {
        //Check for WRITE_EXTERNAL
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            //Storage Write permission is approved
        } else {
            //Request Storage Write Authorization
            mayShowAd = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is accepted whether or not permission was granted; only the ad flow resumes.
        mayShowAd = true;
        afterPause = true;
    }

    /**
     * Hides the loading view just before an ad is shown.
     */
    void ToggleViews(boolean show) {
        if (show == false) {
            loadingHolder.setVisibility(View.INVISIBLE);
        } else {
            loadingHolder.setVisibility(View.VISIBLE);
        }
    }

    public void startUnity() {
        Intent i = new Intent(this, UnityPlayerActivity.class);
        // Set before startActivity so that any callback arriving during the launch sees Unity as
        // already started.
        startedUnity = true;
        if (extras != null) {
            i.putExtras(extras);
        }
        startActivity(i);
        // Removes the splash from the back stack so that Back in Unity does not return here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreates the manager with the one-argument constructor if the singleton is gone.
        if (QuavatecAdManager.getInstance() == null) {
            new QuavatecAdManager(getApplicationContext());
            QuavatecAdManager.getInstance().setAdManagerListener(this);
        }

        QuavatecAdManager.inApp = true;
        // For example, if the permission answer arrives at second 8, the six-second timer has
        // already set askForAd and the result has set afterPause, so a two-second retry runs; if
        // the answer arrives before second 6, no retry is needed because the original timer is
        // still pending.
        if (afterPause && askForAd) {
            cdt = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (mayShowAd) {

                        if (QuavatecAdManager.inApp == true) {
                            ToggleViews(false);
                            if (QuavatecAdManager.getInstance() != null) {

                                // The retry shows the ad that this path loaded.
                                boolean backToApp = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
                                if (!(backToApp ? QuavatecAdManager.getInstance().showBackToAppAd() : QuavatecAdManager.getInstance().showStartAd()) && !startedUnity) {
                                    startUnity();
                                }
                            }
                        } else {
                            if (!calledFinish) {
                                finish();
                            }
                        }
                    }
                    askForAd = true;
                }
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("Loading", "Paused Loading... Canceling timer");
        // Only marks the app as backgrounded; running timers keep going and, when they expire,
        // finish the activity instead of showing an ad.
        QuavatecAdManager.inApp = false;

    }


    @Override
    public void onInterstitialShow(String pAdName) {
        if (pAdName.equalsIgnoreCase(getString(R.string.StartAd))) {
            adDisplayed = true;
        }
    }

    @Override
    public void onInterstitialClose(String pAdName) {
        if (pAdName.equalsIgnoreCase(getString(R.string.StartAd))) {
            // Only closing the start ad launches Unity here; other ad names are ignored.
            startUnity();
        }
    }


    @Override
    public void onNativeClicked() {
    }

    @Override
    public void onBannerClicked() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed has already begun finishing the activity.
        calledFinish = true;
    }

    /**
     * Returns true unless the stored user type equals the pro type ignoring case; a missing entry
     * defaults to "reg" and therefore counts as regular.
     */
    public boolean isRegular() {
        SharedPreferences sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String userType = sharedPref.getString(getString(R.string.userType), "reg");
        if (userType.equalsIgnoreCase(getString(R.string.proType))) {
            return false;
        } else {
            return true;
        }
    }

}
