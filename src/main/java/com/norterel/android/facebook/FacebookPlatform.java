/*
 * Bridges a native game layer to the Facebook SDK for login, logout, friend and profile requests,
 * invites, shares and app event logging. Most public methods post their work to the activity's UI
 * thread. Login callbacks and the three request tasks leave their results in fields instead of
 * replying at once. A later call to update delivers each pending result to native methods and
 * clears it, so update must be called repeatedly for results to arrive. The constructor prepares
 * the SDK, the callback manager and the events logger that the other methods rely on.
 */
package com.norterel.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Session;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.facebook.widget.WebDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class FacebookPlatform {
    final private String TAG = "FacebookPlatform";

    private Activity mMainActivity = null;

    /**
     * Routes activity results to the login callback registered in initSDK. It is created there, so
     * it is set once construction finishes.
     */
    private CallbackManager callbackManager;

    static {
        // Loads the native library that implements the native methods at the end of this class. It
        // runs once, when the class is first initialised, before any instance exists.
        System.loadLibrary("facebook");
    }

    public FacebookPlatform(Activity mainActivity) {
        mMainActivity = mainActivity;

        // SDK setup comes first, so the callback manager and logger exist before the native
        // setJavaObject call runs.
        initSDK();
        setJavaObject();
    }

    public void onResume() {
        // Marks the app as active for event tracking. MainActivity calls this from onResume and
        // onPause from its own onPause.
        AppEventsLogger.activateApp(mMainActivity);
    }

    public void onPause() {
        AppEventsLogger.deactivateApp(mMainActivity);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the callback manager handled the result; MainActivity ignores this
        // value.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(final String[] permissions) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Asks only for read permissions. The outcome arrives through the callback
                // registered in initSDK, which sets the login fields that update reports.
                LoginManager.getInstance().logInWithReadPermissions(mMainActivity, Arrays.asList(permissions));
            }
        });
    }

    public void logout () {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                LoginManager.getInstance().logOut();
            }
        });
    }

    public void getFriends() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Without a current token, the field is set to an empty string at once, so update
                // still reports a reply, only an empty one.
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && accessToken.getToken() != null) {
                    ReqFLTask task = new ReqFLTask(mMainActivity, new ReqFLTask.Delegate() {
                        @Override
                        public void execute(String result) {
                            // Runs on the UI thread from the task's onPostExecute. The JSON array
                            // string waits here until update passes it on.
                            mFriends = result;
                        }
                    });
                    task.execute(accessToken.getToken());
                } else {
                    mFriends = "";
                }
            }
        });
    }

    public void getInvitableFriends() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // Follows the same flow as getFriends, but for the invitable friends list and its
                // own field.
                if (accessToken != null && accessToken.getToken() != null) {
                    ReqIFTask task = new ReqIFTask(mMainActivity, new ReqIFTask.Delegate() {
                        @Override
                        public void execute(String result) {
                            mInvitableFriends = result;
                        }
                    });
                    task.execute(accessToken.getToken());
                } else {
                    mInvitableFriends = "";
                }
            }
        });
    }

    public void requestProfile () {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // Follows the same flow again for the user's own profile, which is stored as a
                // JSON object string.
                if (accessToken != null && accessToken.getToken() != null) {
                    ReqUPTask task = new ReqUPTask(mMainActivity, new ReqUPTask.Delegate() {
                        @Override
                        public void execute(String result) {
                            mUserProfile = result;
                        }
                    });
                    task.execute(accessToken.getToken());
                } else {
                    mUserProfile = "";
                }
            }
        });
    }

    public String getToken () {
        // An empty string means there is no current access token.
        String returnToken = "";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            // Wraps the raw token in a small JSON object; for example, token abc becomes
            // {"type":"facebook","token":"abc"}.
            returnToken = "{\"type\":\"facebook\",\"token\":\"" + accessToken.getToken() + "\"}";
        }
        return returnToken;
    }

    public boolean isLogined () {
        // Any non-null token counts as logged in; expiry is not checked here.
        return AccessToken.getCurrentAccessToken() != null;
    }


    public void inviteFriends (final String id, final String message) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Bundle params = new Bundle();
                params.putString("message", message);

                // Builds a requests dialog addressed to the given id, with the message as its
                // text, on a new Session for this activity.
                WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(mMainActivity, new Session(mMainActivity), params);
                builder.setTo(id);
                WebDialog requestDialog = builder
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            // Completion and errors are ignored here, so nothing from this dialog
                            // reaches update or native code.
                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                            }

                        }).build();
                requestDialog.show();
            }
        });
    }

    public void invite (final String appLinkUrl, final String previewImageUrl) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                AppInviteContent.Builder b = new AppInviteContent.Builder();
                // Empty or null arguments are left off the content rather than set;
                // TextUtils.isEmpty treats null as empty.
                if (!TextUtils.isEmpty(appLinkUrl)) {
                    b.setApplinkUrl(appLinkUrl);
                }
                if (!TextUtils.isEmpty(previewImageUrl)) {
                    b.setPreviewImageUrl(previewImageUrl);
                }
                AppInviteContent content = b.build();
                AppInviteDialog.show(mMainActivity, content);
            }
        });
    }
        public void share (final String title, final String desc, final String contenturl, final String imageurl) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ShareLinkContent.Builder b = new ShareLinkContent.Builder();
                    if (!TextUtils.isEmpty(title)) {
                        b.setContentTitle(title);
                    }
                    if (!TextUtils.isEmpty(desc)) {
                        b.setContentDescription(desc);
                    }
                    if (!TextUtils.isEmpty(contenturl)) {
                        // URL strings are parsed into Uri values. Only non-empty fields are set,
                        // so share("", "", url, "") builds content with just a link.
                        b.setContentUrl(Uri.parse(contenturl));
                    }
                    if (!TextUtils.isEmpty(imageurl)) {
                        b.setImageUrl(Uri.parse(imageurl));
                    }
                    ShareLinkContent linkContent = b.build();
                    ShareDialog.show(mMainActivity, linkContent);
                }
            });

    }

        /**
         * Created in initSDK, so it is set by the time any instance method can run.
         */
        AppEventsLogger mAppEventsLogger = null;

        /**
         * The four logEvent variants map to the logger's overloads: name only, name with value,
         * name with parameters, and all three. Each runs on the UI thread.
         */
        public void logEvent1(final String name) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAppEventsLogger.logEvent(name);
                }
            });
        }

        public void logEvent2(final String name, final double value) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAppEventsLogger.logEvent(name, value);
                }
            });
        }

        public void logEvent3(final String name, final Bundle parameters) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAppEventsLogger.logEvent(name, parameters);
                }
            });
        }

        public void logEvent4(final String name, final double value, final Bundle parameters) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAppEventsLogger.logEvent(name, value, parameters);
                }
            });
    }

    public void logPurchase1(final double amount, final String currency) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The currency must be an ISO 4217 code such as USD, since Currency.getInstance
                // throws for unknown codes inside the posted runnable. BigDecimal.valueOf goes
                // through the double's string form, so 0.99 stays 0.99.
                mAppEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
            }
        });
    }

    public void logPurchase2(final double amount, final String currency, final Bundle parameters) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mAppEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
            }
        });
    }

    public void logFlush() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Sends queued events now rather than waiting for the logger's own schedule.
                mAppEventsLogger.flush();
            }
        });
    }

    /**
     * Login state is written by the callbacks in initSDK and read in update. The changed flag
     * makes each login outcome reported once.
     */
    boolean mLoginStatusChanged = false;
    boolean mLoginStatus = false;
    /**
     * For these three strings, null means nothing is pending. An empty string means a reply with
     * no data, caused by a missing token or a failed request.
     */
    private String mFriends = null;
    private String mInvitableFriends = null;
    private String mUserProfile = null;

    /**
     * Delivers pending results in a fixed order: the login outcome as 1 or 0, then friends,
     * invitable friends and profile. Each field is cleared after delivery, so a result reaches
     * native code once. A second request that finishes before update runs overwrites the
     * undelivered one.
     */
    public void update () {
        if (mLoginStatusChanged) {
            mLoginStatusChanged = false;
            nativeOnLoginDone(mLoginStatus ? 1 : 0);
        }
        if (mFriends != null) {
            Log.i("hyperjgx", String.format("friends : %s", mFriends));
            nativeReturnFriends(mFriends);
            mFriends = null;
        }
        if (mInvitableFriends != null) {
            nativeReturnInvitableFriends(mInvitableFriends);
            mInvitableFriends = null;
        }
        if (mUserProfile != null) {
            nativeOnRequestProfileDone(mUserProfile);
            mUserProfile = null;
        }
    }

    private void initSDK() {
        // The SDK is initialised before the callback manager is created and before LoginManager is
        // used.
        FacebookSdk.sdkInitialize(mMainActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success reports 1 through update. Cancel and error below both report 0,
                        // so native code receives the same value for either.
                        mLoginStatusChanged = true;
                        mLoginStatus = true;
                    }

                    @Override
                    public void onCancel() {
                        mLoginStatusChanged = true;
                        mLoginStatus = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        mLoginStatusChanged = true;
                        mLoginStatus = false;
                    }
                });

        mAppEventsLogger = AppEventsLogger.newLogger(mMainActivity);
    }


    /**
     * Implemented in the native library loaded above. The four methods below carry results from
     * update to native code.
     */
    private native void setJavaObject();
    private native void nativeOnLoginDone(int type);
    private native void nativeReturnFriends(String friendsjs);
    private native void nativeOnRequestProfileDone(String profilejs);
    private native void nativeReturnInvitableFriends(String friendsjs);
}
