/*
 * Connects Unity to the Android document picker. The static open and create entry points run on
 * the UI thread, pack their settings into a Bundle and attach a headless fragment under a fixed
 * tag. In onCreate the fragment reads the settings back and launches either an open-document or a
 * create-document intent. The picker result arrives in onActivityResult. Open mode copies the
 * chosen file into the app cache with a size cap, and create mode copies a prepared cache file to
 * the chosen destination. Each outcome is reported to a named Unity object through
 * UnitySendMessage, and the fragment then removes itself.
 */
package com.veldaria.save;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Invisible Android system-picker helper.
 *
 * It is run from the current Unity Activity and reports results back through UnitySendMessage.
 */
public final class SaveRepairPickerFragment extends Fragment {
    private static final String TAG = "VeldaRiaSaveRepairPicker";
    /**
     * The two request codes let onActivityResult tell which picker returned.
     */
    private static final int REQUEST_OPEN_REPAIR = 62431;
    private static final int REQUEST_CREATE_DIAGNOSTIC = 62432;

    private static final String ARG_MODE = "mode";
    private static final String ARG_CALLBACK = "callback";
    private static final String ARG_MAX_BYTES = "maxBytes";
    private static final String ARG_SOURCE_PATH = "sourcePath";
    private static final String ARG_SUGGESTED_NAME = "suggestedName";

    private static final String MODE_OPEN = "open";
    private static final String MODE_CREATE = "create";

    /**
     * These defaults stay in effect only for values the arguments Bundle does not supply.
     */
    private String mode = MODE_OPEN;
    private String callbackObjectName = "UIManager_存档处理";
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, the cap on a copied repair package.
     */
    private long maxBytes = 64L * 1024L * 1024L;
    private String sourcePath = "";
    private String suggestedName = "喵喵餐厅_存档诊断.zip";

    /**
     * Entry point for choosing a repair package; every failure before the fragment exists is
     * reported to Unity under OnAndroidRepairPackageError.
     */
    public static void open(final String callbackObjectName, final long maxBytes) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendUnity(callbackObjectName, "OnAndroidRepairPackageError", "NO_ACTIVITY");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle args = new Bundle();
                    args.putString(ARG_MODE, MODE_OPEN);
                    args.putString(ARG_CALLBACK, normalizeCallback(callbackObjectName));
                    // A zero or negative cap falls back to the default, so open(name, 0) copies up
                    // to 67,108,864 bytes instead of rejecting every file.
                    args.putLong(ARG_MAX_BYTES, maxBytes <= 0L ? 64L * 1024L * 1024L : maxBytes);
                    attach(activity, args);
                } catch (Throwable throwable) {
                    sendUnity(callbackObjectName, "OnAndroidRepairPackageError", "OPEN_FAILED:" + shortError(throwable));
                }
            }
        });
    }

    /**
     * Entry point for exporting a diagnostic; the file at sourceCachePath is handed over to this
     * class, which deletes it once the export succeeds, fails or is cancelled.
     */
    public static void create(final String callbackObjectName, final String sourceCachePath, final String suggestedName) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            // No fragment will run to clean up, so the source file is deleted here before the
            // error is reported.
            safeDelete(sourceCachePath);
            sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", "NO_ACTIVITY");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle args = new Bundle();
                    args.putString(ARG_MODE, MODE_CREATE);
                    args.putString(ARG_CALLBACK, normalizeCallback(callbackObjectName));
                    args.putString(ARG_SOURCE_PATH, sourceCachePath == null ? "" : sourceCachePath);
                    // A null or blank name such as "  " is replaced by the default file title.
                    args.putString(ARG_SUGGESTED_NAME, suggestedName == null || suggestedName.trim().isEmpty() ? "喵喵餐厅_存档诊断.zip" : suggestedName);
                    attach(activity, args);
                } catch (Throwable throwable) {
                    safeDelete(sourceCachePath);
                    sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", "CREATE_FAILED:" + shortError(throwable));
                }
            }
        });
    }

    /**
     * Removes any fragment already under TAG before adding the new one, so only one picker helper
     * is attached at a time. The executePendingTransactions calls make the removal finish before
     * the add, and make the new fragment's onCreate run right away. commitAllowingStateLoss lets
     * the commit go through even after the activity has saved its state.
     */
    private static void attach(Activity activity, Bundle args) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(TAG);
        if (existing != null) {
            fragmentManager.beginTransaction().remove(existing).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        SaveRepairPickerFragment fragment = new SaveRepairPickerFragment();
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the mode, paths and pending request across configuration
        // changes, so the result still reaches these fields.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            mode = args.getString(ARG_MODE, MODE_OPEN);
            callbackObjectName = normalizeCallback(args.getString(ARG_CALLBACK));
            maxBytes = args.getLong(ARG_MAX_BYTES, 64L * 1024L * 1024L);
            sourcePath = args.getString(ARG_SOURCE_PATH, "");
            suggestedName = args.getString(ARG_SUGGESTED_NAME, "喵喵餐厅_存档诊断.zip");
        }

        // The picker launches only on first creation; a recreated fragment with saved state must
        // not open a second picker while the first result is pending.
        if (savedInstanceState == null) {
            if (MODE_CREATE.equals(mode)) {
                launchCreateDocument();
            } else {
                launchOpenDocument();
            }
        }
    }

    private void launchOpenDocument() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to zip files.
            // octet-stream is included so zips reported with a generic type still appear.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip",
                    "application/x-zip-compressed",
                    "application/octet-stream"
            });
            startActivityForResult(intent, REQUEST_OPEN_REPAIR);
        } catch (Throwable throwable) {
            sendUnity(callbackObjectName, "OnAndroidRepairPackageError", "OPEN_FAILED:" + shortError(throwable));
            removeSelf();
        }
    }

    private void launchCreateDocument() {
        try {
            File source = sourcePath == null ? null : new File(sourcePath);
            // The source is checked before the picker is shown, so the user is never asked for a
            // destination when there is nothing to write.
            if (source == null || !source.isFile()) {
                sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", "SOURCE_NOT_FOUND");
                safeDelete(sourcePath);
                removeSelf();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
            startActivityForResult(intent, REQUEST_CREATE_DIAGNOSTIC);
        } catch (Throwable throwable) {
            safeDelete(sourcePath);
            sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", "CREATE_FAILED:" + shortError(throwable));
            removeSelf();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_REPAIR) {
            handleOpenResult(resultCode, data);
            return;
        }
        if (requestCode == REQUEST_CREATE_DIAGNOSTIC) {
            handleCreateResult(resultCode, data);
        }
    }

    private void handleOpenResult(int resultCode, Intent data) {
        // A non-OK result or a missing URI is reported as USER_CANCELLED.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            sendUnity(callbackObjectName, "OnAndroidRepairPackageError", "USER_CANCELLED");
            removeSelf();
            return;
        }

        Uri uri = data.getData();
        Activity activity = getActivity();
        if (activity == null) {
            sendUnity(callbackObjectName, "OnAndroidRepairPackageError", "NO_ACTIVITY");
            removeSelf();
            return;
        }

        File cachedFile = null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            // createTempFile gives each copy a unique name in the cache directory.
            cachedFile = File.createTempFile("veldaria_repair_", ".zip", activity.getCacheDir());
            long total = 0L;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = resolver.openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(cachedFile)) {
                if (input == null) throw new IllegalStateException("OPEN_STREAM_NULL");
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // A zero-length read adds nothing and is skipped.
                    if (read == 0) continue;
                    total += read;
                    // The cap is checked before writing, so the cache file never exceeds maxBytes.
                    // With maxBytes 100 and two 64 KiB reads, the first read already makes total
                    // 65,536 > 100 and throws, and the catch below deletes the partial file.
                    if (total > maxBytes) {
                        throw new IllegalStateException("FILE_TOO_LARGE");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // Checked after the streams are closed, so an empty source still leaves a created file
            // for the catch to delete.
            if (total <= 0L) {
                throw new IllegalStateException("EMPTY_FILE");
            }
            // On success the cached copy is left in place and its absolute path is passed to
            // Unity.
            sendUnity(callbackObjectName, "OnAndroidRepairPackageSelected", cachedFile.getAbsolutePath());
        } catch (Throwable throwable) {
            safeDelete(cachedFile == null ? null : cachedFile.getAbsolutePath());
            String error = shortError(throwable);
            // shortError yields text like "IllegalStateException:FILE_TOO_LARGE", which is reduced
            // to the bare code; other errors pass through as "Name:message".
            if (error.contains("FILE_TOO_LARGE")) error = "FILE_TOO_LARGE";
            else if (error.contains("EMPTY_FILE")) error = "EMPTY_FILE";
            sendUnity(callbackObjectName, "OnAndroidRepairPackageError", error);
        } finally {
            // The finally block detaches the fragment after success and after failure alike.
            removeSelf();
        }
    }

    /**
     * Every path through this method deletes sourcePath, either on cancel or in the finally block.
     */
    private void handleCreateResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            safeDelete(sourcePath);
            sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", "USER_CANCELLED");
            removeSelf();
            return;
        }

        Activity activity = getActivity();
        Uri destination = data.getData();
        try {
            if (activity == null) {
                throw new IllegalStateException("NO_ACTIVITY");
            }
            // The source is checked again because the file may have been removed while the picker
            // was open.
            File source = new File(sourcePath);
            if (!source.isFile()) {
                throw new IllegalStateException("SOURCE_NOT_FOUND");
            }

            ContentResolver resolver = activity.getContentResolver();
            byte[] buffer = new byte[64 * 1024];
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(destination, "w")) {
                if (output == null) throw new IllegalStateException("OPEN_OUTPUT_NULL");
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) continue;
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // Reports the destination content URI as a string.
            sendUnity(callbackObjectName, "OnAndroidDiagnosticExported", destination.toString());
        } catch (Throwable throwable) {
            sendUnity(callbackObjectName, "OnAndroidDiagnosticExportError", shortError(throwable));
        } finally {
            safeDelete(sourcePath);
            removeSelf();
        }
    }

    /**
     * Does nothing when the fragment is already detached; any exception from the transaction is
     * swallowed so cleanup never throws.
     */
    private void removeSelf() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Throwable ignored) {
        }
    }

    private static String normalizeCallback(String name) {
        // A null or blank name maps to the default callback object, so every message has a
        // receiver.
        return name == null || name.trim().isEmpty() ? "UIManager_存档处理" : name;
    }

    private static void sendUnity(String callbackObjectName, String methodName, String message) {
        try {
            // A null message is sent as an empty string, and exceptions are swallowed so reporting
            // never throws back into the caller.
            UnityPlayer.UnitySendMessage(normalizeCallback(callbackObjectName), methodName, message == null ? "" : message);
        } catch (Throwable ignored) {
        }
    }

    private static void safeDelete(String path) {
        try {
            if (path == null || path.trim().isEmpty()) return;
            File file = new File(path);
            // Only regular files are deleted; missing paths and directories are left alone.
            if (file.isFile()) file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a compact error code from an exception. An IOException with a 300-character message
     * becomes "IOException:" plus the first 220 characters, and a null or blank message gives just
     * the simple class name.
     */
    private static String shortError(Throwable throwable) {
        if (throwable == null) return "UNKNOWN";
        String name = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) return name;
        if (message.length() > 220) message = message.substring(0, 220);
        return name + ":" + message;
    }
}
