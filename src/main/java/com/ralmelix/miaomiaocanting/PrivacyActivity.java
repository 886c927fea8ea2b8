/*
 * Decides at launch whether the user has agreed to the privacy notice for this particular install,
 * and only then starts the Unity player activity. Consent is stored as a record made of
 * PRIVACY_VERSION and the package's first install time. It is read first from a marker file in the
 * no-backup directory, and a matching SharedPreferences entry can recreate a missing marker.
 * Without consent, a layout built in code shows the summary and buttons. Agreeing writes the
 * marker and then the preferences before launching; rejecting asks for confirmation and closes the
 * task. The hasStartedUnity flag stops the game from being launched twice.
 */
package com.ralmelix.miaomiaocanting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 首次启动隐私授权页。
 *
 * 先检查当前安装的 noBackup 文本标记，再以 SharedPreferences 记录兜底。
 * 同意状态只在当前安装保存；同意后才启动 Unity。
 */
public class PrivacyActivity extends Activity {

    private static final String LOG_TAG = "VeldaRiaPrivacy";
    private static final String APP_VERSION_NAME = "0.127";
    /**
     * Part of every consent record, so changing this value makes all stored records mismatch and
     * the page is shown again to everyone.
     */
    private static final String PRIVACY_VERSION = "privacy_0.127_20260802";
    /**
     * Kept under getNoBackupFilesDir(), so the marker is not carried into a fresh install by
     * Android backup.
     */
    private static final String CONSENT_MARKER_FILE_NAME = "privacy_consent_current_install.txt";
    private static final String PRIVACY_POLICY_URL = "https://app-developer.example/privacy-miaomiaorestaurant/";
    private static final String THIRD_PARTY_SDK_URL = "https://app-developer.example/privacy-miaomiaorestaurant/";

    private static final String PREFS_NAME = "veldaria_restaurant_privacy";
    private static final String PREFS_KEY_ACCEPTED_VERSION = "accepted_privacy_version";
    /**
     * Stores the install time the consent belongs to; a preferences file restored onto a new
     * install carries the old time and fails the comparison.
     */
    private static final String PREFS_KEY_ACCEPTED_INSTALL_TIME = "accepted_first_install_time";

    /**
     * Set before launching so repeated clicks or calls do nothing; cleared again if the launch
     * throws so the user can retry.
     */
    private boolean hasStartedUnity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasAccepted = hasAcceptedCurrentPrivacyPolicy();
        Log.i(LOG_TAG, "隐私启动检查：已同意当前安装=" + hasAccepted);

        // Returning early skips building the page, because startUnity() finishes this activity.
        if (hasAccepted) {
            startUnity();
            return;
        }

        showPrivacyPage();
    }

    /**
     * Builds the expected record and compares it to the marker, then falls back to preferences.
     * For example, an install time of 1700000000000 expects PRIVACY_VERSION followed by
     * "|1700000000000".
     */
    private boolean hasAcceptedCurrentPrivacyPolicy() {
        long firstInstallTimeMillis = getCurrentFirstInstallTime();
        // Also covers the -1 that getCurrentFirstInstallTime() returns on failure, so an unknown
        // install time never counts as consent.
        if (firstInstallTimeMillis <= 0L) {
            return false;
        }

        String expectedConsentRecord = buildConsentRecord(firstInstallTimeMillis);

        String markerValue = readConsentMarker();
        // A missing or unreadable marker comes back as "", which cannot equal a record because
        // records always contain "|".
        if (expectedConsentRecord.equals(markerValue)) {
            return true;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String acceptedVersion = preferences.getString(PREFS_KEY_ACCEPTED_VERSION, "");
        long acceptedInstallTime = preferences.getLong(PREFS_KEY_ACCEPTED_INSTALL_TIME, -1L);

        // Both the version and the install time must match. The result then depends on the marker
        // write, so matching preferences still give false if the marker cannot be recreated.
        if (PRIVACY_VERSION.equals(acceptedVersion) && acceptedInstallTime == firstInstallTimeMillis) {
            return writeConsentMarker(expectedConsentRecord);
        }

        return false;
    }

    /**
     * Called only from the agree button; false leaves the user on the page with a toast.
     */
    private boolean saveAcceptedPrivacyVersion() {
        long firstInstallTimeMillis = getCurrentFirstInstallTime();
        if (firstInstallTimeMillis <= 0L) {
            return false;
        }
        // The marker is written first; if it fails, the preferences are left untouched and nothing
        // counts as saved.
        if (!writeConsentMarker(buildConsentRecord(firstInstallTimeMillis))) {
            return false;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // commit() writes synchronously and reports success, unlike apply().
        boolean backupSaved = preferences.edit()
                .putString(PREFS_KEY_ACCEPTED_VERSION, PRIVACY_VERSION)
                .putLong(PREFS_KEY_ACCEPTED_INSTALL_TIME, firstInstallTimeMillis)
                .commit();

        if (!backupSaved) {
            // noBackup 文本标记已写入成功，备用偏好写入失败时仍视为已保存。
            Log.w(LOG_TAG, "隐私偏好记录写入失败，已使用noBackup标记保存");
        }
        return true;
    }

    private long getCurrentFirstInstallTime() {
        try {
            // firstInstallTime is in milliseconds since the epoch and stays the same across app
            // updates of the same install.
            return getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .firstInstallTime;
        } catch (Exception exception) {
            Log.e(LOG_TAG, "读取应用首次安装时间失败", exception);
            return -1L;
        }
    }

    private String buildConsentRecord(long firstInstallTimeMillis) {
        return PRIVACY_VERSION + "|" + firstInstallTimeMillis;
    }

    private File getConsentMarkerFile() {
        return new File(getNoBackupFilesDir(), CONSENT_MARKER_FILE_NAME);
    }

    private String readConsentMarker() {
        File markerFile = getConsentMarkerFile();
        if (!markerFile.isFile()) {
            return "";
        }

        long markerLength = markerFile.length();
        // Lengths outside 1 to 512 bytes are treated as no marker, which also keeps the allocation
        // small and the int cast below exact.
        if (markerLength <= 0L || markerLength > 512L) {
            return "";
        }

        byte[] markerBytes = new byte[(int) markerLength];
        try (FileInputStream inputStream = new FileInputStream(markerFile)) {
            int readCount = 0;
            // read() may return fewer bytes than requested, so the loop continues until the buffer
            // is full or the stream ends.
            while (readCount < markerBytes.length) {
                int count = inputStream.read(markerBytes, readCount, markerBytes.length - readCount);
                if (count < 0) {
                    break;
                }
                readCount += count;
            }
            // A short read, for example if the file shrank after length() was taken, is treated as
            // no marker rather than a partial record.
            if (readCount != markerBytes.length) {
                return "";
            }
            return new String(markerBytes, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            Log.w(LOG_TAG, "读取隐私同意标记失败", exception);
            return "";
        }
    }

    /**
     * 写入许可记录时必须先生成新文件，再覆盖旧文件。
     *
     * 这样即使写入过程中被系统结束进程，也不会把用户已有的同意状态清零。
     */
    private boolean writeConsentMarker(String consentRecord) {
        File markerFile = getConsentMarkerFile();
        File parentDirectory = markerFile.getParentFile();
        if (parentDirectory == null) {
            return false;
        }
        if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
            return false;
        }

        // The temporary file sits in the same directory as the marker, so the later rename stays
        // within one directory.
        File temporaryFile = new File(parentDirectory, CONSENT_MARKER_FILE_NAME + ".tmp");
        byte[] markerBytes = consentRecord.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream outputStream = new FileOutputStream(temporaryFile, false)) {
            outputStream.write(markerBytes);
            outputStream.flush();
            // Forces the bytes to storage before the old marker is deleted below.
            outputStream.getFD().sync();
        } catch (Exception exception) {
            Log.e(LOG_TAG, "写入隐私同意临时标记失败", exception);
            // Removes a partly written temporary file so it is not left behind.
            temporaryFile.delete();
            return false;
        }

        // The old marker is deleted first because File.renameTo behaviour with an existing target
        // depends on the platform.
        if (markerFile.exists() && !markerFile.delete()) {
            temporaryFile.delete();
            return false;
        }
        if (!temporaryFile.renameTo(markerFile)) {
            temporaryFile.delete();
            return false;
        }
        return true;
    }

    private void showPrivacyPage() {
        // 22 dp of padding on every side; see dpToPx() for the conversion.
        int space = dpToPx(22);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(space, space, space, space);
        rootLayout.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(this);
        titleView.setText("喵喵餐厅隐私保护提示");
        titleView.setTextColor(Color.rgb(35, 35, 35));
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, dpToPx(8));
        rootLayout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView versionView = new TextView(this);
        versionView.setText("当前版本：v" + APP_VERSION_NAME);
        versionView.setTextColor(Color.rgb(120, 120, 120));
        versionView.setTextSize(14);
        versionView.setGravity(Gravity.CENTER);
        versionView.setPadding(0, 0, 0, dpToPx(14));
        rootLayout.addView(versionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        // Lets the text fill the scroll area even when it is shorter than the viewport.
        scrollView.setFillViewport(true);

        TextView contentView = new TextView(this);
        contentView.setText(buildPrivacySummary());
        contentView.setTextColor(Color.rgb(55, 55, 55));
        contentView.setTextSize(16);
        contentView.setLineSpacing(0, 1.25f);
        contentView.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(12));
        scrollView.addView(contentView);

        // Zero height with weight 1 gives the scroll view all the height left after the title,
        // version and four buttons, so the buttons stay on screen below it.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        Button privacyButton = createButton("查看完整《隐私政策》");
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(PRIVACY_POLICY_URL);
            }
        });
        rootLayout.addView(privacyButton, createButtonLayoutParams());

        Button sdkButton = createButton("查看《第三方SDK及框架清单》");
        sdkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(THIRD_PARTY_SDK_URL);
            }
        });
        rootLayout.addView(sdkButton, createButtonLayoutParams());

        Button agreeButton = createButton("同意并继续");
        agreeButton.setTextSize(17);
        agreeButton.setTextColor(Color.WHITE);
        agreeButton.setBackgroundColor(Color.rgb(76, 175, 80));
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The game starts only after consent has been stored; on failure the page stays
                // open so the user can press again.
                if (!saveAcceptedPrivacyVersion()) {
                    Toast.makeText(PrivacyActivity.this, "隐私授权状态保存失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                startUnity();
            }
        });
        rootLayout.addView(agreeButton, createButtonLayoutParams());

        Button rejectButton = createButton("不同意并退出");
        rejectButton.setTextSize(16);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitConfirmation();
            }
        });
        rootLayout.addView(rejectButton, createButtonLayoutParams());

        setContentView(rootLayout);
    }

    private void startUnity() {
        if (hasStartedUnity) {
            return;
        }
        hasStartedUnity = true;

        try {
            Intent unityIntent = new Intent();
            // Targets the Unity player activity by class name inside this package rather than by
            // an action.
            unityIntent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
            Intent sourceIntent = getIntent();
            // Copies the extras this activity was launched with onto the Unity intent.
            if (sourceIntent != null && sourceIntent.getExtras() != null) {
                unityIntent.putExtras(sourceIntent.getExtras());
            }
            startActivity(unityIntent);
            // Finishing here keeps this page out of the back stack once the game is running.
            finish();
        } catch (Exception exception) {
            hasStartedUnity = false;
            // The exception message is shown to the user and may be null, which the concatenation
            // prints as "null".
            Toast.makeText(this, "游戏启动失败：" + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("退出游戏");
        builder.setMessage("如果您不同意隐私政策，将无法继续使用《喵喵餐厅》。确定退出游戏吗？");
        builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectAndExit();
            }
        });
        builder.setNegativeButton("继续查看", null);
        // Only the two buttons close the dialog; back presses and outside touches are ignored.
        builder.setCancelable(false);
        builder.show();
    }

    private void rejectAndExit() {
        // Finishes this activity and every activity below it in the task that shares its affinity.
        finishAffinity();
    }

    private void openUrl(String url) {
        try {
            // Opens the page in any app that handles ACTION_VIEW for the URI; if none can, the
            // exception turns into a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception exception) {
            Toast.makeText(this, "无法打开隐私政策页面，请检查手机浏览器", Toast.LENGTH_LONG).show();
        }
    }

    private Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        return button;
    }

    private LinearLayout.LayoutParams createButtonLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds 6 dp of space above each button.
        params.setMargins(0, dpToPx(6), 0, 0);
        return params;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example 22 dp at density 2.75 gives 60.5, which becomes
        // 61 px.
        return Math.round(dp * density);
    }

    @Override
    public void onBackPressed() {
        // Checks consent again, which can rewrite the marker from preferences. Without consent,
        // back opens the exit confirmation instead of leaving.
        if (hasAcceptedCurrentPrivacyPolicy()) {
            super.onBackPressed();
        } else {
            showExitConfirmation();
        }
    }

    /**
     * Plain text for the scrollable body, with blank lines between sections; styled spans are not
     * used.
     */
    private String buildPrivacySummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("欢迎您使用《喵喵餐厅》！\n\n");
        builder.append("我们非常重视您的个人信息和隐私保护。请您在使用游戏前认真阅读并充分理解《喵喵餐厅隐私政策》和《第三方SDK及框架清单》中的全部内容。\n\n");
        builder.append("一、游戏基本情况\n\n");
        builder.append("为向您提供游戏运行、TapTap平台服务、资源包下载、网络状态判断和广告展示等功能，本游戏需要访问网络，并会接入实现相关功能所必需的第三方SDK及运行框架。\n\n");
        builder.append("二、Unity引擎及相关框架\n\n");
        builder.append("本游戏使用Unity引擎及相关运行框架。在您点击“同意并继续”并进入游戏后，为实现游戏运行、画面渲染、物理系统、触摸输入、设备适配及兼容性判断，Unity引擎或Unity输入系统可能读取设备型号、操作系统版本、设备类型、输入设备信息以及设备支持的特定类型传感器列表。\n\n");
        builder.append("读取设备支持的传感器类型列表，不代表持续读取加速度计、陀螺仪或其他传感器的实时数值。\n\n");
        builder.append("三、TapTap、资源下载和广告服务\n\n");
        builder.append("在您同意本隐私政策后，为实现TapTap平台相关功能、下载或更新游戏资源包、判断网络连接状态和展示广告，相关SDK可能处理设备基础信息、操作系统信息、网络连接状态、应用信息、广告展示及交互信息、SDK运行日志和必要的设备标识信息。具体处理情况请查看完整隐私政策中的《第三方SDK及框架清单》。\n\n");
        builder.append("四、系统权限\n\n");
        builder.append("当前版本需要网络访问、网络状态和Wi-Fi状态权限，用于访问TapTap服务、下载资源包、请求广告内容以及判断网络是否可用。当前版本不主动申请相机、麦克风、定位、通讯录、电话、短信、日历、相册和蓝牙等敏感权限。\n\n");
        builder.append("五、您的选择\n\n");
        builder.append("在您点击“同意并继续”前，我们不会主动启动Unity游戏、初始化TapTap和广告等第三方业务SDK。您点击“同意并继续”后，游戏才会启动。如果您不同意本隐私政策，可以点击“不同意并退出”关闭应用。\n\n");
        builder.append("请点击下方按钮查看完整隐私政策及第三方SDK和框架处理情况。");
        return builder.toString();
    }
}
