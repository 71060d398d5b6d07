/*
 * Lets a user sign in to Firebase Authentication with email and password, Google or Facebook,
 * register an email account, or request a password-reset email. onCreate finds the views, attaches
 * listeners, sets up both sign-in SDKs and applies theme colors, in that order; onClick then sends
 * each tap to its flow. Each sign-in flow shows the shared loading dialog and hands a credential
 * or email/password to FirebaseAuth. On success it clears the AccountStore, saves the credential
 * just used, rebuilds the global SiteConfig.userAccount from the Firebase user, sets result 1001
 * and finishes. Google and Facebook answers arrive through onActivityResult, which passes them to
 * the matching SDK.
 */
package com.pelrizo.animetv.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.Arrays;

import unnamed.AccountStore;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.SiteConfig;
import unnamed.UserAccount;

/**
 * Holds both the login and register panels in one layout and switches between them by visibility;
 * it also receives connection failures from the Google API client.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Progress dialog shared by every network flow; each flow assigns a fresh instance before
     * showing it, and the callbacks dismiss whichever instance the field holds when they run.
     */
    private LoadingDialog loadingDialog;
    private ImageView showPasswordLoginIcon, showPasswordIcon, backIcon;
    private FontTextView title, forgetPassword;
    /**
     * Visibility flags for the two password fields, and which panel is on screen; loginMode
     * decides whether the back icon closes the activity or returns to the login panel.
     */
    private boolean registerPasswordShown = false, passwordShown = false, loginMode = true;
    private LinearLayout loginLayout, mainLayout, registerLayout;
    private EditText emailEdit, passwordEdit, registerEmailEdit, registerPasswordEdit;
    private FontTextView loginAction, goRegister, registerAction;
    /**
     * Set in initState and used for email registration and email login; the social sign-in and
     * reset flows call FirebaseAuth.getInstance() directly instead.
     */
    private FirebaseAuth firebaseAuth;
    private LinearLayout titleLayout;
    private FontTextView loginFastTitle,loginNormalTitle, googleTitle, facebookTitle;
    //facebook, google
    private RelativeLayout facebookLoginButton, googleLoginButton;
    /**
     * Receives the Facebook SDK's activity results; onActivityResult forwards every result to it,
     * which is how the LoginButton callback gets its login outcome.
     */
    private CallbackManager callbackManager;
    /**
     * The SDK login button that actually runs the Facebook login; the custom facebookLoginButton
     * only triggers it through performClick.
     */
    private LoginButton loginButton;
    /**
     * Built in configureGoogleSignIn and managed by this activity's lifecycle; used both to sign
     * out and to build the sign-in intent.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_login);
        // The order matters: initViews fills every view field that setListeners, initState and
        // applyNightTheme dereference. initState creates loadingDialog, firebaseAuth and
        // callbackManager before any click or activity result can use them.
        initViews();
        setListeners();
        initState();
        applyNightTheme();
    }

    /**
     * Looks up every view in activity_login; findViewById returns null for an id missing from the
     * layout, and later calls would then fail on that field.
     */
    private void initViews() {
        titleLayout = findViewById(R.id.lnTitle);
        backIcon = findViewById(R.id.ivBack);
        title = findViewById(R.id.tvTitle);
        showPasswordIcon = findViewById(R.id.ivShowPass);
        showPasswordLoginIcon = findViewById(R.id.ivShowPassLogin);
        loginLayout = findViewById(R.id.lnLogin);
        mainLayout = findViewById(R.id.lnMain);
        registerLayout = findViewById(R.id.lnRegister);
        emailEdit = findViewById(R.id.edtEmail);
        passwordEdit = findViewById(R.id.edtPassword);
        registerEmailEdit = findViewById(R.id.edtEmailRegister);
        registerPasswordEdit = findViewById(R.id.edtPasswordRegister);
        loginAction = findViewById(R.id.tvLoginAction);
        goRegister = findViewById(R.id.tvGoRegister);
        registerAction = findViewById(R.id.tvRegisterAction);
        loginFastTitle = findViewById(R.id.titleLoginFast);
        loginNormalTitle = findViewById(R.id.titleLoginNormal);
        facebookLoginButton = findViewById(R.id.loginFacebook);
        googleLoginButton = findViewById(R.id.loginGoogle);
        facebookTitle = findViewById(R.id.titleFacebook);
        googleTitle = findViewById(R.id.titleGoogle);
        forgetPassword = findViewById(R.id.tvForgetPassword);
    }

    /**
     * Sends all taps to onClick and makes the keyboard action key on each password field submit
     * its form.
     */
    private void setListeners() {
        backIcon.setOnClickListener(this);
        loginAction.setOnClickListener(this);
        goRegister.setOnClickListener(this);
        registerAction.setOnClickListener(this);
        showPasswordIcon.setOnClickListener(this);
        showPasswordLoginIcon.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        googleLoginButton.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Runs on action id 6 or IME_ACTION_GO. The listener returns false either way, so
                // the system still applies its default handling of the key.
                if(i == 6 || i == EditorInfo.IME_ACTION_GO) {
                    // Hides the keyboard and checks connectivity before logging in, the same steps
                    // the login button takes in onClick.
                    AppUtils.hideKeyboard(emailEdit, LoginActivity.this);
                    if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                        //login by email
                        loginWithEmail();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        registerPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Same submit rule as the login password field, but it starts registration;
                // registerAccount hides the keyboard itself.
                if(i == 6 || i == EditorInfo.IME_ACTION_GO) {
                    if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                        registerAccount();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sets the starting screen. The login panel is visible and the register panel is gone, each
     * password field is masked or shown according to its flag, and both social SDKs are
     * configured.
     */
    private void initState() {
        // An initial dialog keeps the field non-null; each flow replaces it before showing one.
        loadingDialog = new LoadingDialog(this, R.drawable.ic_loading, "Đang đăng nhập");
        firebaseAuth = FirebaseAuth.getInstance();
        loginLayout.setVisibility(View.VISIBLE);
        registerLayout.setVisibility(View.GONE);
        // The icon and the masking follow the flag together: a gray eye with
        // PasswordTransformationMethod when hidden, the normal eye with no transformation when
        // shown.
        if(!registerPasswordShown) {
            showPasswordIcon.setImageResource(R.drawable.ic_eye_gray);
            registerPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            showPasswordIcon.setImageResource(R.drawable.ic_eye);
            registerPasswordEdit.setTransformationMethod(null);
        }
        if(!passwordShown) {
            showPasswordLoginIcon.setImageResource(R.drawable.ic_eye_gray);
            passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            showPasswordLoginIcon.setImageResource(R.drawable.ic_eye);
            passwordEdit.setTransformationMethod(null);
        }
        // Facebook has to be configured here because onActivityResult calls callbackManager for
        // every result, whatever the request code.
        configureFacebookSignIn();
        configureGoogleSignIn();
        AppUtils.hideKeyboard(passwordEdit, LoginActivity.this);
    }

    /**
     * Flips registerPasswordShown and updates the icon and masking in the same step, so all three
     * stay consistent.
     */
    private void toggleRegisterPassword() {
        if(registerPasswordShown) {
            registerPasswordShown = false;
            showPasswordIcon.setImageResource(R.drawable.ic_eye_gray);
            registerPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
            // Puts the cursor back at the end of the text after the transformation is swapped, so
            // typing continues where the text ends.
            registerPasswordEdit.setSelection(registerPasswordEdit.getText().toString().length());
        }else {
            registerPasswordShown = true;
            showPasswordIcon.setImageResource(R.drawable.ic_eye);
            registerPasswordEdit.setTransformationMethod(null);
            registerPasswordEdit.setSelection(registerPasswordEdit.getText().toString().length());
        }
    }

    /**
     * The same toggle as toggleRegisterPassword, applied to the login password field and
     * passwordShown.
     */
    private void togglePassword() {
        if(passwordShown) {
            passwordShown = false;
            showPasswordLoginIcon.setImageResource(R.drawable.ic_eye_gray);
            passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        }else {
            passwordShown = true;
            showPasswordLoginIcon.setImageResource(R.drawable.ic_eye);
            passwordEdit.setTransformationMethod(null);
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        }
    }

    /**
     * Validates the register fields and marks every failing field rather than stopping at the
     * first one; if all pass it creates the Firebase user, and on success switches to the login
     * panel with the email filled in.
     */
    private void registerAccount() {
        AppUtils.hideKeyboard(registerPasswordEdit, this);
        // Both values are trimmed, so leading or trailing spaces never reach Firebase, and that
        // includes the password.
        String email = registerEmailEdit.getText().toString().trim();
        String password = registerPasswordEdit.getText().toString().trim();
        boolean lostdata = false;
        if(TextUtils.isEmpty(email)){
            registerEmailEdit.setError(getString(R.string.mandatory));
            lostdata = true;
        }
        if(TextUtils.isEmpty(password)){
            registerPasswordEdit.setError(getString(R.string.mandatory));
            lostdata = true;
        }
        // This check runs after the empty check, so an empty password ends up with the
        // six-character error in place of the mandatory one. A password such as "abc" (length 3)
        // also fails here.
        if(password.length() < 6) {
            registerPasswordEdit.setError(getString(R.string.least_six_char));
            lostdata = true;
        }
        // Same ordering for the email: an empty email also fails the "@" test and shows the
        // invalid-email error. Only the presence of "@" is checked; other format problems are left
        // for Firebase to report.
        if(!email.contains("@")) {
            registerEmailEdit.setError(getString(R.string.invalid_email));
            lostdata = true;
        }
        if(!lostdata) {
            // Replaces the shared dialog with one carrying the registration message before the
            // request starts.
            loadingDialog = new LoadingDialog(this, R.drawable.ic_loading, "Đang đăng ký");
            loadingDialog.show();
            // Task listeners added without an executor run on the main thread, so these callbacks
            // can change views directly.
            firebaseAuth.createUserWithEmailAndPassword(email, password).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    loadingDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                    // Shows the login panel and clears the register inputs, so a later visit to
                    // registration starts empty.
                    loginLayout.setVisibility(View.VISIBLE);
                    registerLayout.setVisibility(View.GONE);
                    registerEmailEdit.setText("");
                    registerPasswordEdit.setText("");
                    //auto fill username and put cursor into password edit
                    emailEdit.setText(email);
                    passwordEdit.requestFocus();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    loadingDialog.dismiss();
                    // The duplicate-email case is recognized by matching the exception's text;
                    // every other failure gets the generic register-failed message.
                    if (e.toString().contains("The email address is already in use by another account")) {
                        Toast.makeText(LoginActivity.this, "Địa chỉ email đã được một tài khoản khác sử dụng. Vui lòng sử dụng email khác!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Builds the Google sign-in client. Requesting an ID token for the web client id is what lets
     * signInWithGoogle build a Firebase credential from the returned account.
     */
    private void configureGoogleSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // connection problems to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Creates the callback manager and registers the Facebook result handler on the SDK
     * LoginButton, which facebookLoginButton later triggers.
     */
    private void configureFacebookSignIn() {
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);//set permissions
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.clearPermissions();// Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Success passes the access token string to Firebase. Cancel and error both dismiss
            // the dialog that onClick showed and show the same failure toast.
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                signInWithFacebook(token);
            }

            @Override
            public void onCancel() {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Đăng nhập thất bại. Xin thử lại sau", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Đăng nhập thất bại. Xin thử lại sau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exchanges a Facebook access token for a Firebase credential and signs in; success and
     * failure both end by dismissing the loading dialog.
     */
    private void signInWithFacebook(final String token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // Stored account data is cleared before the Facebook token is recorded, so
                        // values saved by an earlier sign-in method are not kept alongside it.
                        AccountStore.getInstance(LoginActivity.this).clearAccount();
                        AccountStore.getInstance(LoginActivity.this).setFacebookToken(token);
                        // A new UserAccount replaces the global one, so fields from an earlier
                        // user, such as a photo URL, do not carry over when the new user lacks
                        // them.
                        SiteConfig.userAccount = new UserAccount();//reset cache helper
                        SiteConfig.userAccount.setUid(authResult.getUser().getUid());
                        SiteConfig.userAccount.setDisplayName(authResult.getUser().getDisplayName());
                        // A Firebase user may have no photo; the null check avoids calling
                        // toString on null and leaves the field unset.
                        if(authResult.getUser().getPhotoUrl() != null) {
                            SiteConfig.userAccount.setPhotoUrl(authResult.getUser().getPhotoUrl().toString());
                        }
                        SiteConfig.userAccount.setEmail(authResult.getUser().getEmail());
                        loadingDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "Đăng nhập thành công", Toast.LENGTH_SHORT).show();
                        // Result 1001 is set only on a successful sign-in and is the same code in
                        // all three sign-in flows, so the caller can test one value.
                        setResult(1001);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Lumen", "ERROR: " + e.toString());
                        loadingDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "Đăng nhập thất bại. Xin thử lại sau", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //GOOGLE
    private void signInWithGoogle(final String idToken) {
        // Builds a Firebase credential from the Google ID token with no access token. It then
        // follows the same success path as Facebook, except that the Google token is what gets
        // stored.
        final AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        AccountStore.getInstance(LoginActivity.this).clearAccount();
                        AccountStore.getInstance(LoginActivity.this).setGoogleToken(idToken);
                        SiteConfig.userAccount = new UserAccount();//reset cache helper
                        SiteConfig.userAccount.setUid(authResult.getUser().getUid());
                        SiteConfig.userAccount.setDisplayName(authResult.getUser().getDisplayName());
                        if(authResult.getUser().getPhotoUrl() != null) {
                            SiteConfig.userAccount.setPhotoUrl(authResult.getUser().getPhotoUrl().toString());
                        }
                        SiteConfig.userAccount.setEmail(authResult.getUser().getEmail());
                        loadingDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "Đăng nhập thành công", Toast.LENGTH_SHORT).show();
                        setResult(1001);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Lumen", "ERROR: " + e.toString());
                        loadingDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "Đăng nhập thất bại. Xin thử lại sau", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //EMAIL
    private void loginWithEmail() {
        // Only emptiness is checked here; format and credential errors come back from Firebase and
        // are sorted out in the failure handler.
        final String email = emailEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        boolean lostdata = false;
        if(TextUtils.isEmpty(email)){
            emailEdit.setError("Chưa điền thông tin");
            lostdata = true;
        }
        if(TextUtils.isEmpty(password)){
            passwordEdit.setError("Chưa điền thông tin");
            lostdata = true;
        }
        if(!lostdata) {
            loadingDialog = new LoadingDialog(this, R.drawable.ic_loading, "Đang đăng nhập");
            loadingDialog.show();
            firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            // After clearing the store it saves both the email and the password,
                            // then rebuilds the global user the same way the social flows do.
                            AccountStore.getInstance(LoginActivity.this).clearAccount();
                            AccountStore.getInstance(LoginActivity.this).setEmail(email);
                            AccountStore.getInstance(LoginActivity.this).setPassword(password);
                            SiteConfig.userAccount = new UserAccount();//reset cache helper
                            SiteConfig.userAccount.setUid(authResult.getUser().getUid());
                            SiteConfig.userAccount.setDisplayName(authResult.getUser().getDisplayName());
                            if(authResult.getUser().getPhotoUrl() != null) {
                                SiteConfig.userAccount.setPhotoUrl(authResult.getUser().getPhotoUrl().toString());
                            }
                            SiteConfig.userAccount.setEmail(authResult.getUser().getEmail());
                            loadingDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Đăng nhập thành công", Toast.LENGTH_SHORT).show();
                            setResult(1001);
                            finish();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failure kinds are told apart by substrings of the exception text:
                            // bad format, unknown user and wrong password each get their own
                            // toast, and anything else gets a generic one. The loading dialog is
                            // dismissed in every case.
                            if(e.toString().contains("badly formatted")) {
                                Toast.makeText(LoginActivity.this, "Địa chỉ email không hợp lệ. Vui lòng kiểm tra lại", Toast.LENGTH_SHORT).show();
                            }else if(e.toString().contains("no user record corresponding to this identifier")) {
                                Toast.makeText(LoginActivity.this, "Tài khoản này không tồn tại. Vui lòng kiểm tra lại", Toast.LENGTH_SHORT).show();
                            }else if(e.toString().contains("password is invalid")){
                                Toast.makeText(LoginActivity.this, "Mật khẩu không chính xác. Xin kiểm tra lại", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(LoginActivity.this, "Không thể đăng nhập bằng tài khoản này. Xin thử lại sau", Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Lumen", "ERROR: " + e.toString());
                            loadingDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * When SiteConfig.themeIndex is 1, applies night colors to the panels, title bar, labels and
     * inputs; any other value leaves the layout's own colors.
     */
    private void applyNightTheme() {
        if(SiteConfig.themeIndex == 1) {
            loginLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            registerLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            goRegister.setTextColor(getResources().getColor(R.color.colorOrange));
            googleTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            facebookTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            loginFastTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            loginNormalTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            registerPasswordEdit.setTextColor(getResources().getColor(R.color.colorWhite));
            passwordEdit.setTextColor(getResources().getColor(R.color.colorWhite));
            registerEmailEdit.setTextColor(getResources().getColor(R.color.colorWhite));
            emailEdit.setTextColor(getResources().getColor(R.color.colorWhite));
            registerPasswordEdit.setHintTextColor(getResources().getColor(R.color.colorGray));
            passwordEdit.setHintTextColor(getResources().getColor(R.color.colorGray));
            registerEmailEdit.setHintTextColor(getResources().getColor(R.color.colorGray));
            emailEdit.setHintTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * Shows a borderless dialog that asks for an email and sends a Firebase password-reset message
     * to it; the night or day layout is picked from themeIndex.
     */
    private void showResetPasswordDialog() {
        final Dialog dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own shape is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(SiteConfig.themeIndex == 1 ? R.layout.dialog_reset_password_night : R.layout.dialog_reset_password);
        dialog.show();

        // These views are looked up in the dialog, not the activity. This edtEmail is a different
        // view from the login field that shares the id.
        final EditText emailInput = dialog.findViewById(R.id.edtEmail);
        ImageView closeIcon = dialog.findViewById(R.id.ivClose);
        FontTextView skipButton = dialog.findViewById(R.id.tvBoQua);
        final FontTextView okButton = dialog.findViewById(R.id.tvOK);

        // Skip and close only dismiss the dialog and send nothing.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field gets an error and nothing is sent. Otherwise the text is sent as
                // typed, untrimmed.
                if(AppUtils.isNullOrEmpty(emailInput.getText().toString())) {
                    emailInput.setError("Vui lòng nhập email");
                }else {
                    // Reuses the shared loadingDialog field, so the activity's dialog now refers
                    // to this reset progress dialog.
                    loadingDialog = new LoadingDialog(LoginActivity.this, R.drawable.ic_loading, "Đang xử lý");
                    loadingDialog.show();
                    final FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    mAuth.sendPasswordResetEmail(emailInput.getText().toString())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    loadingDialog.dismiss();
                                    dialog.dismiss();
                                    Toast.makeText(LoginActivity.this, "Chúng tôi đã gửi hướng dẫn reset mật khẩu vào email của bạn. Xin kiểm tra lại", Toast.LENGTH_LONG).show();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // For a badly formatted email or an unknown account the input
                                    // dialog stays open so the address can be corrected; any other
                                    // failure closes it. The loading dialog is dismissed in every
                                    // case.
                                    if(e.toString().contains("badly formatted")) {
                                        Toast.makeText(LoginActivity.this, "Email không chính xác. Xin kiểm tra lại", Toast.LENGTH_SHORT).show();
                                    } else if(e.toString().contains("no user record corresponding to this identifier")) {
                                        Toast.makeText(LoginActivity.this, "Tài khoản này không tồn tại. Vui lòng kiểm tra lại", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialog.dismiss();
                                        Toast.makeText(LoginActivity.this, "Không thể reset mật khẩu cho tài khoản này. Xin thử lại sau", Toast.LENGTH_SHORT).show();
                                    }
                                    loadingDialog.dismiss();
                                    Log.e("Lumen", "ERROR: " + e.toString());
                                }
                            });
                }
            }
        });
    }

    /**
     * One click handler for every registered view, dispatching by identity; a view that matches no
     * branch does nothing.
     */
    @Override
    public void onClick(View view) {
        // Login and register first check connectivity and show a no-connection toast instead of
        // calling Firebase when offline.
        if(view == loginAction) {
            AppUtils.hideKeyboard(emailEdit, LoginActivity.this);
            if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                loginWithEmail();
            } else {
                Toast.makeText(LoginActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        }else if(view == goRegister) {
            // Switches to the register panel and clears its inputs. Setting loginMode to false
            // makes the back icon return to login instead of closing.
            loginMode = false;
            title.setText("Đăng ký");
            registerLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            registerEmailEdit.setText("");
            registerPasswordEdit.setText("");
            AppUtils.hideKeyboard(registerEmailEdit, this);
        }else if(view == registerAction) {
            AppUtils.hideKeyboard(registerEmailEdit, this);
            if(AppUtils.isNetworkAvailable(LoginActivity.this)) {
                registerAccount();
            } else {
                Toast.makeText(LoginActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        }else if(view == showPasswordIcon) {
            toggleRegisterPassword();
        }else if(view == showPasswordLoginIcon) {
            togglePassword();
        }else if(view == facebookLoginButton) {
            // Shows the dialog, then removes all WebView cookies and the current Facebook access
            // token, so no earlier Facebook session carries into this login, and triggers the
            // LoginButton. The Facebook callbacks or signInWithFacebook dismiss the dialog.
            if(AppUtils.isNetworkAvailable(this)) {
                loadingDialog = new LoadingDialog(this, R.drawable.ic_loading, "Đang đăng nhập");
                loadingDialog.show();
                //clear all cookie and access token
                CookieManager.getInstance().removeAllCookie();
                AccessToken.setCurrentAccessToken(null);
                loginButton.performClick();
            }else {
                Toast.makeText(this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        }else if(view == googleLoginButton) {
            if(AppUtils.isNetworkAvailable(this)) {
                loadingDialog = new LoadingDialog(this, R.drawable.ic_loading, "Đang đăng nhập");
                loadingDialog.show();
                // Signs out of Google first and starts the sign-in intent only from the sign-out
                // callback, so the chooser opens after the earlier session is cleared. 2468 is the
                // request code that onActivityResult matches.
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        startActivityForResult(signInIntent, 2468);
                    }
                });
            }else {
                Toast.makeText(this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        }else if(view == backIcon) {
            // From the login panel, back closes the screen; from the register panel it only
            // returns to login and restores the title.
            if(loginMode) {
                finish();
            }else {
                AppUtils.hideKeyboard(emailEdit, LoginActivity.this);
                loginMode = true;
                title.setText("Đăng nhập");
                loginLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
            }
        } else if(view == forgetPassword) {
            showResetPasswordDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2468) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // On success with an account, the flow continues to Firebase with the ID token and the
            // loading dialog stays up until signInWithGoogle finishes. A missing account or a
            // failed result dismisses the dialog and shows a toast, and on failure the status code
            // and message are logged.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                if(account != null) {
                    signInWithGoogle(account.getIdToken());
                }else {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "Đăng nhập không thành công. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Google Sign In failed
                Log.e("Lumen", "onActivityResult: " + result.getStatus().getStatusCode()
                        + " | " + result.getStatus().getStatusMessage());
                loadingDialog.dismiss();
                Toast.makeText(this, "Đăng nhập không thành công. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        loginLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, "Google Play Services đang gặp vấn đề. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
    }
}
