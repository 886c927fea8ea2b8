/*
 * Tests both routes to the save-repair document pickers. SaveRepairPickerActivity takes everything
 * through intent extras. SaveRepairPickerFragment's static open and create run on
 * UnityPlayer.currentActivity. Each test answers the picker's request through the shadow activity
 * with a file Uri from a temporary work directory, then reads the last log line, shaped object,
 * method and payload separated by bars. Export copies the source to the chosen place and deletes
 * the source on success and on every error. Import copies the chosen file into the cache directory
 * under a byte cap and reports the cached path.
 */
package com.veldaria.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The game's four calls into the save-repair pickers, with the test in the place of the system
 * document picker and the Unity stand-in's log as what reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRepairPickersTest {

    /**
     * Eight bytes of content; only the length matters to the size checks, so a cap of 4 rejects it
     * and a cap of 1024 accepts it.
     */
    private static final byte[] ZIP = {'P', 'K', 3, 4, 1, 2, 3, 4};

    private Application application;
    private File workDir;

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        // Picked files live here, outside the cache directory, so the cache-directory checks count
        // only files the pickers copied.
        workDir = Files.createTempDirectory(application.getFilesDir().toPath(), "picked").toFile();
        // The field is static and outlives a test, so it is cleared to stop a game started earlier
        // from being reused; fragment tests that need one call startGame.
        UnityPlayer.currentActivity = null;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    // SaveRepairPickerActivity

    @Test
    public void activityExportCopiesSourceToChosenPlace() throws IOException {
        File source = file("diag.zip", ZIP);
        File destination = new File(workDir, "chosen.zip");
        Activity activity = startPicker(SaveRepairPickerActivity.MODE_EXPORT, source, 0L);

        // The export asks for a new document and proposes the suggested name as its title.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("diag_export.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(activity, request, Uri.fromFile(destination));

        // Success reports the destination Uri, the bytes arrive unchanged, the source is gone, and
        // the picker finishes.
        assertExported(source, destination);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityImportCopiesChosenZipIntoCache() throws IOException {
        // A 1024-byte cap is well above the 8-byte file.
        Activity activity = startPicker(SaveRepairPickerActivity.MODE_IMPORT, null, 1024L);

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        answer(activity, request, Uri.fromFile(file("repair.zip", ZIP)));

        assertCopiedIntoCache();
    }

    @Test
    public void activityExportErrorsDeleteTheSource() throws IOException {
        File source = file("diag.zip", ZIP);
        // Cancelling reports USER_CANCELLED and still deletes the source.
        Activity cancelled = startPicker(SaveRepairPickerActivity.MODE_EXPORT, source, 0L);
        cancel(cancelled);
        assertEquals("Save|OnAndroidDiagnosticExportError|USER_CANCELLED", lastMessage());
        assertFalse(source.exists());

        // An empty source still produces a destination request. After the answer, the activity
        // reports a Chinese message saying the package to export does not exist, writes no
        // destination file, and deletes the empty source.
        File empty = file("empty.zip", new byte[0]);
        File destination = new File(workDir, "chosen.zip");
        Activity emptySource = startPicker(SaveRepairPickerActivity.MODE_EXPORT, empty, 0L);
        answer(emptySource, shadowOf(emptySource).getNextStartedActivityForResult(), Uri.fromFile(destination));
        assertEquals("Save|OnAndroidDiagnosticExportError|待导出的诊断包不存在", lastMessage());
        assertFalse(destination.exists());
        assertFalse(empty.exists());
    }

    @Test
    public void activityImportRefusesOversizedFileAndUnknownMode() throws IOException {
        // An 8-byte file against a cap of 4 is refused with a Chinese too-large message, and
        // nothing is left in the cache directory.
        Activity activity = startPicker(SaveRepairPickerActivity.MODE_IMPORT, null, 4L);
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Uri.fromFile(file("big.zip", ZIP)));
        assertEquals("Save|OnAndroidRepairPackageError|修复包过大，无法导入", lastMessage());
        assertEquals(0, application.getCacheDir().list().length);

        // An unrecognised mode starts no picker, reports that the operation type is invalid, and
        // finishes at once.
        Activity unknown = startPicker("rename", null, 0L);
        assertNull(shadowOf(unknown).getNextStartedActivityForResult());
        assertEquals("Save|OnAndroidRepairPackageError|文件操作类型无效", lastMessage());
        assertTrue(unknown.isFinishing());
    }

    // SaveRepairPickerFragment

    @Test
    public void fragmentOpenCopiesChosenZipIntoCache() throws IOException {
        // The stub game activity makes itself currentActivity, so the fragment's requests appear
        // on its shadow.
        Activity game = startGame();

        // Arguments are the callback object and the maximum bytes.
        SaveRepairPickerFragment.open("Save", 1024L);
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        answer(game, request, Uri.fromFile(file("repair.zip", ZIP)));

        assertCopiedIntoCache();
    }

    @Test
    public void fragmentCreateExportsAndDeletesTheSource() throws IOException {
        Activity game = startGame();
        File source = file("diag.zip", ZIP);
        File destination = new File(workDir, "chosen.zip");

        // Arguments are the callback object, the source path and the suggested title.
        SaveRepairPickerFragment.create("Save", source.getPath(), "diag_export.zip");
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("diag_export.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(game, request, Uri.fromFile(destination));

        assertExported(source, destination);
    }

    @Test
    public void fragmentOpenReportsTooLargeEmptyAndCancelled() throws IOException {
        Activity game = startGame();

        // Unlike the activity's Chinese messages, the fragment reports codes: FILE_TOO_LARGE for 8
        // bytes over a cap of 4, then EMPTY_FILE for a zero-byte file; neither leaves a cache
        // file.
        SaveRepairPickerFragment.open("Save", 4L);
        answer(game, shadowOf(game).getNextStartedActivityForResult(), Uri.fromFile(file("big.zip", ZIP)));
        assertEquals("Save|OnAndroidRepairPackageError|FILE_TOO_LARGE", lastMessage());

        SaveRepairPickerFragment.open("Save", 1024L);
        answer(game, shadowOf(game).getNextStartedActivityForResult(), Uri.fromFile(file("empty.zip", new byte[0])));
        assertEquals("Save|OnAndroidRepairPackageError|EMPTY_FILE", lastMessage());
        assertEquals(0, application.getCacheDir().list().length);

        SaveRepairPickerFragment.open("Save", 1024L);
        cancel(game);
        assertEquals("Save|OnAndroidRepairPackageError|USER_CANCELLED", lastMessage());
    }

    @Test
    public void fragmentCreateDeletesSourceOnMissingSourceAndCancel() throws IOException {
        Activity game = startGame();

        // A missing source is reported as SOURCE_NOT_FOUND before any picker is requested.
        SaveRepairPickerFragment.create("Save", new File(workDir, "missing.zip").getPath(), "diag_export.zip");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("Save|OnAndroidDiagnosticExportError|SOURCE_NOT_FOUND", lastMessage());

        File source = file("diag.zip", ZIP);
        // A cancelled export still deletes its source.
        SaveRepairPickerFragment.create("Save", source.getPath(), "diag_export.zip");
        cancel(game);
        assertEquals("Save|OnAndroidDiagnosticExportError|USER_CANCELLED", lastMessage());
        assertFalse(source.exists());
    }

    @Test
    public void fragmentCallsWithoutActivityReportNoActivity() throws IOException {
        // No startGame here, so currentActivity stays null from setUp.
        File source = file("diag.zip", ZIP);

        SaveRepairPickerFragment.open("Save", 1024L);
        assertEquals("Save|OnAndroidRepairPackageError|NO_ACTIVITY", lastMessage());

        // Even without an activity, create deletes the source it was given.
        SaveRepairPickerFragment.create("Save", source.getPath(), "diag_export.zip");
        assertEquals("Save|OnAndroidDiagnosticExportError|NO_ACTIVITY", lastMessage());
        assertFalse(source.exists());
    }

    private void assertCopiedIntoCache() throws IOException {
        String prefix = "Save|OnAndroidRepairPackageSelected|";
        assertTrue(lastMessage().startsWith(prefix));
        // The payload after the prefix is the path of the cached copy, which must sit directly in
        // the cache directory and hold the same bytes.
        File cached = new File(lastMessage().substring(prefix.length()));
        assertEquals(application.getCacheDir(), cached.getParentFile());
        assertArrayEquals(ZIP, Files.readAllBytes(cached.toPath()));
    }

    private static void assertExported(File source, File destination) throws IOException {
        // The reported payload is the destination Uri in its file-scheme string form.
        assertEquals("Save|OnAndroidDiagnosticExported|" + Uri.fromFile(destination), lastMessage());
        assertArrayEquals(ZIP, Files.readAllBytes(destination.toPath()));
        assertFalse(source.exists());
    }

    private Activity startPicker(String mode, File source, long maximumBytes) {
        Intent intent = new Intent(application, SaveRepairPickerActivity.class)
                .putExtra(SaveRepairPickerActivity.EXTRA_MODE, mode)
                .putExtra(SaveRepairPickerActivity.EXTRA_CALLBACK_OBJECT, "Save")
                .putExtra(SaveRepairPickerActivity.EXTRA_SOURCE_PATH, source == null ? "" : source.getPath())
                .putExtra(SaveRepairPickerActivity.EXTRA_SUGGESTED_NAME, "diag_export.zip")
                .putExtra(SaveRepairPickerActivity.EXTRA_MAXIMUM_BYTES, maximumBytes);
        return Robolectric.buildActivity(SaveRepairPickerActivity.class, intent).setup().get();
    }

    private Activity startGame() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void answer(Activity activity, IntentForResult request, Uri picked) {
        // Delivers RESULT_OK with the picked Uri to the request that was started, as the system
        // picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void cancel(Activity activity) {
        // Consumes the pending request and answers it as cancelled, with no data.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    private File file(String name, byte[] content) throws IOException {
        File file = new File(workDir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
        // Null when nothing was logged; otherwise the newest line, which is the last message sent
        // to the game.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }
}
