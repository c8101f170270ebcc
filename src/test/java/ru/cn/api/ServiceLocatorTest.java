/*
 * Exercises the API clients that ServiceLocator builds from the registry reply, all talking to a
 * local BackendServer started once for the class. Before each test, Config.API_URL is pointed at
 * that server and the cached WhereAmI is cleared, so each test fetches the registry again. The
 * service locations in that registry route every other client back to the same server. Calls are
 * made with blockingGet, so each assertion runs after its request has finished.
 */
package ru.cn.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.HttpException;
import ru.cn.api.appconfig.replies.AppConfig;
import ru.cn.api.catalogue.replies.CatalogueEpisodesItem;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.CatalogueMovieItem;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.SelectionPage;
import ru.cn.api.catalogue.retrofit.CatalogueApi;
import ru.cn.api.experiments.Experiments;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.replies.SourcesReply;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.Service;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.tv.TitlesRequest;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.ChannelInfoResponse;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.retrofit.MediaGuideApi;
import ru.cn.api.userdata.UserData;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.auth.Auth;
import ru.dorvolio.moneyminer_api.data.replies.AdPlace;
import ru.dorvolio.promoblock_api.data.CreativeContent;
import ru.dorvolio.promoblock_api.data.PromoBlock;
import ru.dorvolio.promocode_api.PromoCodeUrlFactory;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The API clients as ServiceLocator builds them from the registry, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // One server serves every test in the class; each test reaches it through the URL set in
        // pointAtBackend.
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void pointAtBackend() {
        // ServiceLocator reads the registry from Config.API_URL, so this must be set before any
        // client is built.
        Config.API_URL = BackendServer.url();
        // Without this, a WhereAmI cached by an earlier test, possibly from a different registry
        // URL, would be reused.
        ServiceLocator.clearWhereAmI();
    }

    /**
     * Whole seconds since the epoch, the same unit as the telecast date's toSeconds, so the two
     * can be compared directly.
     */
    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void registryBootstrap() throws Exception {
        // The first call fetches the registry. The second call below must return the very same
        // object, which shows the reply is cached until clearWhereAmI.
        WhereAmI whereAmI = ServiceLocator.getWhereAmI();
        assertEquals(1, whereAmI.contractor.contractorId);
        assertEquals(Long.valueOf(10800), whereAmI.territories.get(0).timezone);
        assertSame(whereAmI, ServiceLocator.getWhereAmI());
        // A null type lists every service. Each location must start with the server URL, or later
        // clients would call somewhere else.
        for (Service service : ServiceLocator.getRegistryServices(null)) {
            assertTrue(service.getLocation(), service.getLocation().startsWith(Config.API_URL));
        }
        // Two iptv services exist. The media locator for contractor 2 is chosen by both type and
        // contractor id.
        assertEquals(2, ServiceLocator.getRegistryServices(Service.Type.iptv).size());
        assertTrue(ServiceLocator.getRegistryService(Service.Type.media_locator, 2L).getLocation().endsWith("/locator/2/"));
        // Each auth service got its contractor's auth; the first one is the app's own account.
        assertNotNull(Auth.INSTANCE.getContractorAuth(2));
        assertEquals(1, Auth.INSTANCE.getDorvolioAuth().getContractorId());

        // Contractor 2 is the partner. The same instance comes back on the second lookup, and an
        // unknown id such as 0 gives null rather than an exception.
        Contractor partner = ServiceLocator.getContractor(2);
        assertTrue(partner.hasPartnerTag("no_ads"));
        assertEquals(asList(Contractor.SupportedOfficeIdioms.TV, Contractor.SupportedOfficeIdioms.MOBILE), partner.supportedOfficeIdioms);
        assertSame(partner, ServiceLocator.getContractor(2));
        assertNull(ServiceLocator.getContractor(0));
        List<Long> ids = new ArrayList<>();
        // contractorsByService keeps the registry's order: contractor 1 first, then 2.
        for (Contractor contractor : ServiceLocator.contractorsByService(Service.Type.iptv)) {
            ids.add(contractor.contractorId);
        }
        assertEquals(asList(1L, 2L), ids);
        // Territory "2" has offset 25200, unlike the 10800 that whereAmI reports for its own
        // territory. The schedule test below depends on this.
        assertEquals(Long.valueOf(25200), ServiceLocator.registry().territories("2").blockingGet().territories.get(0).timezone);

        // After clearing, a new request is made, so a different WhereAmI instance comes back.
        ServiceLocator.clearWhereAmI();
        assertNotSame(whereAmI, ServiceLocator.getWhereAmI());
    }

    @Test
    public void mediaGuideAnswersInfoSchedulesAndTelecasts() throws Exception {
        MediaGuideApi guide = ServiceLocator.mediaGuide();

        // The second argument names the fields to fill. currentTelecast is not among them, so it
        // stays null even though the channel has one.
        ChannelInfo info = guide.channelsInfo("104", "title,ageRestriction,categories", 1L).blockingGet().list.get(0);
        assertEquals("Кино HD", info.title);
        assertEquals(16, info.ageRestriction);
        assertEquals(ChannelInfo.CategoryType.FILMO, info.categories.get(0).type);
        assertNull(info.currentTelecast);

        // Only currentTelecast is asked for, for two channels. The second entry belongs to 102,
        // and its telecast must cover the present moment: start ≤ now < start + duration.
        Telecast now = guide.channelsInfo("101,102", "currentTelecast", null).blockingGet().list.get(1).currentTelecast;
        assertEquals(102, now.channel.channelId);
        assertTrue(now.date.toSeconds() <= seconds() && seconds() < now.date.toSeconds() + now.duration);

        // Any date has a schedule, in the territory's time; a telecast id gives the telecast back.
        List<Telecast> day = guide.schedule(102, "2030-01-15", 2).blockingGet().telecasts;
        // Worked example: the fourth telecast starts at hour 18 in offset 25200, the same offset
        // as territory "2" above. It starts 6 × 3600 = 21600 seconds after the third.
        assertEquals(4, day.size());
        assertEquals(18, day.get(3).date.hour);
        assertEquals(25200, day.get(3).date.timezone);
        assertEquals(6 * 3600, day.get(3).date.toSeconds() - day.get(2).date.toSeconds());
        // Passing the id back to telecasts returns the same telecast, checked here by its title.
        assertEquals("Вечерний выпуск", guide.telecasts(String.valueOf(day.get(3).id)).blockingGet().telecasts.get(0).title);

        // Results keep the order of the titles asked for. The unknown title still gets an entry,
        // with channelId 0.
        ChannelInfoResponse byTitles = guide.infosByTitles(new TitlesRequest(asList("Неизвестный", "Спорт Арена"))).blockingGet();
        assertEquals(0, byTitles.list.get(0).channelId);
        assertEquals(107, byTitles.list.get(1).channelId);
    }

    @Test
    public void catalogueSendsTokenAndRenewsARefusedOne() throws Exception {
        // The catalogue token for contractor 1 is stored under "token.1". The expiry of
        // Long.MAX_VALUE means the client cannot renew it because of age, only because the server
        // refuses it.
        SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
        auth.edit().putString("token.1", "refused").putLong("token.1.expires", Long.MAX_VALUE).commit();
        CatalogueApi catalogue = ServiceLocator.catalogue();

        // The page skips one item and reports four in all. After the refused token, the stored
        // token must have changed, which shows it was renewed and the request retried.
        SelectionPage<CatalogueItem> page = catalogue.items(1, 2, 1, "3,102;").blockingGet();
        assertEquals(1, page.itemsSkipped);
        assertEquals(4, page.totalCount);
        assertEquals(CatalogueItem.MediaGuideType.FRAGMENT, page.items.get(0).guideType);
        assertNotEquals("refused", auth.getString("token.1", null));

        // Asking one item for "related_rubrics" fills only that field. The first related rubric is
        // rubric 1.
        List<Rubric> related = catalogue.items(page.items.get(0).id, "related_rubrics").blockingGet().items.get(0).relatedRubrics;
        assertEquals(1, related.get(0).id);
        assertEquals(Rubric.UiHintType.STORIES, catalogue.rubricator().blockingGet().findById(2).uiHint);

        // Rubric 31's default filter holds "комедия" under key 4. The content provider's search
        // test uses the same key and value.
        Rubric movies = catalogue.rubricator().blockingGet().findById(31);
        assertEquals("комедия", movies.defaultFilter().get(4));
        assertEquals(3, catalogue.movies(31, 50, 0).blockingGet().totalCount);
        // Ids, then offset and limit, as the data layer passes them.
        List<CatalogueMovieItem> byIds = catalogue.movies("503,501", 1, 5).blockingGet().items;
        // Two ids are asked with offset 1 and limit 5, so only one of them comes back: movie 501,
        // with a 5400-second duration.
        assertEquals(1, byIds.size());
        assertEquals(501, byIds.get(0).id);
        assertEquals(Long.valueOf(5400), byIds.get(0).attributes.duration);
        // For series 601, the second entry of the seasons array is 2.
        assertEquals(2, catalogue.series("601,602", 0, 2).blockingGet().items.get(0).attributes.seasons[1]);

        // The filtered call returns a single item, episode number 1. The unfiltered allepisodes
        // call counts three.
        List<CatalogueEpisodesItem> season2 = catalogue.episodes(601, 20, 0, "6,2").blockingGet().items;
        assertEquals(1, season2.size());
        assertEquals(1, season2.get(0).attributes.episode);
        assertEquals(3, catalogue.allepisodes(601, 20, 0).blockingGet().totalCount);
    }

    @Test
    public void catalogueWithoutAuthenticatorThrows() throws Exception {
        // A registry whose catalogue is run by a contractor with no auth service.
        String catalogue = "{\"type\":\"catalogue\",\"contractorId\":9,\"versions\":[{\"location\":\"" + BackendServer.url() + "catalogue/\"}]}";
        // The route answers the registry request under "noauth/" with one contractor, 9, whose
        // only service is a catalogue and which has no auth service.
        BackendServer.route("/noauth/", request -> new BackendServer.Reply(200, "application/json",
                "{\"contractor\":{\"contractorId\":9},\"services\":[" + catalogue + "]}"));
        // pointAtBackend resets this URL before the next test, so the redirect does not leak into
        // other tests.
        Config.API_URL = BackendServer.url() + "noauth/";

        // Building the catalogue needs an authenticator for its contractor; when none exists, an
        // IllegalStateException is thrown.
        assertThrows(IllegalStateException.class, ServiceLocator::catalogue);
    }

    @Test
    public void mediaLocatorGivesRecordsAndVideos() throws Exception {
        Calendar twoDaysAgo = Utils.getCalendar();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        // A telecast from two days ago has ended, so the locator should hold a record of it.
        long endedId = ServiceLocator.mediaGuide().schedule(101, Utils.format(twoDaysAgo, "yyyy-MM-dd"), 1)
                .blockingGet().telecasts.get(0).id;

        // Two ids are asked for, the ended telecast and 1, and a single reply comes back. Its
        // first rip is HLS and allowed, and its URI points at the backend.
        SourcesReply records = ServiceLocator.mediaLocator(1).records(endedId + ",1").blockingGet();
        assertEquals(1, records.replies.size());
        Rip rip = records.replies.get(0).rips.get(0);
        assertEquals(Rip.StreamingType.HTTP_LIVE_STREAMING, rip.streaming_type);
        assertEquals(Rip.RipStatus.ACCESS_ALLOWED, rip.status);
        assertTrue(rip.parts.get(0).locations.get(0).uri.startsWith(BackendServer.url()));
        // Contractor 2 keeps no records of this channel.
        assertTrue(ServiceLocator.mediaLocator(2).records(String.valueOf(endedId)).blockingGet().replies.isEmpty());

        // Contractor 2 does give a video URL for movie 502.
        assertNotNull(ServiceLocator.mediaLocator(2).vodRecords(502).blockingGet().replies.get(0).vods.get(0).videoUrl);
    }

    @Test
    public void userDataKeepsFavouritesPerAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueItemClass favourite = new CatalogueItemClass();
        favourite.catalogue_item_id = "101";
        favourite.catalogue_id = "channels";

        // Adding the same channel a second time returns false instead of creating a duplicate.
        // After one delete, the list is empty again.
        assertTrue(UserData.addFavoriteChannel(context, favourite));
        assertFalse(UserData.addFavoriteChannel(context, favourite));
        List<CatalogueItemClass> favourites = UserData.getFavoriteChannels(context);
        assertEquals(1, favourites.size());
        assertEquals("channels", favourites.get(0).catalogue_id);
        assertTrue(UserData.delFavoriteChannel(context, favourite));
        assertTrue(UserData.getFavoriteChannels(context).isEmpty());
        assertNotNull(ServiceLocator.userData());
    }

    @Test
    public void appConfigLoadsThisDevicesExperiments() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The config is requested for this device's UUID. Experiments.initialize then loads the
        // experiments that apply to the device.
        AppConfig config = ServiceLocator.appConfigAPI().config(Utils.getUUID(context)).blockingGet();

        Experiments.initialize(context);

        // Every device takes part in caching_level; default_input_buffers goes by the device id.
        assertEquals(12, Experiments.extras("caching_level").size());
        // The test does not assume which way default_input_buffers falls for this device id; it
        // only checks that Experiments agrees with the config reply.
        boolean buffers = false;
        for (AppConfig.Experiment experiment : config.experiments) {
            buffers |= experiment.name.equals("default_input_buffers");
        }
        assertEquals(buffers, Experiments.eligibleForExperiment("default_input_buffers"));
    }

    @Test
    public void adsAndPromoServicesAnswer() throws Exception {
        // The reply echoes the requested place id, and the first network carries a banner_id
        // parameter.
        AdPlace place = ServiceLocator.moneyMiner().place("Vq0Ps6K9").blockingGet();
        assertEquals("Vq0Ps6K9", place.placeId);
        assertEquals("banner-unit-1", place.networks.get(0).getParam("banner_id"));
        // Retrofit turns the server's 404 for an unknown place into an HttpException that
        // blockingGet throws.
        HttpException unknown = assertThrows(HttpException.class, () -> ServiceLocator.moneyMiner().place("none").blockingGet());
        assertEquals(404, unknown.code());

        List<PromoBlock> blocks = ServiceLocator.promoBlockAPI().blocks("main").blockingGet();
        assertEquals(1, blocks.size());
        // The one "main" block is live right now: its since date is in the past and its till date
        // in the future.
        assertTrue(blocks.get(0).since.before(new Date()) && blocks.get(0).till.after(new Date()));
        assertTrue(blocks.get(0).content instanceof CreativeContent.Image);

        // A plain OkHttpClient opens the built URL, and the page it gets back must contain the
        // promo code it was given.
        String url = ServiceLocator.promoCodeUrlFactory().mainUrl(PromoCodeUrlFactory.Idiom.TV, "SPRING", null, null);
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("SPRING"));
        }
    }
}
