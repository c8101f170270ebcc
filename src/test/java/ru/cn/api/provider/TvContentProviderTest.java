/*
 * Drives the TV content provider through the application's ContentResolver, covering channel lists
 * and filters, zapping, favourites, streams, schedules, telecasts, rubrics, search, movies and
 * series, contractors, the parental PIN and user playlists. All of this data comes from a local
 * BackendServer started once for the class; before each test, Config.API_URL points at it and the
 * cached WhereAmI is cleared. The query helper unwraps the resolver's CursorWrapper so the
 * provider's own cursor classes can be cast to, and column reads one column of every row into a
 * list that compares directly with asList of Longs and Strings. User playlists are served from the
 * PLAYLISTS map through an extra "/mine/" route.
 */
package ru.cn.api.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import ru.cn.api.BaseAPI;
import ru.cn.api.ServiceLocator;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.iptv.M3UParserException;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.parental.BlockedChannelProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.EpisodesItemCursor;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.api.provider.cursor.SearchContentCursor;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.userdata.UserData;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.domain.LastChannel;
import ru.cn.utils.Utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.api.provider.TvContentProviderContract.*;

/** Each job of the TV content provider, through a ContentResolver, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvContentProviderTest {
    /** Playlists the test serves under "mine/", by name. */
    private static final Map<String, String> PLAYLISTS = new HashMap<>();

    private Application app;
    private ContentResolver resolver;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
        // The route answers with the PLAYLISTS entry for the request's path, as an M3U body.
        // Because the map is static, playlists served in one test are still there in later ones.
        BackendServer.route("/mine/", request -> new BackendServer.Reply(200, "audio/x-mpegurl", PLAYLISTS.get(request.path())));
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void pointAtBackend() {
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        // Without this, a registry cached by an earlier test, possibly pointing at another URL,
        // would be reused.
        ServiceLocator.clearWhereAmI();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Selection arguments become null when none are given. The cursor is moved to its first row so
     * getters such as getTitle work straight away.
     */
    private Cursor query(Uri uri, String selection, String... args) {
        Cursor cursor = ((CursorWrapper) resolver.query(uri, null, selection, args.length == 0 ? null : args, null))
                .getWrappedCursor();
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * INTEGER columns are read as Long and all others as String, so a list of ids equals
     * asList(101L, ...). The cursor is moved back to its first row before returning.
     */
    private static List<Object> column(Cursor cursor, String name) {
        List<Object> values = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            int index = cursor.getColumnIndex(name);
            values.add(cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(index) : cursor.getString(index));
        }
        cursor.moveToFirst();
        return values;
    }

    private List<Object> channelIds(Uri uri, String selection) {
        return column(query(uri, selection), "_id");
    }

    /**
     * Today's date in the local calendar shifted by the given number of days, in the yyyy-MM-dd
     * form the schedule URIs take; for example, -2 gives the day before yesterday.
     */
    private static String day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return Utils.format(day, "yyyy-MM-dd");
    }

    /**
     * The do-while expects the list to have at least one row. A channel that is not in the list is
     * an assertion failure, not false.
     */
    private boolean favourite(long channelId) {
        ChannelCursor channels = (ChannelCursor) query(channels(), null);
        do {
            if (channels.getChannelId() == channelId) {
                return channels.getFavourite() == 1;
            }
        } while (channels.moveToNext());
        throw new AssertionError("No channel " + channelId);
    }

    /**
     * Adds the favourite through UserData directly, not through the provider, so the provider
     * learns of it only when its cached user data is loaded again.
     */
    private void addFavouriteOnServer(long channelId) throws Exception {
        CatalogueItemClass item = new CatalogueItemClass();
        item.catalogue_item_id = String.valueOf(channelId);
        item.catalogue_id = "channels";
        assertTrue(UserData.addFavoriteChannel(app, item));
    }

    private String servePlaylist(String name, String text) {
        // "BASE/" inside the text becomes the server URL, so stream entries point back at the
        // backend.
        PLAYLISTS.put(name, text.replace("BASE/", BackendServer.url()));
        return BackendServer.url() + "mine/" + name;
    }

    private String addPlaylist(String title) {
        // Three entries: channel 101, channel 104, and an entry with no cn-id titled "Мой канал",
        // which shows up in the channel list only while the playlist exists.
        String url = servePlaylist("home.m3u", "#EXTM3U\n#EXTINF:-1 cn-id=\"101\",Первый тестовый\nBASE/mine/101.m3u8\n"
                + "#EXTINF:-1 cn-id=\"104\",Кино HD\nBASE/mine/104.m3u8\n#EXTINF:-1,Мой канал\nBASE/mine/own.ts\n");
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("location", url);
        assertNotNull(resolver.insert(playlistUri(), values));
        return url;
    }

    @Test
    public void channelListsAndOneChannel() {
        ChannelCursor all = (ChannelCursor) query(channels(), null);
        // The default list is numbered 1 to 5 in order. The "porno" and "intersections" selections
        // give separate lists, and "all_mobile" has seven channels.
        assertEquals(asList(101L, 102L, 103L, 104L, 107L), column(all, "_id"));
        assertEquals(asList(1L, 2L, 3L, 4L, 5L), column(all, "number"));
        assertEquals(asList(105L), channelIds(channels(), "porno"));
        assertEquals(asList(106L), channelIds(channels(), "intersections"));
        assertEquals(7, query(channels(), "all_mobile").getCount());

        // Channel 101 has a schedule, can be recorded, has a telecast on air now and allows
        // purchase.
        ChannelCursor one = (ChannelCursor) query(channel(101), null);
        assertEquals("Первый тестовый", one.getTitle());
        assertEquals(1, one.getHasSchedule());
        assertEquals(1, one.getRecordable());
        assertTrue(one.getImage().endsWith("images/logo/101.png"));
        assertTrue(one.getCurrentTelecastId() > 0);
        assertTrue(one.allowPurchase());
    }

    @Test
    @Config(qualifiers = "television")
    public void hdListOnTv() {
        // Under the television qualifier, the "hd" list has only 104.
        assertEquals(asList(104L), channelIds(channels(), "hd"));
    }

    @Test
    public void ageFilterBlockedAndAllowedChannels() {
        // With age filter "12", channel 104 is left out; the guide gives it age restriction 16.
        assertEquals(asList(101L, 102L, 103L, 107L), channelIds(channels("12"), null));

        ContentValues blocked = new ContentValues();
        blocked.put("cnId", 102L);
        resolver.insert(BlockedChannelProviderContract.blockedChannelsUri(), blocked);
        // The block is written through another provider. The main looper is drained first, so any
        // work posted by that insert has run before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(101L, 103L, 107L), channelIds(channels("12"), null));

        ContentValues allowed = new ContentValues();
        allowed.put("id", 104L);
        Uri allowedUri = Uri.parse("content://ru.cn.api.atw/" + queryAllowedChannels);
        // A channel on the allowed list comes back under filter "14" despite its age restriction,
        // and the allowed URI itself lists only 104.
        assertNotNull(resolver.insert(allowedUri, allowed));
        assertEquals(asList(101L, 103L, 104L, 107L), channelIds(channels("14"), null));
        assertEquals(asList(104L), channelIds(allowedUri, null));

        // The delete takes the channel id as its argument and reports one removed row. Under
        // filter "13", 104 is gone again.
        assertEquals(1, resolver.delete(allowedUri, null, new String[]{"104"}));
        assertEquals(asList(101L, 103L, 107L), channelIds(channels("13"), null));
        // With no age filter, blocked channel 102 and channel 104 are both listed again, so
        // blocking and the age limit apply only when a filter is given.
        assertEquals(asList(101L, 102L, 103L, 104L, 107L), channelIds(channels(), null));
    }

    @Test
    public void zappingAndChannelByNumber() {
        // Loads the default list first, so that next, previous and number lookups have a list to
        // step through.
        query(channels(), null);
        assertEquals(asList(102L), channelIds(nextChannelUri(101, null), null));
        // Previous from the first channel, 101, wraps round to the last channel, 107.
        assertEquals(asList(107L), channelIds(prevChannelUri(101, null), null));
        // The paid channel 104 is stepped over.
        assertEquals(asList(107L), channelIds(nextChannelUri(103, null), null));
        // The selection names the list in which the number is looked up; number 1 is 105 in
        // "porno" and 106 in "intersections".
        assertEquals(asList(102L), channelIds(channelByNumberUri(2, null), "all"));
        assertEquals(asList(105L), channelIds(channelByNumberUri(1, null), "porno"));
        assertEquals(asList(106L), channelIds(channelByNumberUri(1, null), "intersections"));

        // After a reload that leaves no porno channel, its number tunes nothing.
        query(channels("12"), null);
        assertEquals(0, query(channelByNumberUri(1, null), "porno").getCount());
    }

    @Test
    public void favouritesFirstAddAndRemove() throws Exception {
        assertNotNull(resolver.insert(favoriteChannel(103), new ContentValues()));

        // The "favorite" sort order puts the favourite channel 103 first. Adding it also makes it
        // the first entry under last_channels and stores it in UserData.
        ChannelCursor sorted = (ChannelCursor) ((CursorWrapper) resolver.query(channels(), null, null, null, "favorite"))
                .getWrappedCursor();
        sorted.moveToFirst();
        assertEquals(103, sorted.getChannelId());
        assertEquals(1, sorted.getFavourite());
        assertEquals(103L, channelIds(Uri.parse("content://ru.cn.api.atw/last_channels"), null).get(0));
        assertEquals(asList(103L), channelIds(channels(), "favourite"));
        assertEquals("103", UserData.getFavoriteChannels(app).get(0).catalogue_item_id);

        // Removing reports one row, and clears both the channel's flag and the UserData list.
        assertEquals(1, resolver.delete(favoriteChannel(103), null, null));
        assertFalse(favourite(103));
        assertTrue(UserData.getFavoriteChannels(app).isEmpty());
    }

    @Test
    public void lastChannel() {
        // With no channel saved, the cursor gives 101. After saveLastChannel(103), it gives 103.
        assertEquals(asList(101L), column(query(lastChannelUri(null), null), "cn_id"));
        new LastChannel(app, false).saveLastChannel(103);
        assertEquals(asList(103L), column(query(lastChannelUri(null), null), "cn_id"));
    }

    @Test
    public void channelStreamLocations() {
        Cursor own = query(channelLocations(101), null);
        // The list pairs with: contractor 1, timeshift available, ad tags "11,12", not a no-ads
        // partner, timezone 10800, access "allowed".
        assertTrue(own.getString(own.getColumnIndex("location")).startsWith(BackendServer.url() + "media/live/1/101.m3u8"));
        assertEquals(asList(1L, 1L, "11,12", 0L, 10800L, "allowed"), asList(own.getLong(own.getColumnIndex("contractor_id")),
                own.getLong(own.getColumnIndex("has_timeshift")), own.getString(own.getColumnIndex("ad_tags")),
                own.getLong(own.getColumnIndex("no_ads_partner")), own.getLong(own.getColumnIndex("timezone")),
                own.getString(own.getColumnIndex("access"))));

        // The partner without ads, and a stream not paid for.
        Cursor partner = query(channelLocations(104), null);
        // Channel 104 comes from contractor 2, the partner tagged "no_ads" in the registry, so
        // no_ads_partner is 1 and access is "denied".
        assertEquals(asList(2L, 1L, "denied"), asList(partner.getLong(partner.getColumnIndex("contractor_id")),
                partner.getLong(partner.getColumnIndex("no_ads_partner")), partner.getString(partner.getColumnIndex("access"))));
    }

    @Test
    public void currentTelecastsOfManyChannels() {
        // The ids are passed as selection arguments. The rows keep the order asked for, and the
        // unknown 999 gives no row.
        TelecastItemCursor current = (TelecastItemCursor) query(currentTelecasts(), null, "102", "101", "999");
        assertEquals(asList(102L, 101L), column(current, "channel_id"));
        assertEquals("Новости 24", current.getChannelTitle());
        long now = System.currentTimeMillis() / 1000;
        do {
            // Every row must be on air now: start ≤ now < start + duration, in seconds.
            assertTrue(current.getTime() <= now && now < current.getTime() + current.getDuration());
        } while (current.moveToNext());
    }

    @Test
    public void scheduleDatesAndDayWithArchiveLinks() {
        Cursor dates = query(dates(101), null);
        // Channel 101 has 11 dates, and the first is seven days back. Columns 2, 3 and 4 hold
        // year, month and day. Channel 106 has 9 dates.
        assertEquals(11, dates.getCount());
        assertEquals(day(-7), String.format("%d-%02d-%02d", dates.getInt(2), dates.getInt(3), dates.getInt(4)));
        assertEquals(9, query(dates(106), null).getCount());

        // On the day before yesterday, all five of channel 101's telecasts have records and none
        // is denied. Paid channel 104 has three telecasts whose records are denied.
        ScheduleItemCursor day = (ScheduleItemCursor) query(channelSchedule(101, 0, day(-2)), null);
        assertEquals(asList("Доброе утро", "Новости", "Сериал", "Вечерние новости", "Кино"), column(day, "title"));
        assertEquals("Первый тестовый", day.getChannelTitle());
        do {
            assertTrue(day.hasRecords() && !day.isDenied());
        } while (day.moveToNext());

        ScheduleItemCursor paid = (ScheduleItemCursor) query(channelSchedule(104, 0, day(-2)), null);
        assertEquals(3, paid.getCount());
        assertTrue(paid.hasRecords() && paid.isDenied());
    }

    @Test
    public void telecastReminder() {
        // The reminder is made for tomorrow's first telecast, which has not started yet.
        ScheduleItemCursor tomorrow = (ScheduleItemCursor) query(channelSchedule(101, 0, day(1)), null);
        long id = tomorrow.getTelecastId();

        // The first call adds the reminder. It shows a toast and sends a broadcast to the launcher
        // package with the start time in milliseconds, getTime × 1000.
        NotificationIdsStorage.scheduleNotification(app, tomorrow);
        assertTrue(NotificationIdsStorage.isNotificationIdExist(app, id));
        assertEquals("Передача «Доброе утро» добавлена в напоминания", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reminder = sent.get(sent.size() - 1);
        assertEquals("ru.cn.launcher", reminder.getPackage());
        assertEquals(tomorrow.getTime() * 1000, reminder.getLongExtra("time", 0));
        assertEquals("Напоминание - \"Доброе утро\" на канале Первый тестовый", reminder.getStringExtra("message"));

        // scheduleNotification toggles, so the same call a second time removes the reminder and
        // shows the removal toast.
        NotificationIdsStorage.scheduleNotification(app, tomorrow);
        assertFalse(NotificationIdsStorage.isNotificationIdExist(app, id));
        assertEquals("Передача «Доброе утро» удалена из напоминаний", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telecastInfoNavigationAndRecordLocations() {
        ScheduleItemCursor day = (ScheduleItemCursor) query(channelSchedule(101, 0, day(-2)), null);
        List<Object> ids = column(day, "_id");
        // The second telecast of the day, so that it has a neighbour on each side.
        long id = (Long) ids.get(1);

        Cursor info = query(telecastUri(id), null);
        // Column 1 holds the telecast as JSON and column 2 holds the channel title.
        assertEquals("Новости", Telecast.fromJson(info.getString(1)).title);
        assertEquals("Первый тестовый", info.getString(2));

        Cursor navigation = query(prevNextTelecasts(101, id), null);
        // Columns 1 and 2 hold the previous and next telecast as JSON: here the first and third of
        // the day.
        assertEquals(ids.get(0), Telecast.fromJson(navigation.getString(1)).id);
        assertEquals(ids.get(2), Telecast.fromJson(navigation.getString(2)).id);
        // A telecast the guide does not know has no neighbours.
        Cursor unknown = query(prevNextTelecasts(101, 999), null);
        assertEquals(asList(null, null), asList(unknown.getString(1), unknown.getString(2)));
        // In a stories rubric the neighbours come from its page.
        List<Object> stories = column(query(rubricItemsUri(2, null), null), "telecastId");
        Cursor story = query(prevNextTelecasts(2, (Long) stories.get(1)), null);
        assertEquals(stories.get(0), Telecast.fromJson(story.getString(1)).id);
        assertEquals(stories.get(2), Telecast.fromJson(story.getString(2)).id);

        Cursor record = query(telecastLocationsUri(id), null);
        // The record URL is built from contractor 1 and the telecast id. The remaining columns are
        // contractor, access, ad tags and no-ads flag.
        assertTrue(record.getString(1).startsWith(BackendServer.url() + "media/records/1/" + id + ".m3u8"));
        assertEquals(asList(1L, "ACCESS_ALLOWED", "11,12", 0L), asList(record.getLong(2), record.getString(3), record.getString(4), record.getLong(5)));

        // A telecast on paid channel 104 comes from contractor 2, is ACCESS_DENIED, and its no-ads
        // flag is 1.
        long paidId = ((ScheduleItemCursor) query(channelSchedule(104, 0, day(-2)), null)).getTelecastId();
        Cursor paid = query(telecastLocationsUri(paidId), null);
        assertEquals(asList(2L, "ACCESS_DENIED", 1L), asList(paid.getLong(2), paid.getString(3), paid.getLong(5)));
    }

    @Test
    public void telecastByTimeFindsTheOneOnAir() {
        ScheduleItemCursor day = (ScheduleItemCursor) query(channelSchedule(102, 0, day(-3)), null);
        List<Object> ids = column(day, "_id");
        // The third telecast's start time is the boundary. One second before it, the second
        // telecast is found; at the exact start, the third.
        day.moveToPosition(2);
        long start = day.getTime();
        assertEquals(ids.get(1), query(telecastByTime(102, start - 1), null).getLong(0));
        Cursor found = query(telecastByTime(102, start), null);
        assertEquals(ids.get(2), found.getLong(0));
        assertEquals(ids.get(2), Telecast.fromJson(found.getString(1)).id);
    }

    @Test
    public void rubricItemsWithPagingAndRelatedRubrics() {
        TelecastItemCursor items = (TelecastItemCursor) query(rubricItemsUri(1, null), null);
        // Rubric 1's page holds six items, and its extras say there are no more pages. The first
        // item is free and the last, on channel 104, is paid.
        assertEquals(asList(101L, 102L, 102L, 102L, 101L, 104L), column(items, "channel_id"));
        assertTrue(items.getExtras().getBoolean("no_more_data"));
        assertFalse(items.isPaid());
        long telecast101 = items.getTelecastId();
        items.moveToLast();
        assertTrue(items.isPaid());
        // The next page starts after the items held: nothing is repeated.
        assertEquals(6, query(rubricItemsUri(1, null), "more").getCount());

        // Filter key 3 with value "102" keeps only channel 102's three items.
        LongSparseArray<String> channel102 = new LongSparseArray<>();
        channel102.put(3, "102");
        assertEquals(asList(102L, 102L, 102L), column(query(rubricItemsUri(1, channel102), null), "channel_id"));

        // The related rubrics of the first item are 1 and 2.
        assertEquals(asList(1L, 2L), column(query(rubricRelated(telecast101), null), "_id"));
    }

    @Test
    public void searchInRubric() {
        // Searching rubric 1 gives telecasts with one channel at position 5. The channel's title
        // carries its number, "2. ", and the last telecast is denied.
        SearchContentCursor news = (SearchContentCursor) query(rubricSearchItemsUri(1, null), null);
        List<ContentType> types = new ArrayList<>();
        do {
            types.add(news.getContentType());
        } while (news.moveToNext());
        ContentType t = ContentType.TELECAST;
        assertEquals(asList(t, t, t, t, t, ContentType.CHANNEL, t), types);
        news.moveToPosition(5);
        assertEquals("2. Новости 24", news.getChannel().title);
        news.moveToLast();
        assertTrue(news.getTelecast().isDenied);

        // Key 4 with "комедия" is rubric 31's default filter key. It keeps movies 501 and 503 out
        // of the three.
        LongSparseArray<String> comedies = new LongSparseArray<>();
        comedies.put(4, "комедия");
        SearchContentCursor movies = (SearchContentCursor) query(rubricSearchItemsUri(31, comedies), null);
        assertEquals(asList(501L, 503L), column(movies, "_id"));
        assertEquals(ContentType.MOVIE, movies.getContentType());
        assertEquals("Весёлый день", movies.getMovie().title);

        // Rubric 32 holds series; the first has two seasons.
        SearchContentCursor series = (SearchContentCursor) query(rubricSearchItemsUri(32, null), null);
        assertEquals(asList(601L, 602L), column(series, "_id"));
        assertEquals(ContentType.SERIES, series.getContentType());
        assertEquals(2, series.getSeries().seasons.length);
    }

    @Test
    public void moviesSeriesAndEpisodes() {
        assertEquals(asList(501L, 502L, 503L), column(query(moviesUri(31), null), "_id"));
        // All three movies are already loaded, so "more" adds none.
        assertEquals(3, query(moviesUri(31), "more").getCount());
        assertEquals(asList("Долгая зима"), column(query(movieByIdUri(502), null), "title"));
        Cursor video = query(vodLocationUri(501), null);
        // For movie 501, column 1 is the stream type "hls" and column 3 the video URL from
        // contractor 2.
        assertEquals(asList("hls", BackendServer.url() + "media/vod/2/501.m3u8"), asList(video.getString(1), video.getString(3)));

        assertEquals(asList(601L, 602L), column(query(seriesUri(32), null), "_id"));
        assertEquals(asList("Дом у реки"), column(query(seriesByIdUri(601), null), "title"));
        // Season 0 means every episode, three in all, and "more" adds none. Season 2 has one
        // episode, number 1, "Половодье".
        assertEquals(3, query(episodesUri(601, 0), null).getCount());
        assertEquals(3, query(episodesUri(601, 0), "more").getCount());
        EpisodesItemCursor season2 = (EpisodesItemCursor) query(episodesUri(601, 2), null);
        assertEquals(asList("Половодье", 1), asList(season2.getTitle(), season2.getEpisodeNumber()));
    }

    @Test
    public void contractorsAndContentProviders() {
        Cursor own = query(contractor(), null);
        // Columns 0, 1 and 4 of the own contractor are id, name and office URL. Columns 2 and 3 of
        // the partner are name and image URL.
        assertEquals(asList(1L, "ТВ", BackendServer.url() + "office/1/"), asList(own.getLong(0), own.getString(1), own.getString(4)));
        Cursor partner = query(contractor(2), null);
        assertEquals(asList("Партнёр ТВ", BackendServer.url() + "images/contractor/2.png"), asList(partner.getString(2), partner.getString(3)));
        assertEquals(asList(1L, 2L), column(query(contentProviders(), null), "_id"));
    }

    @Test
    public void parentalPin() throws Exception {
        // There is no PIN at first. It is inserted as "pin_code" but read back from the "pincode"
        // column, and is also stored in UserData.
        assertEquals(0, query(userPornoPinCode(), null).getCount());
        ContentValues pin = new ContentValues();
        pin.put("pin_code", "1234");
        resolver.insert(userPornoPinCode(), pin);
        assertEquals(asList("1234"), column(query(userPornoPinCode(), null), "pincode"));
        assertEquals("1234", UserData.getPinCode().get(0).catalogue_item_id);
    }

    @Test
    public void userPlaylistsBecomeIptvChannels() {
        String url = addPlaylist("Мой");
        // Columns 1 and 2 of the playlist list are title and URL. The playlist's channel without
        // an id now appears among the channels.
        assertEquals(asList("Мой", url), asList(query(playlistUri(), null).getString(1), query(playlistUri(), null).getString(2)));
        assertTrue(column(query(channels(), null), "title").contains("Мой канал"));

        ContentValues renamed = new ContentValues();
        renamed.put("title", "Домашний");
        // Update and delete both pick the playlist by its URL, passed as the selection argument.
        // After the delete, its channel is gone from the list.
        resolver.update(playlistUri(), renamed, null, new String[]{url});
        assertEquals(asList("Домашний"), column(query(playlistUri(), null), "title"));

        resolver.delete(playlistUri(), null, new String[]{url});
        assertEquals(0, query(playlistUri(), null).getCount());
        assertFalse(column(query(channels(), null), "title").contains("Мой канал"));
    }

    @Test
    public void streamsFollowTrackPriorities() {
        // Contractor id 0 marks the stream from the user's playlist.
        addPlaylist("Мой");
        // The own paid contractor first, then the user's stream before another contractor's.
        assertEquals(asList(1L, 0L), column(query(channelLocations(101), null), "contractor_id").subList(0, 2));
        // A stream that is allowed before one that is denied.
        assertEquals(asList(0L, 2L), column(query(channelLocations(104), null), "contractor_id"));
    }

    @Test
    public void userDataCacheExpires() throws Exception {
        // The first read loads and caches the user data, with 101 not a favourite.
        assertFalse(favourite(101));
        addFavouriteOnServer(101);
        // After 14 minutes of looper time the cached data is still used. By 16 minutes it has
        // expired and 101 shows as a favourite, so the cache lasts more than 14 and at most 16
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(favourite(101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(favourite(101));
    }

    @Test
    public void m3uErrorsCarryLineNumbers() throws Exception {
        // The comma inside the quoted group-title stays in the value. The udp address parses as
        // mcastudp. The bare URL with no #EXTINF gets channel id 0, a null title, and type hls.
        List<MediaLocation> ok = IptvLoader.getUserChannels(servePlaylist("ok.m3u",
                "#EXTM3U\n#EXTINF:-1 cn-id=\"5\" group-title=\"a, b\",Один\nudp://@239.1.1.1:1234\nhttp://x/two.m3u8?t=1\n"));
        assertEquals(asList(5L, "a, b", "Один", MediaLocation.Type.mcastudp, 0L, null, MediaLocation.Type.hls),
                asList(ok.get(0).channelId, ok.get(0).groupTitle, ok.get(0).title, ok.get(0).type,
                        ok.get(1).channelId, ok.get(1).title, ok.get(1).type));

        String[] bad = {
                "#EXTM3U\n\n#EXTINF:-1 cn-id=\"5\" Один\nhttp://x\n",
                "#EXTM3U\n#EXTINF:-1,Один\n#EXTINF:-1,Два\nhttp://x\n",
                "#EXTM3U\nhttp://x\n#EXTINF:-1 cn-id=\"x1\",Один\nhttp://y\n",
                "#EXTM3U\n#EXTINF:-1 cn-id=5,Один\nhttp://y\n",
                "#EXTM3U\nhttp://x\n\n#EXTINF:-1,Один",
        };
        int[] lines = {2, 1, 2, 1, 3};
        for (int i = 0; i < bad.length; i++) {
            String url = servePlaylist("bad" + i + ".m3u", bad[i]);
            // The playlist text is the failure message, so a wrong line number shows which case
            // failed.
            assertEquals(bad[i], lines[i], assertThrows(M3UParserException.class, () -> IptvLoader.getUserChannels(url)).line);
        }
        // An HTML page is rejected with BaseAPI.ParseException, not M3UParserException.
        String page = servePlaylist("page.m3u", "<html></html>");
        assertThrows(BaseAPI.ParseException.class, () -> IptvLoader.getUserChannels(page));
    }
}
