package com.brameto.lagutasyarosmalaoffline;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundsTest {

    private static final String SERVICE_PREFIX = "com.brameto.lagutasyarosmalaoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio597561 activity;
    private Intent report;

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = host.<Audio597561>launch().get();
        IntentFilter filter = new IntentFilter(SERVICE_PREFIX + "RINGTONE_SET");
        filter.addAction(SERVICE_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                report = intent;
            }
        }, filter);
    }

    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String shared() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The service works on its own thread: runs the host until it reports. */
    private Intent awaitReport() {
        host.runWhile(() -> report == null);
        Intent received = report;
        report = null;
        return received;
    }

    private void mountAndGrant() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void clickOk() {
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void assertNothingSet(int type) {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void menuShareSendsThePlayingTitleOrTheAppLabel() {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + app.getApplicationInfo().loadLabel(app.getPackageManager()), shared());
        activity.onItemClick(0);
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void shareOfOneTrackSendsItsListeningText() {
        choose(4, 1);
        assertEquals("Listening to Tone C", shared());
    }

    @Test
    public void eachTypeBecomesTheDefaultSound() throws Exception {
        mountAndGrant();
        byte[] track;
        try (InputStream in = app.getAssets().open("tone_e.wav")) {
            track = in.readAllBytes();
        }
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; ++i) {
            choose(i + 1, 2);
            assertEquals(SERVICE_PREFIX + "RINGTONE_SET", awaitReport().getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(1, row.getInt(1));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void refusedWriteSettingsAsksForTheSettingsScreenAndSetsNothing() {
        mountAndGrant();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        clickOk();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNothingSet(TYPE_NOTIFICATION);
    }

    @Test
    public void writeSettingsAllowedOnTheSettingsScreenSetsTheSound() {
        mountAndGrant();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        clickOk();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(SERVICE_PREFIX + "RINGTONE_SET", awaitReport().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }

    @Test
    public void deniedStorageSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingSet(TYPE_ALARM);
    }

    @Test
    public void storageGrantedAfterTheRationaleSetsTheSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(3, 0);
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SERVICE_PREFIX + "RINGTONE_SET", awaitReport().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void unmountedStorageShowsTheToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        assertEquals("Unable to set ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        assertNothingSet(TYPE_RINGTONE);
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void liveStreamIsRefused() {
        mountAndGrant();
        AudioItem.Builder live = new AudioItem.Builder();
        live.uri = "http://127.0.0.1/live";
        live.title = "Live";
        live.kind = AudioItem.Kind.LIVE_STREAM;
        playlist().items.add(live.build());
        choose(2, playlist().size() - 1);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet(TYPE_NOTIFICATION);
    }

    @Test
    public void missingAssetIsReportedAsAnError() {
        mountAndGrant();
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "missing.wav";
        missing.title = "Missing";
        playlist().items.add(missing.build());
        choose(3, playlist().size() - 1);
        Intent error = awaitReport();
        assertEquals(SERVICE_PREFIX + "ERROR", error.getAction());
        assertEquals("Unable to set alarm sound", error.getStringExtra(SERVICE_PREFIX + "MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
