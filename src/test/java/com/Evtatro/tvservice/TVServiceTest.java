/*
 * Checks the DVB service through DVBClient and its data provider: calls from one client reach the
 * tuner, and events go to every connected client. It also checks that old events are purged when
 * the service is created, that the provider's tables and raw SQL URLs read and write, and that a
 * missing rating dimension table is rebuilt.
 */
package com.Evtatro.tvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TVServiceTest extends BoxTest {
    /**
     * A list that takes adds from listener threads while the test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private DVBClient connect(String name) {
        DVBClient client = new DVBClient(TvBox.app());
        client.setEventListener(new DVBClient.OnEventListener() {
            @Override
            public void onConnected(DVBClient c) {
            }

            @Override
            public void onEvent(DVBClient c, DVBEvent event) {
                // Each event is kept as "name type text", with the message for type 2 and the
                // value for other types, so "b 2 ;101" is client b's type-2 message ";101".
                events.add(name + " " + event.type + " " + (event.type == 2 ? event.msg : event.value));
            }
        });
        client.connect();
        // Runs the main looper so the connection completes before the client is used.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private int count(String selection) {
        try (Cursor c = TvBox.app().getContentResolver().query(DVBDataProvider.TABLE_EVENT, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Region 1, index_j 0 holds "TV_14" in abbrev4 once the dimension table is filled.
     */
    private static void assertRatingDimensionsLoaded() {
        try (Cursor c = TvBox.app().getContentResolver().query(DVBDataProvider.TABLE_DIMENSION, new String[]{"abbrev4"},
                "rating_region=1 and index_j=0", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("TV_14", c.getString(0));
        }
    }

    @Test
    public void clientCallsReachTheTunerAndEventsReachEveryClient() {
        TvBox.plugInTuner(true);
        DVBClient a = connect("a");
        DVBClient b = connect("b");
        assertEquals(0, a.open_device());
        assertEquals(2, a.getdvbInfo());
        a.setCountryIndex(3);
        assertEquals(3, a.getCountryIndex());

        // Scans from 177500 to 191500; both clients get type-2 messages, a's carrying "191500;100"
        // and b's ";101".
        a.scan_transponder(177500, 191500, 0, 0);
        idleUntil(() -> events.contains("b 2 ;101"), 3000);
        assertTrue(events.contains("a 2 191500;100"));
        assertEquals(3, a.getChannelSize());
        assertEquals("Seven Two", a.getChannelName(1));
        Bundle info = a.get_channel_info(2);
        assertEquals(545, info.getInt("ServiceId"));
        assertEquals(191500, info.getInt("freq"));
        assertEquals("eng", info.getStringArray("sub_langArray")[0]);
        // An index past the three channels gives an empty Bundle rather than an exception.
        assertTrue(a.get_channel_info(9).isEmpty());

        events.clear();
        a.startPlay(0);
        // The first play sends types 4 and 82 to both clients and writes two event rows for
        // service 1025.
        assertEquals(List.of("a 4 1", "a 82 0", "b 4 1", "b 82 0"), events.stream().sorted().toList());
        assertEquals(2, count("db_srv_id=1025"));

        events.clear();
        a.startPlay(0);
        // Playing the same channel again sends only type 4, and the event rows stay at two.
        assertEquals(List.of("a 4 1", "b 4 1"), events.stream().sorted().toList());
        assertEquals(2, count("db_srv_id=1025"));

        b.disconnect();
        events.clear();
        a.startPlay(1);
        // With b disconnected only a receives events, and a different channel brings type 82 back.
        assertEquals(List.of("a 4 1", "a 82 0"), events.stream().sorted().toList());
    }

    @Test
    public void openWithoutTunerAnswersNoDevice() {
        // With no tuner plugged in, open_device answers 100.
        assertEquals(100, connect("a").open_device());
    }

    @Test
    public void startPurgesEventsThatEndedMoreThanADayAgo() {
        long now = System.currentTimeMillis() / 1000;
        ContentResolver resolver = TvBox.app().getContentResolver();
        // One event ended two days ago and one an hour ago; only the first is more than 86400
        // seconds old.
        for (long end : new long[]{now - 2 * 86400, now - 3600}) {
            ContentValues v = new ContentValues();
            v.put("db_srv_id", 7);
            v.put("end", end);
            resolver.insert(DVBDataProvider.TABLE_EVENT, v);
        }

        // Creating the service runs the purge, so only the row that ended within the last day
        // remains.
        Robolectric.buildService(TVService.class).create();

        assertEquals(1, count("db_srv_id=7"));
        assertEquals(1, count("end=" + (now - 3600)));
    }

    @Test
    public void providerReadsAndWritesItsTables() {
        ContentResolver resolver = TvBox.app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("name", "News");
        v.put("db_srv_id", 5);
        assertNotNull(resolver.insert(DVBDataProvider.TABLE_EVENT, v));
        v.put("name", "Sport");
        assertEquals(1, resolver.update(DVBDataProvider.TABLE_EVENT, v, "db_srv_id=?", new String[]{"5"}));

        // RD_URL runs the selection as a raw query and returns its rows.
        try (Cursor c = resolver.query(DVBDataProvider.RD_URL, null, "select name from evt_table where db_srv_id=5", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Sport", c.getString(0));
        }
        // WR_URL runs the selection as a statement and returns no cursor.
        assertNull(resolver.query(DVBDataProvider.WR_URL, null, "delete from evt_table where db_srv_id=5", null, null));
        assertEquals(0, count("db_srv_id=5"));

        resolver.insert(DVBDataProvider.TABLE_EVENT, v);
        assertEquals(1, resolver.delete(DVBDataProvider.TABLE_EVENT, "db_srv_id=5", null));
        assertRatingDimensionsLoaded();
    }

    @Test
    public void fileWithoutTheDimensionTableGetsIt() {
        // Shuts down first, then drops the table straight in dvb.db, so openDatabase meets a file
        // without it.
        TvBox.shutDown();
        SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(TvBox.app().getDatabasePath("dvb.db"), null);
        file.execSQL("drop table dimension_table");
        file.close();

        DVBDataProvider.openDatabase(TvBox.app());
        assertRatingDimensionsLoaded();
    }
}
