/*
 * Runs a quick sign-in screen for a returning user whose phone and name are already in shared
 * preferences. The user can pass a device check (weak biometric or screen lock) or type a
 * four-digit MPIN on a bottom-sheet keypad. A passed device check calls performAutoLogin, while a
 * full keypad entry calls verifyMpinOnServer. Both post to the portal on OkHttp background
 * threads, copy Set-Cookie headers into the WebView CookieManager through syncCookies, and switch
 * back to the UI thread to update views. Every exit ends in goToMain, which starts MainActivity
 * with a go_dashboard flag and finishes this activity.
 */
package com.mellerio.ismacindia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class QuickLoginActivity extends AppCompatActivity {

    /**
     * Read in onCreate for user_phone and user_name, and written only when the server accepts an
     * MPIN (user_mpin), which performAutoLogin later sends back.
     */
    private SharedPreferences prefs;
    /**
     * One client per activity instance, shared by both requests.
     */
    private OkHttpClient httpClient;
    /**
     * userPhone falls back to an empty string, so a missing phone is still posted as an empty form
     * field rather than left out.
     */
    private String userPhone, userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // setStatusBarColor below only takes effect when system bar backgrounds are drawn and
        // translucent status is off.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setStatusBarColor(Color.parseColor("#1E3A8A"));

        window.setNavigationBarColor(Color.WHITE);
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());

        // Light icons on the dark status bar, dark icons on the white navigation bar
        windowInsetsController.setAppearanceLightStatusBars(false);
        windowInsetsController.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_quick_login);

        // With no saved user_name the greeting reads "Hi, Student / Faculty".
        prefs = getSharedPreferences("ISMAC_PREFS", Context.MODE_PRIVATE);
        httpClient = new OkHttpClient();

        userPhone = prefs.getString("user_phone", "");
        userName = prefs.getString("user_name", "Student / Faculty");

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted for syncCookies to pass the portal session on to the WebView.
        cookieManager.setAcceptCookie(true);

        TextView tvName = findViewById(R.id.tvQuickLoginName);
        tvName.setText("Hi, " + userName);

        // Tapping the icon opens the prompt again, for example after the user cancels the
        // automatic one.
        findViewById(R.id.ivBiometricIcon).setOnClickListener(v -> startBiometricAuth());
        findViewById(R.id.btnQuickMpin).setOnClickListener(v -> showMpinKeypad());
        // Leaves without a session, and with go_dashboard set to false.
        findViewById(R.id.btnQuickForgot).setOnClickListener(v -> {
            goToMain(false);
        });

        // The prompt opens by itself only when the device reports a usable authenticator.
        // Otherwise the user has to pick the MPIN button.
        if (canUseBiometric()) {
            startBiometricAuth();
        }
    }

    /**
     * Checks the same authenticator mask the prompt requests. Any status other than
     * BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, gives false.
     */
    private boolean canUseBiometric() {
        BiometricManager biometricManager = BiometricManager.from(this);
        return biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
        ) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void startBiometricAuth() {
        Executor executor = ContextCompat.getMainExecutor(this);
        // The main executor delivers the callbacks on the UI thread, so they can touch views
        // directly.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                performAutoLogin();
            }
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {}
            @Override
            public void onAuthenticationFailed() {
                Toast.makeText(QuickLoginActivity.this, "Authentication failed. Try again.", Toast.LENGTH_SHORT).show();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Portal Authentication")
                .setSubtitle("Use Fingerprint, Face, or PIN to continue")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    private void showMpinKeypad() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.dialog_mpin_keypad, null);
        dialog.setContentView(view);

        ((TextView)view.findViewById(R.id.tvHiNameKeypad)).setText("Hi, " + userName);
        TextView tvDots = view.findViewById(R.id.tvMpinDots);
        // Digit buffer shared by the listeners below and by verifyMpinOnServer, which clears it on
        // failure. It lives only as long as this dialog.
        StringBuilder currentPin = new StringBuilder();
        updatePinDots(tvDots, 0);

        View.OnClickListener pinListener = v -> {
            // Input stops at four digits, and the fourth digit starts verification at once.
            // Further digit presses do nothing while the buffer stays full.
            if (currentPin.length() < 4) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The digit is taken from the button's label, so each keypad button's text must be
                // exactly its digit.
                currentPin.append(((Button) v).getText().toString());
                updatePinDots(tvDots, currentPin.length());
                if (currentPin.length() == 4) {
                    verifyMpinOnServer(currentPin.toString(), dialog, tvDots, currentPin);
                }
            }
        };

        int[] ids = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (int id : ids) view.findViewById(id).setOnClickListener(pinListener);

        view.findViewById(R.id.btnDelete).setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // On an empty buffer, delete only gives haptic feedback.
            if (currentPin.length() > 0) {
                currentPin.deleteCharAt(currentPin.length() - 1);
                updatePinDots(tvDots, currentPin.length());
            }
        });

        // Closing keeps this activity open, so the biometric icon is still available.
        view.findViewById(R.id.btnCloseMpin).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnForgotMpin).setOnClickListener(v -> {
            dialog.dismiss();
            goToMain(false); 
        });

        dialog.show();
    }

    /**
     * Draws four slots, filling one per entered digit. For example, len 2 builds "● ● ○ ○ " and
     * trim drops the trailing space. The text takes the status-bar color once any digit is entered
     * and the grey color when empty.
     */
    private void updatePinDots(TextView tv, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(i < len ? "● " : "○ ");
        tv.setText(sb.toString().trim());
        if (len > 0) tv.setTextColor(Color.parseColor("#1E3A8A"));
        else tv.setTextColor(Color.parseColor("#94A3B8"));
    }

    private void verifyMpinOnServer(String mpin, BottomSheetDialog dialog, TextView tvDots, StringBuilder currentPin) {
        // Every failure path hides the overlay again. On success it stays visible until the
        // activity finishes.
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
        
        String url = "https://portal.example/api/verify-mpin";
        
        RequestBody formBody = new FormBody.Builder()
                .add("phone", userPhone)
                .add("mpin", mpin)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Accept", "application/json")
                .build();

        // Callbacks run off the main thread, which is why every view change below goes through
        // runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                    Toast.makeText(QuickLoginActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                    // The buffer and dots are cleared so the user retypes all four digits.
                    currentPin.setLength(0);
                    updatePinDots(tvDots, 0);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Success needs an HTTP 2xx reply, a body, and JSON whose success field is true. A
                // missing field, a body that is not JSON, or any parse exception all count as
                // failure.
                boolean success = false;
                if (response.isSuccessful() && response.body() != null) {
                    // Cookies are stored before the JSON is checked, so a 2xx reply with success
                    // false still keeps whatever cookies it set.
                    syncCookies(response.headers("Set-Cookie"));
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.optBoolean("success", false)) {
                            success = true;
                            // Stored only after the server accepts it, so performAutoLogin sends
                            // an MPIN that has been verified once.
                            prefs.edit().putString("user_mpin", mpin).apply();
                        }
                    } catch (Exception e) {
                        success = false;
                    }
                }

                if (success) {
                    runOnUiThread(() -> {
                        if(dialog != null) dialog.dismiss();
                        goToMain(true);
                    });
                } else {
                    runOnUiThread(() -> {
                        findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                        Toast.makeText(QuickLoginActivity.this, "Incorrect 4-digit MPIN", Toast.LENGTH_SHORT).show();
                        currentPin.setLength(0);
                        updatePinDots(tvDots, 0);
                    });
                }
                // The body has already been read on this thread, and the UI lambdas use only
                // captured values, so closing here is fine.
                response.close();
            }
        });
    }

    /**
     * Posts the phone, plus the saved MPIN if an earlier keypad login stored one. With no saved
     * MPIN the field is left out entirely rather than sent empty.
     */
    private void performAutoLogin() {
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
        String savedMpin = prefs.getString("user_mpin", "");

        String url = "https://portal.example/api/native-login";
        FormBody.Builder builder = new FormBody.Builder().add("phone", userPhone);
        if (!savedMpin.isEmpty()) builder.add("mpin", savedMpin);

        RequestBody formBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Accept", "application/json")
                .build();

        // The dashboard is opened whatever the outcome of the login call
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                    goToMain(true);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only 2xx replies have their cookies copied. The body is never read.
                if (response.isSuccessful()) {
                    syncCookies(response.headers("Set-Cookie"));
                }
                response.close();
                runOnUiThread(() -> {
                    findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                    goToMain(true);
                });
            }
        });
    }

    /**
     * Each raw Set-Cookie header is stored twice, once under the https URL and once under the bare
     * host. flush then writes them to persistent storage before MainActivity starts. A null or
     * empty list returns early without flushing.
     */
    private void syncCookies(List<String> cookieHeaders) {
        if (cookieHeaders == null || cookieHeaders.isEmpty()) return;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookieHeaders) {
            cookieManager.setCookie("https://portal.example", cookie);
            cookieManager.setCookie("portal.example", cookie);
        }
        cookieManager.flush();
    }

    private void goToMain(boolean goDashboard) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("go_dashboard", goDashboard);
        // CLEAR_TOP reuses an existing MainActivity by clearing what sits above it. finish then
        // removes this screen, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
