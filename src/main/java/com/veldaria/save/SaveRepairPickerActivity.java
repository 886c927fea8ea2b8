/*
 * Lets Unity export a diagnostic zip through the system "create document" picker, or import a
 * repair zip through the "open document" picker, with the extras choosing the mode, the callback
 * object, the source file and a size cap. onCreate reads the extras and launches the picker.
 * onActivityResult then sends the chosen URI to the export or import routine, and both copy bytes
 * through the shared copy helper. Every outcome ends in one UnitySendMessage call to the callback
 * object, followed by finish(). The resultHandled flag makes sure only the first outcome is
 * reported.
 */
package com.veldaria.save;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SaveRepairPickerActivity extends Activity {
    public static final String EXTRA_MODE = "mode";

    public static final String EXTRA_CALLBACK_OBJECT = "callback_object";

    public static final String EXTRA_SOURCE_PATH = "source_path";

    public static final String EXTRA_SUGGESTED_NAME = "suggested_name";

    public static final String EXTRA_MAXIMUM_BYTES = "maximum_bytes";

    public static final String MODE_EXPORT = "export";

    public static final String MODE_IMPORT = "import";

    /**
     * Distinct request codes tell onActivityResult which picker answered, because both pickers
     * return to the same callback.
     */
    private static final int REQUEST_EXPORT = 41021;

    private static final int REQUEST_IMPORT = 41022;

    /**
     * Sent as the message value on the error callback, so Unity can tell a cancelled picker apart
     * from a real failure.
     */
    private static final String CANCELLED_MARKER = "USER_CANCELLED";

    private static final int COPY_BUFFER_BYTES = 16384;

    private String mode = "";

    private String callbackObjectName = "UIManager_存档处理";

    private String sourcePath = "";

    private String suggestedName = "喵喵餐厅_存档诊断.zip";

    /**
     * Default cap of 67,108,864 bytes; only imports pass it to copy, while exports copy without a
     * limit.
     */
    private long maximumBytes = 64L * 1024L * 1024L;

    /**
     * Becomes true once a message has been sent to Unity; sendError and onActivityResult then do
     * nothing, so at most one outcome is reported.
     */
    private boolean resultHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getIntent());
        // On recreation the picker launched earlier is still open and will still deliver its
        // result, so the flag is restored and no second picker is opened.
        if (savedInstanceState != null) {
            resultHandled = savedInstanceState.getBoolean("result_handled", false);
            return;
        }
        openSystemPicker();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("result_handled", resultHandled);
        super.onSaveInstanceState(outState);
    }

    private void readArguments(Intent intent) {
        if (intent == null) {
            return;
        }
        mode = safe(intent.getStringExtra(EXTRA_MODE));
        callbackObjectName = safe(intent.getStringExtra(EXTRA_CALLBACK_OBJECT));
        if (callbackObjectName.isEmpty()) {
            callbackObjectName = "UIManager_存档处理";
        }
        sourcePath = safe(intent.getStringExtra(EXTRA_SOURCE_PATH));
        String rawName = safe(intent.getStringExtra(EXTRA_SUGGESTED_NAME));
        if (!rawName.isEmpty()) {
            suggestedName = rawName;
        }
        // A zero or negative extra is ignored, so -1 keeps the 64 MiB default rather than
        // disabling the cap.
        long requestedMaximum = intent.getLongExtra(EXTRA_MAXIMUM_BYTES, maximumBytes);
        if (requestedMaximum > 0L) {
            maximumBytes = requestedMaximum;
        }
    }

    private void openSystemPicker() {
        try {
            if (MODE_EXPORT.equals(mode)) {
                Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType("application/zip");
                request.putExtra(Intent.EXTRA_TITLE, suggestedName);
                request.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(request, REQUEST_EXPORT);
                return;
            }
            if (MODE_IMPORT.equals(mode)) {
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType("application/zip");
                request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(request, REQUEST_IMPORT);
                return;
            }
            // A mode that matches neither constant is reported on the repair-package error
            // callback.
            sendError(false, "文件操作类型无效");
        } catch (ActivityNotFoundException error) {
            sendError(MODE_EXPORT.equals(mode), "设备没有可用的系统文件管理器");
        } catch (Exception error) {
            sendError(MODE_EXPORT.equals(mode), error.getClass().getSimpleName() + ": " + safe(error.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandled) {
            return;
        }
        // Cancellation or an empty reply counts as a handled outcome; for an export, the cached
        // diagnostic file is removed before the marker is sent.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            resultHandled = true;
            if (requestCode == REQUEST_EXPORT) {
                deleteExportCache();
            }
            // Any request code other than REQUEST_EXPORT, including unknown ones, is reported on
            // the import error callback.
            sendUnityMessage(requestCode == REQUEST_EXPORT
                    ? "OnAndroidDiagnosticExportError"
                    : "OnAndroidRepairPackageError", CANCELLED_MARKER);
            finish();
            return;
        }

        Uri uri = data.getData();
        if (requestCode == REQUEST_EXPORT) {
            exportDiagnosticPackage(uri);
        } else if (requestCode == REQUEST_IMPORT) {
            importRepairPackage(uri);
        } else {
            sendError(false, "系统返回了未知的文件操作结果");
        }
    }

    private void exportDiagnosticPackage(Uri destination) {
        File source = new File(sourcePath);
        // A zero-length file is treated the same as a missing one.
        if (!source.isFile() || source.length() <= 0L) {
            sendError(true, "待导出的诊断包不存在");
            return;
        }

        try (InputStream input = new FileInputStream(source);
             OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
            if (output == null) {
                sendError(true, "无法写入所选保存位置");
                return;
            }
            copy(input, output, 0L);
            output.flush();
            // The flag is set before the source is deleted and Unity is messaged, so a later
            // sendError cannot send a second, conflicting callback.
            resultHandled = true;
            // The cached source is deleted on success here, and by sendError through
            // deleteExportCache on failure, so it is removed on every path that reaches Unity.
            source.delete();
            sendUnityMessage("OnAndroidDiagnosticExported", destination.toString());
            finish();
        } catch (Exception error) {
            sendError(true, error.getClass().getSimpleName() + ": " + safe(error.getMessage()));
        }
    }

    private void importRepairPackage(Uri source) {
        // nanoTime keeps each import in its own cache file; on success, Unity receives this path
        // and the file is left in place.
        File temporary = new File(getCacheDir(),
                "veldaria_repair_import_" + System.nanoTime() + ".zip");
        try (InputStream input = getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(temporary, false)) {
            if (input == null) {
                sendError(false, "无法读取所选修复包");
                return;
            }
            // With the 64 MiB cap, a 70 MiB package throws once the running total passes the cap,
            // and the partial temporary file is deleted below.
            copy(input, output, maximumBytes);
            output.flush();
            resultHandled = true;
            sendUnityMessage("OnAndroidRepairPackageSelected", temporary.getAbsolutePath());
            finish();
        } catch (FileTooLargeException error) {
            temporary.delete();
            sendError(false, "修复包过大，无法导入");
        } catch (Exception error) {
            temporary.delete();
            sendError(false, error.getClass().getSimpleName() + ": " + safe(error.getMessage()));
        }
    }

    /**
     * The limit is checked before each write, so no more than maximum bytes reach the output. For
     * example, with a limit of 20000, the first 16384-byte read is written, the second brings the
     * total to 32768 and throws before it is written. A maximum of zero or less disables the
     * check.
     */
    private static long copy(InputStream input, OutputStream output, long maximum)
            throws Exception {
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) > 0) {
            total += read;
            if (maximum > 0L && total > maximum) {
                throw new FileTooLargeException();
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Does nothing if an outcome was already sent; a null or blank message is replaced with a
     * generic failure text.
     */
    private void sendError(boolean exportOperation, String message) {
        if (resultHandled) {
            return;
        }
        resultHandled = true;
        if (exportOperation) {
            deleteExportCache();
        }
        sendUnityMessage(exportOperation
                ? "OnAndroidDiagnosticExportError"
                : "OnAndroidRepairPackageError",
                message == null || message.trim().isEmpty()
                        ? "系统文件操作失败"
                        : message.trim());
        finish();
    }

    /**
     * Best-effort cleanup: any exception from deleting the file is swallowed so that error
     * reporting still goes ahead.
     */
    private void deleteExportCache() {
        if (sourcePath != null && !sourcePath.isEmpty()) {
            try {
                new File(sourcePath).delete();
            } catch (Exception ignored) {
            }
        }
    }

    private void sendUnityMessage(String method, String value) {
        // A null value is sent as an empty string.
        UnityPlayer.UnitySendMessage(callbackObjectName, method, value == null ? "" : value);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * A dedicated type lets importRepairPackage report an oversize package separately from other
     * I/O failures.
     */
    private static final class FileTooLargeException extends Exception {
    }
}
