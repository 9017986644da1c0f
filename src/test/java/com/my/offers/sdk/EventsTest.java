/*
 * Each test starts from freshStart with SendService's static queue emptied and the local server
 * up. MyOffersManager.init or BMReferrerReceiver queue events, runStartedServices plays the
 * system's part by running every service start, and the tests then check the requests the server
 * logged or the rows left in the events table. Order matters: a service start only sends anything
 * once runStartedServices has run it.
 */
package com.my.offers.sdk;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static root.com.voe.TestSupport.DEVICE_ID;
import static root.com.voe.TestSupport.answerAll;
import static root.com.voe.TestSupport.freshStart;
import static root.com.voe.TestSupport.getField;
import static root.com.voe.TestSupport.requests;
import static root.com.voe.TestSupport.startServer;
import static root.com.voe.TestSupport.stopServer;

/**
 * Events queued by init and by the install referrer, delivered by SendService, stored
 * when they fail and replayed by the next init.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        freshStart();
        app = RuntimeEnvironment.getApplication();
        // The queue is a static field read by reflection with no instance; emptying it keeps
        // events from an earlier test out of this one.
        List<BaseModel> queued = getField(SendService.class, null, "actions");
        queued.clear();
        // Started after freshStart, so tests that call stopServer make delivery fail.
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Runs each SendService start that the app asked for, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // Fails the test if the app started any service other than SendService.
            assertEquals(SendService.class.getName(), info.serviceInfo.name);
            // Built and created as the system does, then onHandleIntent runs on the test thread,
            // so sending has finished before the next line.
            Robolectric.buildService(SendService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private long storedEvents() {
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        try {
            // Counts the rows of the events table, which hold events that were not delivered.
            return DatabaseUtils.queryNumEntries(db, "events");
        } finally {
            db.close();
        }
    }

    @Test
    public void initSendsInitEvent() {
        MyOffersManager.init(app, "key-1", "user-1");
        runStartedServices();

        List<String> inits = requests("/init");
        assertEquals(1, inits.size());
        String body = inits.get(0);
        // "timestamp=" only checks that the field is present, as its value changes each run.
        for (String field : new String[]{"app_key=key-1", "package_name=root.com.voe", "device_id=" + DEVICE_ID,
                "user_id=user-1", "device_type=3", "platform=1", "sdk_version=103", "app_version=1.0", "timestamp="}) {
            assertTrue(body, body.contains(field));
        }
    }

    @Test
    public void initWithoutUserIdUsesAndroidId() {
        MyOffersManager.init(app, "key-1", null);
        assertEquals(DEVICE_ID, MyOffersManager.getUserId());
    }

    @Test
    public void failedEventIsStoredAndReplayedByNextInit() {
        stopServer();
        MyOffersManager.init(app, "key-2", "user-2");
        runStartedServices();
        // With the server down the init event could not be sent, so it is kept as one row.
        assertEquals(1, storedEvents());

        startServerQuietly();
        MyOffersManager.init(app, "key-2", "user-2");
        // Zero before any service runs: the second init takes the stored event out of the table at
        // once.
        assertEquals(0, storedEvents());
        runStartedServices();
        // Two requests: the replayed first init and the new one.
        assertEquals(2, requests("/init").size());
    }

    @Test
    public void badRequestAnswerCountsAsDeliveredAndAnswerWithoutBodyIsStored() throws Exception {
        // A 400 answer with a body is not stored, while a 204 with no body is; the second count
        // starts from 0 because the first case left nothing behind.
        assertEquals(0, storedAfterInitAnswered(400, "bad request"));
        assertEquals(1, storedAfterInitAnswered(204, ""));
    }

    private long storedAfterInitAnswered(int status, String body) throws Exception {
        HttpServer answering = answerAll(status, body);
        try {
            MyOffersManager.init(app, "key-3", "user-3");
            runStartedServices();
        } finally {
            // Stopped with no delay, so the next case's answers come from a fresh server.
            answering.stop(0);
        }
        return storedEvents();
    }

    @Test
    public void storedEventsAreReadOnce() {
        DBHelper helper = new DBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        DBHelper.saveEvent(db, "/track", "package_name=x");
        db.close();

        // getEvents hands back and removes the stored rows, so the second call finds none.
        assertEquals(1, helper.getEvents().size());
        assertTrue(helper.getEvents().isEmpty());
        // Links map to request types, and an unknown link gives null.
        assertEquals(BaseModel.RequestType.INSTALL, BaseModel.RequestType.getRequestTypeBylink("/track"));
        assertNull(BaseModel.RequestType.getRequestTypeBylink("/gone"));
    }

    @Test
    public void installReferrerSendsInstallEvent() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test");
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(referrer, 0);
        // Checks that the manifest registers the receiver for this action before the test calls it
        // directly.
        assertEquals(BMReferrerReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new BMReferrerReceiver().onReceive(app, referrer);
        runStartedServices();

        List<String> tracks = requests("/track");
        assertEquals(1, tracks.size());
        // The logged request ends with the form body; install events carry only the package name
        // and the device id.
        assertTrue(tracks.get(0).endsWith(" package_name=root.com.voe&device_id=" + DEVICE_ID));

        // "100%" has a '%' without two hex digits after it, so it can't be URL-decoded.
        new BMReferrerReceiver().onReceive(app, referrer.putExtra("referrer", "utm_source=100%"));
        runStartedServices();
        assertEquals("a referrer that does not URL-decode is still tracked", 2, requests("/track").size());
    }

    @Test
    public void bodiesKeepTheFieldsThatEncode() {
        // With a null app key, the INIT body leaves app_key out and starts with the '&' of the
        // next field.
        MyOffersManager.init(app, null, "user-4");
        String init = BaseModel.RequestType.INIT.getParams(app, null);
        assertFalse(init.contains("app_key"));
        assertTrue(init.startsWith("&package_name=root.com.voe&device_id=" + DEVICE_ID));
        assertTrue(init.contains("&user_id=user-4"));

        String install = BaseModel.RequestType.INSTALL.getParams(app, null);
        // The INSTALL body is exactly these two fields, joined by '&' with none in front.
        assertEquals("package_name=root.com.voe&device_id=" + DEVICE_ID, install);
    }

    /**
     * Wraps startServer's checked exception, so the test can call it in the middle of its flow.
     */
    private void startServerQuietly() {
        try {
            startServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
