/*
 * Builds and caches the TV content the provider serves. This covers channel lists merged from IPTV
 * playlist services and user playlists, channel metadata, schedules, current telecasts, recording
 * locations, and catalogue movies, series and rubric pages. Most public getters first call
 * updateChannelsIfExpire and updateFavouriteChannelsIfExpire, which rebuild the in-memory lists
 * only when CacheUtils reports the matching cache as expired. invalidate, setAge, blocked-channel
 * changes and expired contractor tokens force the next rebuild by deleting the expiry time.
 * Network calls finish with blockingGet, so every loader blocks the thread it runs on. The
 * constructor subscribes to access-token changes and to a parental blocked-channels observer, and
 * each of them refreshes the provider's channel URIs.
 */
package ru.cn.api.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import ru.cn.api.BaseAPI;
import ru.cn.api.ServiceLocator;
import ru.cn.api.allowed.AllowedChannels;
import ru.cn.api.catalogue.replies.CatalogueEpisodesItem;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.CatalogueMovieItem;
import ru.cn.api.catalogue.replies.CatalogueSeriesItem;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.catalogue.replies.SelectionPage;
import ru.cn.api.catalogue.retrofit.CatalogueApi;
import ru.cn.api.experiments.Experiments;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.medialocator.replies.Location;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.replies.RipPart;
import ru.cn.api.medialocator.replies.SourceReply;
import ru.cn.api.medialocator.replies.SourcesReply;
import ru.cn.api.medialocator.replies.Vod;
import ru.cn.api.medialocator.replies.VodSourceReply;
import ru.cn.api.medialocator.replies.VodSourcesReply;
import ru.cn.api.medialocator.retrofit.MediaLocatorApi;
import ru.cn.api.parental.BlockedChannelProviderContract;
import ru.cn.api.registry.replies.APIVersion;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.Service;
import ru.cn.api.registry.replies.Territory;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.tv.TitlesRequest;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.ChannelInfoResponse;
import ru.cn.api.tv.replies.DateTime;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastsResponse;
import ru.cn.api.tv.retrofit.MediaGuideApi;
import ru.cn.api.userdata.UserData;
import ru.cn.api.userdata.elementclasses.BookmarkClass;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.data.RubricatorRepository;
import ru.cn.domain.CompositeComparator;
import ru.cn.domain.TrackPriorities;
import ru.cn.utils.Utils;
import ru.dorvolio.auth.Auth;
import ru.dorvolio.auth.ContractorAuth;
import ru.dorvolio.auth.data.Account;
import ru.dorvolio.httpclient.HttpException;
import ru.dorvolio.monad.Option;

import timber.log.Timber;

import toothpick.Scope;
import toothpick.Toothpick;

/**
 * Only blockedChannels and the two refresh methods are synchronized on this instance; all other
 * readers and writers touch the maps without locking. The category lists are static, so they are
 * shared by every instance, and each constructor replaces them.
 */
@SuppressWarnings("unchecked")
public class TvContentProviderData {
    private static String LOGTAG = "TvContentProviderData";

    private final Context context;
    private final AllowedChannels allowedChannels;
    /**
     * Holds the expiry times of the channels and user_data caches. isCacheExpire gates each
     * rebuild, updateCacheExpireTime marks a cache fresh, and deleteCacheExpireTime forces the
     * next getter to rebuild.
     */
    private CacheUtils cacheUtils = new CacheUtils();

    /**
     * Channel ids the user marked as favourites, resolved by updateFavouriteChannelsIfExpire. Ids
     * that are zero or below stand for channels matched by title rather than by a server id.
     */
    private Set<Long> favouritesIds = new LinkedHashSet<>();
    /**
     * Refilled from the parental blocked-channels provider on every change. filterChannels drops
     * these ids only when an age has been set, that is, when age is not -1.
     */
    private Set<Long> blockedIds = new LinkedHashSet<>();

    /**
     * Keeps the exact user-data item stored for each favourite channel id, so delFavouriteChannel
     * can send the same item back to the server.
     */
    private LongSparseArray<CatalogueItemClass> favouriteObjects = new LongSparseArray<>();

    /**
     * Maps a playlist title to the server channel id returned by infosByTitles. It is kept across
     * rebuilds. Only titles that resolved to a non-zero id are stored, so titles that failed to
     * resolve are asked for again on the next rebuild.
     */
    private Map<String, Long> titleToIdMapping = new HashMap<>();

    /**
     * Holds every channel that survived filterChannels, including porno and intersection channels,
     * keyed by channel id. It is the lookup behind getChannel.
     */
    private LongSparseArray<Channel> channelsMap = new LongSparseArray<>();
    /**
     * Every channel parsed from the playlists, sorted but not age- or block-filtered.
     * getChannels("all_mobile") returns it.
     */
    private List<Channel> allChannelsList = new ArrayList<>();

    /**
     * After each grouping pass this list is overwritten with a copy of hdChannelsList.
     */
    public static List backupChannelsList;
    /**
     * The main channel list: filtered channels that are neither porno nor intersection channels,
     * numbered 1..n in this order.
     */
    private List<Channel> channelsList = new ArrayList<>();
    private List<Channel> pornoChannelsList = new ArrayList<>();
    private List<Channel> favouriteChannelsList = new ArrayList<>();
    /**
     * Category lists filled by groupUpChannels. They are cleared by updateChannelsIfExpire and by
     * invalidate, and each channel lands in at most one of the category-switch lists.
     */
    public static List<Channel> hdChannelsList;
    public static List efirChannelsList;
    public static List informChannelsList;
    public static List razvlekChannelsList;
    public static List poznavChannelsList;
    public static List detskieChannelsList;
    public static List sportChannelsList;
    public static List filmoChannelsList;
    public static List musicChannelsList;
    public static List regionChannelsList;
    public static List drugieChannelsList;
    /**
     * Filled by groupUpChannels with channels whose first recognised category is INTERSECTIONS.
     * These channels are excluded from channelsList but stay reachable through channelsMap.
     */
    private List<Channel> intersectionsChannelsList = new ArrayList<>();

    /**
     * The last successfully loaded playlist for each service. getLocations falls back to it when a
     * reload fails, so a temporary outage keeps the previous channels.
     */
    private Map<Service, List<MediaLocation>> iptvLocations = new HashMap<>();

    /**
     * Maps one-based channel numbers to channels, one map per list. getChannelByNumber picks the
     * map by its option.
     */
    private SparseArray<Channel> channelsNumberMap = new SparseArray<>();
    private SparseArray<Channel> intersectionsNumberMap = new SparseArray<>();
    private SparseArray<Channel> pornoNumberMap = new SparseArray<>();

    /**
     * Related rubrics per telecast id, filled by getRelatedRubrics. Entries are never evicted in
     * this class.
     */
    private LongSparseArray<List<Rubric>> relatedRubricCache = new LongSparseArray<>();
    /**
     * Maps channel id to territory id to ChannelInfo. Info fetched without a territory is stored
     * under territory 0.
     */
    private LongSparseArray<LongSparseArray<ChannelInfo>> channelsInfoMap = new LongSparseArray<>();

    /**
     * Maps channel id to territory id to Schedule. Entries are created lazily by getSchedule and
     * never removed here.
     */
    private LongSparseArray<LongSparseArray<Schedule>> scheduleCache = new LongSparseArray<>();

    private LongSparseArray<Telecast> telecastsMap = new LongSparseArray<>();
    /**
     * Maps rubric id to option key (see cacheKey) to the paged content loaded for that rubric and
     * option.
     */
    private LongSparseArray<HashMap<String, RubricTelecastCacheObj>> rubricOptionTelecastsMap = new LongSparseArray<>();
    /**
     * Maps telecast id to its playable recording. Several loaders fill it, and getCachedLocations
     * and getNavigationItems read it without network calls.
     */
    private LongSparseArray<TelecastLocationInfo> telecastLocations = new LongSparseArray<>();
    /**
     * Maps territory id to its timezone from the registry. channels() only collects territories
     * that are missing here, so each one is fetched once.
     */
    private Map<Long, Long> timezones = new HashMap<>();

    /**
     * Maps user playlist URL to title. null means the map has not been loaded yet, and
     * invalidate(true) resets it to null so the next read reloads it.
     */
    private Map<String, String> userPlaylistsMap = null;
    /**
     * Contractor ids whose next playlist load must bypass the server cache. Each id is removed
     * after one load in safeLoadLocations.
     */
    private Set<Long> ignoreServerCache = new HashSet<>();

    /**
     * null until the PIN is read from user data or set by addPinCode.
     */
    private String pinCodeCache = null;

    /**
     * -1 means no age limit; in that case filterChannels returns the channel list untouched.
     */
    private int age = -1;

    /**
     * Paged catalogue caches keyed by selection id. Each page request appends to or replaces the
     * stored list, and getters return copies.
     */
    private Map<Long, List<Movie>> movies = new HashMap<>();
    private Map<Long, List<Series>> seriesList = new HashMap<>();
    private Map<Long, Map<Integer, List<SeriesEpisode>>> seriesEpisodes = new HashMap<>();

    /**
     * Injected by Toothpick in the constructor. It must be injected before getNavigationItems or
     * invalidate use it.
     */
    @Inject RubricatorRepository rubricatorRepo;

    @SuppressWarnings({"ResultOfMethodCallIgnored", "LambdaParameterNamingStandard"})
    public TvContentProviderData(final Context ctx) {
        // These static lists are replaced on every construction, so any list held from an earlier
        // instance stops receiving updates.
        backupChannelsList = new ArrayList<>();
        hdChannelsList = new ArrayList<>();
        efirChannelsList = new ArrayList<>();
        informChannelsList = new ArrayList<>();
        razvlekChannelsList = new ArrayList<>();
        poznavChannelsList = new ArrayList<>();
        detskieChannelsList = new ArrayList<>();
        sportChannelsList = new ArrayList<>();
        filmoChannelsList = new ArrayList<>();
        musicChannelsList = new ArrayList<>();
        regionChannelsList = new ArrayList<>();
        drugieChannelsList = new ArrayList<>();

        context = ctx;
        allowedChannels = new AllowedChannels(ctx);

        // Injection happens before the subscriptions below so rubricatorRepo is already set if
        // they call back into this object.
        Scope scope = Toothpick.openScope(ctx.getApplicationContext());
        Toothpick.inject(this, scope);

        tokenChanges().subscribe(token -> // Обновление channels в content provider'е при смене токена доступа
                ctx.getContentResolver().update(TvContentProviderContract.channels(), null, null, null)
        );

        // Every account delivered by accountChanges reaches trackLogin (see accountChanges for
        // which accounts count as a change).
        accountChanges().subscribe(account -> trackLogin(account));

        final Uri uri = BlockedChannelProviderContract.blockedChannelsUri();
        final ContentResolver resolver = ctx.getContentResolver();
        // The initial query fills blockedIds synchronously. The observer then re-queries on the
        // main looper after every change under the blocked-channels URI, including its
        // descendants.
        blockedChannels(resolver.query(uri, null, null, null, null));
        resolver.registerContentObserver(BlockedChannelProviderContract.blockedChannelsUri(), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Cursor cursor = resolver.query(uri, null, null, null, null);
                        blockedChannels(cursor);
                    }
                });
    }

    /**
     * Stores info under its channel id and then under the territory. A second save for the same
     * channel and territory overwrites the first.
     */
    private void _saveChannelInfo(ChannelInfo info, long territoryId) {
        LongSparseArray<ChannelInfo> list = channelsInfoMap.get(info.channelId);
        if (list == null) {
            list = new LongSparseArray<>();
            channelsInfoMap.put(info.channelId, list);
        }

        list.put(territoryId, info);
    }

    /**
     * When an auth object already exists at subscription time, the first account emitted is
     * skipped. When none exists yet, the first account is delivered. Accounts with the same
     * personal username, or two non-personal accounts, count as unchanged and are dropped by
     * distinctUntilChanged.
     */
    private Observable<Account> accountChanges() {
        int skip = Auth.INSTANCE.getDorvolioAuth() == null ? 0 : 1;
        return Auth.INSTANCE.observeDorvolioAuth()
                .filter(Option::isNotEmpty)
                .map(Option::valueOrThrow)
                .switchMap(auth -> auth.account())
                .distinctUntilChanged((old, curr) -> sameAccounts(old, curr))
                .skip(skip);
    }

    /**
     * Shares the instance lock with updateChannelsIfExpire, so blockedIds is never replaced while
     * a rebuild is filtering with it. The cursor must be non-null; it is closed here.
     */
    private synchronized void blockedChannels(Cursor cursor) {
        blockedIds.clear();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long cnId = cursor.getLong(cursor.getColumnIndex("cnId"));
            blockedIds.add(cnId);
        }
        cursor.close();

        // Expiring the channels cache makes the next getter rebuild with the new blocked set. The
        // two notifications tell observers of the channel list and the last-channel URI to
        // re-query.
        cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(TvContentProviderContract.channels(), null);
        resolver.notifyChange(TvContentProviderContract.lastChannelUri(null), null);
    }

    /**
     * Walks channelsList in order, so favourites keep the main-list order. Favourite ids that are
     * not in channelsList, such as porno, intersection or filtered channels, are left out.
     */
    private void buildFavouriteChannelsList() {
        favouriteChannelsList.clear();
        for (Channel channel : channelsList) {
            if (favouritesIds.contains(channel.channelId)) {
                favouriteChannelsList.add(channel);
            }
        }
    }

    /**
     * Maps a null option to the empty string so pages requested without an option share one
     * HashMap key.
     */
    private String cacheKey(String key) {
        return key == null ? "" : key;
    }

    /**
     * Resolves a channel id in three steps: the server id when non-zero, then a title resolved by
     * updateTitleMapping, and otherwise a synthetic id of zero or below made from the hash of the
     * title (or of the location when the title is null). For example, hash 12345 gives -12345 and
     * hash -7 stays -7. Because synthetic ids are never positive, preloadChannelInfos and
     * updateCurrentTelecastIfNeed skip them.
     */
    private long channelIdOfLocation(MediaLocation mediaLocation) {
        long channelId = mediaLocation.channelId;
        if (channelId != 0L) {
            return channelId;
        }

        String title = mediaLocation.title;
        Long id = titleToIdMapping.get(title);
        if (id != null) {
            return id;
        }

        int hashCode = (title != null ? title : mediaLocation.location).hashCode();
        return hashCode > 0 ? -hashCode : hashCode;
    }

    /**
     * Merges the locations of all services into Channel objects keyed by resolved id, keeping
     * first-seen order. Every Channel it creates gets at least one location, and later code relies
     * on locations.get(0). Territory ids without a known timezone are added to the territories
     * output set for preloadTimezones.
     */
    private List<Channel> channels(List<Service> services, long territoryId,
                                   MediaGuideApi api, Set<Long> territories) {

        boolean isSupportMulticast = Utils.isSupportMulticast(context);
        List<Channel> channels = new ArrayList<>();
        LongSparseArray<Channel> mapping = new LongSparseArray<>();

        for (Service service : services) {
            // The contractor's "no_ads" partner tag is copied onto every location of this service
            // by getLocations.
            Contractor contractor = getContractor(service.getContractorId());
            boolean noAds = false;
            if (contractor != null) {
                noAds = contractor.hasPartnerTag("no_ads");
            }
            List<MediaLocation> locations = getLocations(service, isSupportMulticast, territoryId, noAds);

            // A service whose playlist cannot be loaded and has no cached copy is skipped; the
            // other services still contribute channels.
            if (locations == null) {
                continue;
            }

            territories.addAll(Stream.of(locations)
                    .filter(location -> location.territoryId != 0)
                    .filter(location -> !timezones.containsKey(location.territoryId))
                    .map(location -> location.territoryId)
                    .toList());

            // Must run before the loop below so titles without a server id resolve to real channel
            // ids instead of synthetic hash ids.
            updateTitleMapping(api, locations);

            for (MediaLocation mediaLocation : locations) {
                long channelId = channelIdOfLocation(mediaLocation);
                // Locations of the same channel from different services merge into one Channel
                // through this per-call mapping.
                Channel channel = mapping.get(channelId);

                if (channel == null) {
                    channel = new Channel();
                    channel.channelId = channelId;
                    channel.title = mediaLocation.title;
                    channel.groupTitle = mediaLocation.groupTitle;

                    // A location without a title is named after its location string.
                    if (channel.title == null) {
                        channel.title = mediaLocation.location;
                    }

                    channels.add(channel);
                    mapping.put(channel.channelId, channel);
                } else {
                    // For a channel seen before, the first non-null group title among its
                    // locations wins.
                    if (channel.groupTitle == null)
                        channel.groupTitle = mediaLocation.groupTitle;
                }

                channel.addLocation(mediaLocation);
            }
        }

        return channels;
    }

    /**
     * Copies every entry of combining into array. A key already present is overwritten, so the
     * array passed in last wins for duplicate keys.
     */
    private <K> void combineSparseArrays(LongSparseArray<K> array, LongSparseArray<K> combining) {
        for (int i = 0; i < combining.size(); i++) {
            long key = combining.keyAt(i);
            array.put(key, combining.get(key));
        }
    }

    /**
     * Builds the location ordering from TrackPriorities rules added in a fixed sequence. The
     * paid-partner rule is added only for a positive partner id and the contractor rule only for a
     * positive contractor id; the other rules are always present.
     */
    private Comparator<MediaLocation> defaultComparator(
            long contractorId, long territoryId, long paidPartnerId) {

        CompositeComparator<MediaLocation> comparator = new CompositeComparator<>();
        comparator.add(TrackPriorities.purchased());
        comparator.add(TrackPriorities.byTerritory(territoryId));
        comparator.add(TrackPriorities.byTimezones(timezones, territoryId));

        if (paidPartnerId > 0) {
            comparator.add(TrackPriorities.paidPartner(paidPartnerId));
        }

        comparator.add(TrackPriorities.allowed());
        comparator.add(TrackPriorities.userStreams());

        if (contractorId > 0) {
            comparator.add(TrackPriorities.byContractor(contractorId));
        }

        comparator.add(TrackPriorities.udpTransport());
        comparator.add(TrackPriorities.p2pTransport());

        return comparator;
    }

    /**
     * With age -1 the list is returned as is, and blocked ids are not removed either. Otherwise it
     * drops nulls, blocked ids, and channels where any location's stored info has an age
     * restriction above age, unless the channel is in allowedChannels. For example, with age 12, a
     * channel rated 16 is dropped unless allowed. Channels with no stored info pass.
     */
    private List<Channel> filterChannels(final List<Channel> channels, final int age) {
        if (age == -1) {
            return channels;
        }

        return Stream.of(channels)
                .withoutNulls()
                .filterNot(channel -> blockedIds.contains(channel.channelId))
                .filterNot(
                        channel -> Stream.of(channel.locations)
                                .map(location -> getStoredChannelInfo(channel.channelId, location.territoryId))
                                .withoutNulls()
                                .anyMatch(info -> info.ageRestriction > age && !allowedChannels.contains(channel.channelId))

                ).toList();
    }

    /**
     * Refreshes both caches, then returns a copy so callers cannot change the cached list.
     */
    private List<Channel> getIntersectionsChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();
        return new ArrayList<>(intersectionsChannelsList);
    }

    /**
     * Registry IPTV services that have a location keep registry order, except that those of the
     * priority contractor move to the front in their own order. For example, A, B(priority), C
     * becomes B, A, C. Each user playlist is then inserted at index 0, so user playlists come
     * before all registry services, in reverse map iteration order.
     */
    private List<Service> getIptvServices(long iptvPriorityContractorId) throws Exception {
        List<Service> services = new ArrayList<>();
        int priorityPosition = 0;
        List<Service> registryServices = ServiceLocator.getRegistryServices(Service.Type.iptv);
        for (Service service : registryServices) {
            if (service.getLocation() == null) {
                continue;
            }
            if (iptvPriorityContractorId > 0 && service.getContractorId() == iptvPriorityContractorId) {
                services.add(priorityPosition++, service);
            } else {
                services.add(service);
            }
        }

        // The user playlists are loaded lazily here the first time they are needed.
        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }
        for (Map.Entry<String, String> entry : userPlaylistsMap.entrySet()) {
            // Each user playlist becomes a synthetic IPTV service whose only API version points at
            // the playlist URL and which is named after the playlist title.
            Service service = new Service();
            service.name = entry.getValue();
            service.serviceType = Service.Type.iptv;
            APIVersion apiVersion = new APIVersion();
            apiVersion.location = entry.getKey();
            List<APIVersion> versions = new ArrayList<>();
            versions.add(apiVersion);
            service.versions = versions;
            services.add(0, service);
        }

        return services;
    }

    /**
     * Reloads the playlist and falls back to the cached copy when loading fails. It drops
     * undefined-type locations, and multicast UDP ones when the device lacks multicast. It then
     * stamps the source URI, contractor, no-ads flag and a default territory onto each location.
     * The MediaLocation objects are changed in place, including those held in iptvLocations.
     */
    private List<MediaLocation> getLocations(Service s, boolean multicastSupport, long territoryId, boolean noAds) {
        List<MediaLocation> locations = safeLoadLocations(s);
        if (locations == null) {
            locations = iptvLocations.get(s);
        }
        if (locations == null) {
            return null;
        }

        final String location = s.getLocation();
        final long contractorId = s.getContractorId();

        return Stream.of(locations)
                .filter(mediaLocation -> {
                    MediaLocation.Type type = mediaLocation.type;
                    if (type == MediaLocation.Type.undefined) {
                        return false;
                    }
                    return multicastSupport || type != MediaLocation.Type.mcastudp;
                })
                .map(mediaLocation -> {
                    mediaLocation.sourceUri = location;
                    mediaLocation.contractorId = contractorId;
                    mediaLocation.noAdsPartner = noAds;

                    if (mediaLocation.territoryId == 0) {
                        mediaLocation.territoryId = territoryId;
                    }

                    return mediaLocation;
                }).toList();
    }

    /**
     * Never returns null: an empty Schedule is created and stored for each new channel and
     * territory pair.
     */
    private Schedule getSchedule(long channelId, long territoryId) {
        LongSparseArray<Schedule> channelSchedule = scheduleCache.get(channelId);
        if (channelSchedule == null) {
            channelSchedule = new LongSparseArray<>();
            scheduleCache.put(channelId, channelSchedule);
        }

        Schedule schedule = channelSchedule.get(territoryId);
        if (schedule == null) {
            schedule = new Schedule();
            channelSchedule.put(territoryId, schedule);
        }

        return schedule;
    }

    /**
     * Returns the cached schedule when it already holds date. Otherwise it fetches the day before,
     * the day itself and the day after in one request. For example, a date on the 10th asks for
     * the 9th, 10th and 11th. It returns null on any failure or when the response has no
     * telecasts.
     */
    private Schedule getSchedule(long channelId, long territoryId, Calendar date) {
        Schedule schedule = getSchedule(channelId, territoryId);
        if (schedule.containsDate(date)) {
            return schedule;
        }

        try {
            MediaGuideApi api = ServiceLocator.mediaGuide();
            String day1 = Utils.format(date, "yyyy-MM-dd");
            // The calendar is moved -1, then +2, then -1 days, so the caller's date object ends up
            // on its original day.
            date.add(Calendar.DAY_OF_MONTH, -1);
            String day0 = Utils.format(date, "yyyy-MM-dd");
            date.add(Calendar.DAY_OF_MONTH, 2);
            String day2 = Utils.format(date, "yyyy-MM-dd");
            date.add(Calendar.DAY_OF_MONTH, -1);
            List<String> dates = Arrays.asList(day0, day1, day2);
            TelecastsResponse response = api.schedule(channelId, TextUtils.join(",", dates), territoryId).blockingGet();
            List<Telecast> telecasts = response.telecasts;

            if (telecasts == null) {
                return null;
            }

            int ignored = schedule.add(telecasts);
            // Logs telecasts.size() minus the count returned by schedule.add.
            Log.d("Schedule", "Schedule add: ignored = " + (telecasts.size() - ignored));
            return schedule;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Puts each channel into the list of its first recognised category only, because the loop
     * stops at the first known type. Channels without info or categories stay in the main list. On
     * TV, a group title containing "HD" also adds the channel to hdChannelsList, independent of
     * its categories. Porno and intersection channels are flagged and kept out of channelsList.
     */
    private void groupUpChannels(List<Channel> channels) {
        List<Channel> newChannelsList = new ArrayList<>();
        for (Channel channel : channels) {
            // The first location is the preferred one after sorting in updateChannelsIfExpire, so
            // its territory selects the info.
            ChannelInfo info = getStoredChannelInfo(channel.channelId, channel.locations.get(0).territoryId);
            if (info != null && channel.groupTitle != null) {
                if (Utils.isTV() && channel.groupTitle.contains("HD")) {
                    hdChannelsList.add(channel);
                }
            }
            if (info == null || info.categories == null) {
                newChannelsList.add(channel);
                continue;
            }

            for (ChannelInfo.Category category : info.categories) {
                boolean found = true;
                switch (category.type) {
                    case EFIR:
                        efirChannelsList.add(channel);
                        break;
                    case INFORM:
                        informChannelsList.add(channel);
                        break;
                    case RAZVLEK:
                        razvlekChannelsList.add(channel);
                        break;
                    case POZNAV:
                        poznavChannelsList.add(channel);
                        break;
                    case DETSKIE:
                        detskieChannelsList.add(channel);
                        break;
                    case SPORT:
                        sportChannelsList.add(channel);
                        break;
                    case FILMO:
                        filmoChannelsList.add(channel);
                        break;
                    case MUSIC:
                        musicChannelsList.add(channel);
                        break;
                    case REGION:
                        regionChannelsList.add(channel);
                        break;
                    case DRUGIE:
                        drugieChannelsList.add(channel);
                        break;
                    case PORNOGRAPHIC:
                        pornoChannelsList.add(channel);
                        channel.isPornoChannel = true;
                        break;
                    case HD:
                        hdChannelsList.add(channel);
                        break;
                    case INTERSECTIONS:
                        intersectionsChannelsList.add(channel);
                        channel.isIntersectionChannel = true;
                        break;
                    default:
                        found = false;
                        break;
                }
                if (found) {
                    break;
                }
            }

            // Flagged channels stay in channelsMap and their own lists but never enter
            // channelsList or its numbering.
            if (!channel.isPornoChannel && !channel.isIntersectionChannel) {
                newChannelsList.add(channel);
            }
        }
        // channelsList is replaced rather than cleared, so a copy taken earlier by getChannels is
        // unaffected.
        channelsList = newChannelsList;
        backupChannelsList.clear();
        backupChannelsList.addAll(hdChannelsList);
    }

    /**
     * Uses the current episode count as the request offset, so appended calls fetch the next page
     * of 20. Season 0 requests all episodes; any other season is passed inside the filter string.
     * Without append the list is cleared first, so a failed request leaves it empty. Errors are
     * only printed.
     */
    private void loadEpisodesList(long selectionId, int season, boolean append) {
        Map<Integer, List<SeriesEpisode>> seasons = seriesEpisodes.get(selectionId);
        if (seasons == null) {
            seasons = new HashMap<>();
            seriesEpisodes.put(selectionId, seasons);
        }

        List<SeriesEpisode> episodes = seasons.get(season);
        if (episodes == null) {
            episodes = new ArrayList<>();
            seasons.put(season, episodes);
        }

        if (!append) {
            episodes.clear();
        }

        try {
            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueEpisodesItem> response;

            if (season == 0) {
                response = api.allepisodes(selectionId, 20, episodes.size()).blockingGet();
            } else {
                response = api.episodes(selectionId, 20, episodes.size(), String.format("6,%d", season)).blockingGet();
            }

            for (CatalogueEpisodesItem item : response.items) {
                SeriesEpisode episode = new SeriesEpisode();
                episode.episodeId = item.id;
                episode.title = item.title;
                episode.pictureUrl = item.attributes.pictureUrl;
                episode.duration = item.attributes.duration;
                episode.episodeNumber = item.attributes.episode;

                episodes.add(episode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects every VOD from every reply of the contractor's media locator. It returns an empty
     * list when the API or reply is missing or a call fails.
     */
    private ArrayList<MovieLocationInfo> loadMovieLocations(long contractorId, long movieId) {
        ArrayList<MovieLocationInfo> locations = new ArrayList<>();

        try {
            MediaLocatorApi api = ServiceLocator.mediaLocator(contractorId);
            if (api == null) {
                return locations;
            }
            VodSourcesReply list = api.vodRecords(movieId).blockingGet();
            if (list == null) {
                return locations;
            }

            for (VodSourceReply sr : list.replies) {
                for (Vod v : sr.vods) {
                    MovieLocationInfo location = new MovieLocationInfo();
                    location.videoId = v.videoId;
                    location.videoUrl = v.videoUrl;
                    location.type = v.type;

                    locations.add(location);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return locations;
    }

    /**
     * Requests all distinct ids in one catalogue call. The page limit is the size of the list
     * passed in, counting duplicates. It returns an empty list for null or empty input and
     * whatever was parsed before an error.
     */
    private List<Movie> loadMoviesById(List<Long> ids) {
        ArrayList<Movie> list = new ArrayList<>();

        if (ids == null || ids.size() == 0) {
            return list;
        }

        String guides = TextUtils.join(",",
                Stream.of(ids).distinct().map(String::valueOf).toList());

        try {
            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueMovieItem> response = api.movies(guides, 0, ids.size()).blockingGet();
            populateMoviesList(response, list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Requests pages of 50 with the current list size as offset, so loadMore continues where the
     * cached list ends. Without append the list is cleared first.
     */
    private void loadMoviesList(long selectionId, boolean append) {
        List<Movie> movieList = movies.get(selectionId);
        if (movieList == null) {
            movieList = new ArrayList<>();
            movies.put(selectionId, movieList);
        }

        if (!append) {
            movieList.clear();
        }

        try {
            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueMovieItem> response = api.movies(selectionId, 50, movieList.size()).blockingGet();
            populateMoviesList(response, movieList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each catalogue item it takes the first HTTP Live Streaming rip whose first part has at
     * least one location, and uses that first location. Other streaming types are ignored. The
     * result is empty when there are no telecasts, no locator, no reply, or an error.
     */
    private LongSparseArray<TelecastLocationInfo> loadRecords(long contractorId, List<Long> telecasts) throws Exception {
        LongSparseArray<TelecastLocationInfo> map = new LongSparseArray<>();

        if (telecasts.size() == 0) {
            return map;
        }

        try {
            MediaLocatorApi api = ServiceLocator.mediaLocator(contractorId);
            if (api == null) {
                return map;
            }

            final SourcesReply list = api.records(TextUtils.join(",", telecasts)).blockingGet();
            if (list == null) {
                return map;
            }

            Contractor contractor = getContractor(contractorId);
            boolean noAds = contractor != null && contractor.hasPartnerTag("no_ads");
            for (SourceReply sourceReply : list.replies) {
                long catalogueItemId = sourceReply.catalogue_item_id;

                for (Rip rip : sourceReply.rips) {
                    // Only HLS rips are considered; the break below stops at the first usable one,
                    // so later rips of the same item are never stored.
                    if (rip.streaming_type != Rip.StreamingType.HTTP_LIVE_STREAMING) {
                        continue;
                    }

                    if (rip.parts.size() > 0) {
                        RipPart part = rip.parts.get(0);
                        if (part.locations.size() > 0) {
                            Location location = part.locations.get(0);
                            TelecastLocationInfo locationInfo = new TelecastLocationInfo();
                            locationInfo.status = rip.status;
                            locationInfo.location = location.uri;
                            locationInfo.contractorId = contractorId;
                            locationInfo.adTargeting = rip.adTargeting;
                            locationInfo.noAdsPartner = noAds;

                            map.put(catalogueItemId, locationInfo);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return map;
    }

    /**
     * Queries the media locators of all contractors. The services of the current contractor are
     * combined last, so for a telecast found by several contractors the current contractor's
     * location overwrites the others.
     */
    private LongSparseArray<TelecastLocationInfo> loadRecords(List<Long> telecasts) throws Exception {
        LongSparseArray<TelecastLocationInfo> map = new LongSparseArray<>();
        if (telecasts.size() == 0) {
            return map;
        }

        long ourContractorId = 0;
        WhereAmI where = ServiceLocator.getWhereAmI();
        if (where != null && where.contractor != null) {
            ourContractorId = where.contractor.contractorId;
        }

        List<Service> services = ServiceLocator.getRegistryServices(Service.Type.media_locator);
        List<Service> orderedServices = new ArrayList<>();

        for (Service service : services) {
            if (service.getContractorId() != ourContractorId) {
                orderedServices.add(service);
            }
        }

        for (Service service : services) {
            if (service.getContractorId() == ourContractorId) {
                orderedServices.add(service);
            }
        }

        for (Service service : orderedServices) {
            long contractorId = service.getContractorId();
            LongSparseArray<TelecastLocationInfo> records = loadRecords(contractorId, telecasts);
            combineSparseArrays(map, records);
        }

        return map;
    }

    /**
     * Same as loadMoviesById, but for series and TV shows.
     */
    private List<Series> loadSeriesById(List<Long> ids) {
        ArrayList<Series> list = new ArrayList<>();

        if (ids == null || ids.size() == 0) {
            return list;
        }

        String guides = TextUtils.join(",",
                Stream.of(ids).distinct().map(String::valueOf).toList());

        try {
            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueSeriesItem> response = api.series(guides, 0, ids.size()).blockingGet();
            populateSeriesList(response, list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Same paging as loadMoviesList, but for series: 50 per page with the cached count as offset.
     */
    private void loadSeriesList(long selectionId, boolean append) {
        List<Series> series = seriesList.get(selectionId);
        if (series == null) {
            series = new ArrayList<>();
            seriesList.put(selectionId, series);
        }

        if (!append) {
            series.clear();
        }

        try {
            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueSeriesItem> response = api.series(selectionId, 50, series.size()).blockingGet();
            populateSeriesList(response, series);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the catalogue item fields into new Movie objects appended to destination. Items need
     * non-null attributes.
     */
    private void populateMoviesList(final SelectionPage<CatalogueMovieItem> response,
                                    final List<Movie> destination) {

        for (CatalogueMovieItem info : response.items) {
            Movie movie = new Movie();
            movie.id = info.id;
            movie.title = info.title;
            movie.pictureUrl = info.attributes.pictureUrl;
            movie.shortDescription = info.attributes.shortDescription;
            movie.tags = info.attributes.tags;
            movie.description = info.description;
            movie.year = info.attributes.year;
            movie.duration = info.attributes.duration;
            movie.directors = info.attributes.directors;
            movie.actors = info.attributes.actors;

            destination.add(movie);
        }
    }

    /**
     * Copies the catalogue item fields into new Series objects appended to destination. Items need
     * non-null attributes.
     */
    private void populateSeriesList(final SelectionPage<CatalogueSeriesItem> response,
                                    final List<Series> destination) {

        for (CatalogueSeriesItem info : response.items) {
            Series series = new Series();
            series.id = info.id;
            series.title = info.title;
            series.year = info.attributes.year;
            series.pictureUrl = info.attributes.pictureUrl;
            series.description = info.description;
            series.seasons = info.attributes.seasons;
            series.tags = info.attributes.tags;
            series.directors = info.attributes.directors;
            series.actors = info.attributes.actors;

            destination.add(series);
        }
    }

    /**
     * Groups channels with a positive id and no stored info by the territory of their first
     * location, then sends one request per territory. A territory bucket is created even when all
     * its channels already have info, which is why an empty guides string is skipped. A failed
     * territory is logged and the others continue.
     */
    private void preloadChannelInfos(MediaGuideApi api, List<Channel> channels) {
        LongSparseArray<List<Long>> missed = new LongSparseArray<>();

        for (Channel channel : channels) {
            if (channel.channelId <= 0) {
                continue;
            }

            long territory = channel.locations.get(0).territoryId;
            List<Long> list = missed.get(territory);
            if (list == null) {
                list = new ArrayList<>();
                missed.put(territory, list);
            }

            ChannelInfo info = getStoredChannelInfo(channel.channelId, territory);
            if (info == null) {
                list.add(channel.channelId);
            }
        }

        for (int i = 0; i < missed.size(); i++) {
            long territoryId = missed.keyAt(i);
            List<Long> ids = missed.valueAt(i);

            String guides = TextUtils.join(",", ids);
            if (guides.length() > 0) {
                try {
                    ChannelInfoResponse response = api.channelsInfo(guides,
                            "title,logoURL,hasSchedule,ageRestriction,categories,rubrics", territoryId).blockingGet();

                    for (ChannelInfo info : response.list) {
                        _saveChannelInfo(info, territoryId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches all missing territories in one registry call and stores only those with a timezone.
     * There is no try here, so a failure propagates and aborts the channel rebuild that called it.
     */
    private void preloadTimezones(Set<Long> territoryIds) {
        if (territoryIds.isEmpty()) {
            return;
        }
        //noinspection ConstantConditions
        this.timezones.putAll(Stream.of(ServiceLocator.registry()
                .territories(TextUtils.join(",", territoryIds))
                .blockingGet().territories)
                .filter(t -> t.timezone != null)
                .collect(Collectors.toMap(t -> t.territoryId, t -> t.timezone)));
    }

    /**
     * Fills the placeholders in orderedContent with the loaded objects. The type check ensures an
     * id only fills a placeholder of its own content type. Placeholders whose object was not
     * loaded keep no content.
     */
    private void resolveOrderedIds(RubricTelecastCacheObj obj) {
        for (Channel channel : obj.channels) {
            ContentInfo info = obj.orderedContent.get(channel.channelId);
            if (info != null && info.getType() == ContentType.CHANNEL) {
                info.setContent(channel);
            }
        }

        for (Telecast telecast : obj.telecasts) {
            ContentInfo info = obj.orderedContent.get(telecast.id);
            if (info != null && info.getType() == ContentType.TELECAST) {
                info.setContent(telecast);
            }
        }

        for (Movie movie : obj.moviesList) {
            ContentInfo info = obj.orderedContent.get(movie.id);
            if (info != null && info.getType() == ContentType.MOVIE) {
                info.setContent(movie);
            }
        }

        for (Series series : obj.seriesList) {
            ContentInfo info = obj.orderedContent.get(series.id);
            if (info != null && info.getType() == ContentType.SERIES) {
                info.setContent(series);
            }
        }
    }

    /**
     * Consumes the one-time bypass flag for this contractor after the load attempt. It caches only
     * non-null results and returns null on any exception so getLocations can fall back to
     * iptvLocations.
     */
    private List<MediaLocation> safeLoadLocations(Service s) {
        try {
            boolean ignoreServerCache = this.ignoreServerCache.contains(s.getContractorId());
            List<MediaLocation> locations = IptvLoader.getChannels(s, ignoreServerCache);
            if (ignoreServerCache) {
                this.ignoreServerCache.remove(s.getContractorId());
            }

            if (locations != null) {
                iptvLocations.put(s, locations);
            }

            return locations;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Two non-personal accounts count as the same. A personal and a non-personal account differ.
     * Two personal accounts match only when their usernames are equal.
     */
    private boolean sameAccounts(Account account1, Account account2) {
        String login1 = account1 instanceof Account.Personal ?
                ((Account.Personal) account1).getUsername() : null;
        String login2 = account2 instanceof Account.Personal ?
                ((Account.Personal) account2).getUsername() : null;

        if (login1 == null && login2 == null) {
            return true;
        }

        return login1 != null && login1.equals(login2);
    }

    /**
     * Emits the access token of each account; distinctUntilChanged drops repeats, and skip(1)
     * ignores the first token, so only a later change triggers the channels update in the
     * constructor.
     */
    private Observable<String> tokenChanges() {
        return Auth.INSTANCE.observeDorvolioAuth()
                .filter(Option::isNotEmpty)
                .map(Option::valueOrThrow)
                .switchMap(auth -> auth.account())
                .map(account -> account.getToken().getAccessToken())
                .distinctUntilChanged()
                .skip(1);
    }

    private void trackLogin(Account t) {
        if (t instanceof Account.Personal) {
            Account.Personal account = (Account.Personal) t;

            try {
                long accountId = account.getAccountId();
                WhereAmI where = ServiceLocator.getWhereAmI();
                String ip = where.ipAddress;
            } catch (Exception ex) {
                Log.e(LOGTAG, "Unable to get account info", ex);
            }
        }
    }

    @SuppressWarnings({"unused", "ConstantConditions"})
    private synchronized void updateChannelsIfExpire() throws Exception {
        if (!cacheUtils.isCacheExpire(CacheUtils.CacheName.channels)) {
            return;
        }

        Experiments.initialize(context);

        // Everything is cleared before loading, so if the load throws, the lists stay empty until
        // a later rebuild succeeds.
        channelsMap.clear();
        channelsList.clear();
        channelsNumberMap.clear();
        pornoNumberMap.clear();
        intersectionsNumberMap.clear();
        favouriteChannelsList.clear();
        pornoChannelsList.clear();

        hdChannelsList.clear();
        efirChannelsList.clear();
        informChannelsList.clear();
        razvlekChannelsList.clear();
        poznavChannelsList.clear();
        detskieChannelsList.clear();
        sportChannelsList.clear();
        filmoChannelsList.clear();
        musicChannelsList.clear();
        regionChannelsList.clear();
        drugieChannelsList.clear();
        intersectionsChannelsList.clear();

        allChannelsList.clear();

        long contractorId = 0;
        long territoryId = 0;
        boolean supportPaidContractors = false;
        WhereAmI where = ServiceLocator.getWhereAmI();
        if (where != null) {
            if (where.contractor != null) {
                contractorId = where.contractor.contractorId;
                supportPaidContractors = where.contractor.hasPartnerTag("payment");
            }
            if (where.territories != null && where.territories.size() > 0) {
                Territory territory = where.territories.get(0);
                if (territory != null) {
                    territoryId = territory.territoryId;
                }
            }
        }
        // The contractor itself is treated as the paid partner, but only when it carries the
        // "payment" tag (see defaultComparator call).
        long userPaidContractorId = contractorId;

        MediaGuideApi api = ServiceLocator.mediaGuide();
        Set<Long> territories = new HashSet<>();
        List<Service> services = getIptvServices(contractorId);
        List<Channel> channels = channels(services, territoryId, api, territories);
        // Services that exist but yield no channels are treated as a failed load rather than an
        // empty lineup; the cache stays expired and the exception reaches the caller.
        if (services.size() > 0 && channels.size() == 0) {
            throw new IllegalStateException("There is no channels loaded — abort");
        }

        preloadChannelInfos(api, channels);

        // The user's own territory is added so its timezone is known to the timezone priority and
        // to the offsets below.
        if (territoryId > 0) {
            territories.add(territoryId);
        }
        preloadTimezones(territories);
        Comparator<MediaLocation> comparator = defaultComparator(
                contractorId, territoryId, supportPaidContractors ? userPaidContractorId : 0);

        for (Channel channel : channels) {
            // Sorting comes before deleteDoubles, and locations.get(0) is then the preferred
            // location used elsewhere for territory lookups.
            Collections.sort(channel.locations, comparator);
            channel.deleteDoubles();

            Stream.of(channel.locations)
                    .forEach(l -> l.timezoneOffset = timezones.get(l.territoryId));
        }

        // allChannelsList keeps the sorted but unfiltered channels.
        allChannelsList = channels;
        channels = filterChannels(channels, age);

        groupUpChannels(channels);

        Stream.of(channels).forEach(channel -> channelsMap.put(channel.channelId, channel));

        // Each list is numbered from 1 on its own. Porno and intersection channels never appear in
        // channelsList, so their number field only reflects their own list. For example, three
        // main and two porno channels get numbers 1,2,3 and 1,2.
        int num = 1;
        for (Channel channel : channelsList) {
            channel.number = num;
            channelsNumberMap.put(channel.number, channel);
            num++;
        }
        int pornoNum = 1;
        for (Channel channel : pornoChannelsList) {
            channel.number = pornoNum;
            pornoNumberMap.put(channel.number, channel);
            pornoNum++;
        }
        int intersectionsNum = 1;
        for (Channel channel : intersectionsChannelsList) {
            channel.number = intersectionsNum;
            intersectionsNumberMap.put(channel.number, channel);
            intersectionsNum++;
        }

        // Favourites are rebuilt against the new channelsList; the favourite ids themselves are
        // not reloaded here.
        buildFavouriteChannelsList();

        if (channelsList.size() > 0) {
            cacheUtils.updateCacheExpireTime(CacheUtils.CacheName.channels);
        }
    }

    /**
     * Does nothing for synthetic ids of zero or below. It asks the server only when the cached
     * schedule has no current telecast, and then stores the telecast with a channel stub, both as
     * the schedule's current telecast and in telecastsMap.
     */
    private void updateCurrentTelecastIfNeed(long channelId, long territoryId) throws Exception {
        if (channelId <= 0) {
            return;
        }

        Schedule schedule = getSchedule(channelId, territoryId);
        Telecast telecast = schedule.getCurrentTelecast();

        if (telecast == null) {
            MediaGuideApi api = ServiceLocator.mediaGuide();
            if (api == null) {
                return;
            }

            List<ChannelInfo> list = null;
            try {
                String guides = String.valueOf(channelId);
                ChannelInfoResponse response = api.channelsInfo(
                        guides, "currentTelecast", territoryId).blockingGet();

                list = response.list;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (list != null && list.size() > 0) {
                telecast = list.get(0).currentTelecast;
            }

            if (telecast != null) {
                if (telecast.channel == null) {
                    telecast.channel = new Telecast.Channel();
                    telecast.channel.channelId = channelId;
                }
                schedule.setCurrentTelecast(telecast);
                telecastsMap.put(telecast.id, telecast);
            }
        }
    }

    /**
     * Reloads favourites when the user_data cache has expired. "channels" items carry a numeric
     * id; "channels-by-titles" items are matched by title against channelsList, with the last
     * match winning. That is why callers refresh channels first. Unparseable ids are skipped. When
     * the server returns null, the sets stay empty and the cache stays expired.
     */
    private synchronized void updateFavouriteChannelsIfExpire() throws Exception {
        if (!cacheUtils.isCacheExpire(CacheUtils.CacheName.user_data)) {
            return;
        }

        favouritesIds.clear();
        favouriteObjects.clear();

        List<CatalogueItemClass> items = UserData.getFavoriteChannels(context);
        if (items == null) {
            return;
        }

        for (CatalogueItemClass item : items) {
            final String id = item.catalogue_item_id;
            long channelId = 0;

            if (item.catalogue_id.equals("channels")) {
                try {
                    channelId = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (item.catalogue_id.equals("channels-by-titles")) {
                for (Channel channel : this.channelsList) {
                    if (channel.title.equals(id)) {
                        channelId = channel.channelId;
                    }
                }
            }

            if (channelId != 0) {
                favouritesIds.add(channelId);
                favouriteObjects.put(channelId, item);
            }
        }

        buildFavouriteChannelsList();

        cacheUtils.updateCacheExpireTime(CacheUtils.CacheName.user_data);
    }

    /**
     * Only telecasts that have already ended are queried for recordings. For example, one starting
     * at 1000 s and lasting 600 s is queried when now is past 1600. null entries are skipped in
     * both passes.
     */
    private void updateTelecastLocations(Telecast... telecasts) throws Exception {
        List<Long> ids = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;

        for (Telecast telecast : telecasts) {
            if (telecast == null) {
                continue;
            }

            if (now > telecast.date.toSeconds() + telecast.duration) {
                ids.add(telecast.id);
            }
        }

        LongSparseArray<TelecastLocationInfo> locations = loadRecords(ids);
        if (locations != null) {
            for (Telecast telecast : telecasts) {
                if (telecast == null) {
                    continue;
                }

                TelecastLocationInfo locationInfo = locations.get(telecast.id);
                if (locationInfo != null) {
                    this.telecastLocations.put(telecast.id, locationInfo);
                }
            }
        }
    }

    /**
     * Looks up, in one request, the distinct titles of locations without a server id that are not
     * yet mapped. Replies are matched to titles by position, so the response order must equal the
     * request order. Only non-zero ids are stored, and a failure is logged and ignored.
     */
    private void updateTitleMapping(MediaGuideApi api, List<MediaLocation> locations) {
        if (api == null) return;
        List<String> titles = Stream.of(locations)
                .filter(l -> l.channelId == 0 && l.title != null)
                .map(l -> l.title)
                .filter(title -> !this.titleToIdMapping.containsKey(title))
                .distinct()
                .toList();
        if (titles.isEmpty()) {
            return;
        }

        try {
            ChannelInfoResponse response = api.infosByTitles(new TitlesRequest(titles)).blockingGet();
            Stream.of(response.list).forEachIndexed((i, info) -> {
                if (info.channelId != 0) {
                    String title = titles.get(i);
                    titleToIdMapping.put(title, info.channelId);
                }
            });
        } catch (Exception ex) {
            Timber.w(ex);
        }
    }

    /**
     * The map is emptied before fetching, so a null reply leaves an empty but non-null map, which
     * counts as loaded.
     */
    private void updateUserPlaylists() throws Exception {
        if (userPlaylistsMap == null) {
            userPlaylistsMap = new HashMap<>();
        } else {
            userPlaylistsMap.clear();
        }

        List<BookmarkClass> items = UserData.getUserPlaylists();
        if (items == null) {
            return;
        }

        for (BookmarkClass item : items) {
            userPlaylistsMap.put(item.bookmark_url, item.bookmark_title);
        }
    }

    /**
     * Expects the channel id under the "id" key of the values.
     */
    @SuppressWarnings("unused")
    public boolean addAllowedChannel(ContentValues values) {
        long channelId = values.getAsLong("id");
        return allowedChannels.insert(channelId);
    }

    @SuppressWarnings({"unused", "ConstantConditions"})
    public boolean addFavouriteChannel(long channelId) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        Channel channel = channelsMap.get(channelId);

        CatalogueItemClass item = new CatalogueItemClass();
        item.catalogue_item_id = channelId > 0 ? String.valueOf(channelId) : channel.title;
        item.catalogue_id = channelId > 0 ? "channels" : "channels-by-titles";
        if (!UserData.addFavoriteChannel(context, item)) {
            return false;
        }

        favouritesIds.add(channelId);
        favouriteObjects.put(channelId, item);
        buildFavouriteChannelsList();
        return true;
    }

    /**
     * The existing PIN is cleared before the new one is added. The cache changes only on success.
     */
    public boolean addPinCode(String pin) throws Exception {
        UserData.clearPin();
        if (!UserData.addPinCode(pin)) {
            return false;
        }

        pinCodeCache = pin;
        return true;
    }

    /**
     * The server call comes first; the local map, keyed by location URL, is updated only when it
     * succeeds.
     */
    public boolean addUserPlaylist(ContentValues values) throws Exception {
        if (!(
                UserData.addUserPlaylist(
                        values.getAsString("title"),
                        values.getAsString("location")
                ))) {
            return false;
        }

        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        //noinspection ConstantConditions
        userPlaylistsMap.put(
                values.getAsString("location"),
                values.getAsString("title")
        );

        return true;
    }

    /**
     * Purchases are allowed only for a positive contractor id whose supported office idioms
     * include the current device class, TV or mobile.
     */
    public boolean allowPurchases(long contractorId) {
        boolean hasContractor = false;

        if (contractorId > 0) {
            Contractor contractor = ServiceLocator.getContractor(contractorId);
            if (Utils.isTV()) {
                hasContractor = contractor.supportedOfficeIdioms.contains(Contractor.SupportedOfficeIdioms.TV);
            } else {
                hasContractor = contractor.supportedOfficeIdioms.contains(Contractor.SupportedOfficeIdioms.MOBILE);
            }
        }

        return hasContractor;
    }

    /**
     * Each string is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
     * instead of returning false.
     */
    public boolean delAllowedChannel(String[] channelId) {
        if (channelId == null) {
            return false;
        }

        List<Long> ids = Stream.of(channelId).map(Long::valueOf).toList();
        return allowedChannels.removeAll(ids);
    }

    @SuppressWarnings("ConstantConditions")
    public boolean delFavouriteChannel(long channelId) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        CatalogueItemClass favorite = favouriteObjects.get(channelId);

        if (!UserData.delFavoriteChannel(context, favorite)) {
            return false;
        }

        favouritesIds.remove(channelId);
        favouriteObjects.remove(channelId);
        buildFavouriteChannelsList();

        return true;
    }

    /**
     * The server removes the playlist first; the local URL entry is dropped only on success.
     */
    public boolean delUserPlaylist(String url) throws Exception {
        if (!UserData.delUserPlaylist(url)) {
            return false;
        }

        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        userPlaylistsMap.remove(url);
        return true;
    }

    /**
     * Resolves each allowed id through getChannel. Ids missing from channelsMap and lookups that
     * throw are both dropped.
     */
    public List<Channel> getAllowedChannels() {
        return Stream.of(allowedChannels.ids())
                .map(id -> {
                    try {
                        return getChannel(id);
                    } catch (Exception ignored) {
                        return null;
                    }
                })
                .withoutNulls()
                .toList();
    }

    /**
     * Reads only telecastLocations; ids without a cached location are absent from the result.
     */
    public LongSparseArray<TelecastLocationInfo> getCachedLocations(long... telecastIds) {
        LongSparseArray<TelecastLocationInfo> map = new LongSparseArray<>();

        for (long id : telecastIds) {
            TelecastLocationInfo location = telecastLocations.get(id);
            if (location != null) {
                map.put(id, location);
            }
        }

        return map;
    }

    /**
     * Refreshes both caches first, so this call may block on a full rebuild.
     */
    public Channel getChannel(long channelId) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return channelsMap.get(channelId);
    }

    /**
     * Reads the number maps from the last rebuild without refreshing them.
     */
    public Channel getChannelByNumber(Integer number, String option) {
        switch (option) {
            case "porno":
                return pornoNumberMap.get(number);
            case "intersections":
                return intersectionsNumberMap.get(number);
            default:
                return channelsNumberMap.get(number);
        }
    }

    /**
     * Builds one date per day starting seven days back, which gives 11 dates normally and 9 for
     * intersection channels. For example, a regular channel gets today-7 through today+3. It
     * returns null when the channel has no schedule info. The timezone is the raw offset in
     * seconds, without daylight saving.
     */
    public List<DateTime> getChannelDates(long channelId) throws Exception {
        Channel channel = getChannel(channelId);
        long territoryId = channel.locations.get(0).territoryId;
        ChannelInfo info = getStoredChannelInfo(channelId, territoryId);
        if (info == null) {
            info = getChannelInfo(channelId, territoryId);
        }
        if (info == null || info.hasSchedule == 0) {
            return null;
        }

        int timezone = TimeZone.getDefault().getRawOffset() / 1000;

        int length = 3;
        if (intersectionsChannelsList.contains(channel)) {
            length = 1;
        }
        // Seven days back, today and the days ahead
        length += 8;

        Calendar date = Utils.getCalendar();
        date.add(Calendar.DAY_OF_MONTH, -7);

        List<DateTime> dates = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            DateTime dateTime = new DateTime();
            dateTime.year = date.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the +1.
            dateTime.month = date.get(Calendar.MONTH) + 1;
            dateTime.day = date.get(Calendar.DAY_OF_MONTH);
            dateTime.timezone = timezone;
            dates.add(dateTime);
            date.add(Calendar.DAY_OF_MONTH, 1);
        }

        return dates;
    }

    /**
     * Reads channelsMap without refreshing it.
     */
    public Channel getChannelFromCache(long channelId) {
        return channelsMap.get(channelId);
    }

    /**
     * A territory of 0 is resolved to the channel's preferred location. Only stored info is
     * returned; nothing is fetched.
     */
    public ChannelInfo getChannelInfo(long channelId, long territoryId) throws Exception {
        if (territoryId == 0) {
            Channel channel = getChannel(channelId);
            territoryId = channel.locations.get(0).territoryId;
        }
        return getStoredChannelInfo(channelId, territoryId);
    }

    /**
     * When any contractor account behind the channel's locations holds an expired token, the
     * channels cache is dropped and the channel is rebuilt once, and its new locations are
     * returned. Locations with a non-positive contractor id are not checked.
     */
    public List<MediaLocation> getChannelLocations(long channelId) throws Exception {
        Channel channel = getChannel(channelId);
        if (channel == null) {
            return null;
        }

        for (MediaLocation location : channel.locations) {
            long contractorId = location.contractorId;
            if (contractorId <= 0) {
                continue;
            }

            ContractorAuth auth = Auth.INSTANCE.getContractorAuth(contractorId);
            if (auth != null) {
                Account account = auth.currentAccount().blockingGet();
                if (account.getToken().isExpired()) {
                    cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);
                    channel = getChannel(channelId);
                    break;
                }
            }
        }

        return channel.locations;
    }

    /**
     * Returns the telecasts of date for the channel, or null when there is no schedule. Each
     * telecast gets a channel stub and is cached in telecastsMap. For telecasts that have ended,
     * recordings are requested only from contractors of locations marked hasRecords.
     */
    public List<Telecast> getChannelSchedule(long channelId, Calendar date, long territoryId) throws Exception {
        Channel channel = getChannel(channelId);
        if (territoryId == 0) {
            territoryId = channel.locations.get(0).territoryId;
        }

        ChannelInfo info = getChannelInfo(channelId, territoryId);
        if (info == null || info.hasSchedule == 0) {
            return null;
        }

        Schedule schedule = getSchedule(channelId, territoryId, date);
        if (schedule == null) {
            return null;
        }

        List<Telecast> telecasts = schedule.getTelecasts(date);
        if (telecasts == null || telecasts.isEmpty()) {
            return null;
        }

        List<Long> ids = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (Telecast telecast : telecasts) {
            if ((int) telecast.date.toSeconds() + telecast.duration < now) {
                ids.add(telecast.id);
            }

            if (telecast.channel == null) {
                telecast.channel = new Telecast.Channel();
                telecast.channel.channelId = channelId;
            }

            this.telecastsMap.put(telecast.id, telecast);
        }

        if (ids.size() > 0) {
            LongSparseArray<TelecastLocationInfo> locations = new LongSparseArray<>();
            Set<Long> contractorIds = new HashSet<>();

            for (MediaLocation location : channel.locations) {
                if (location.hasRecords) {
                    contractorIds.add(location.contractorId);
                }
            }

            for (Long id : contractorIds) {
                LongSparseArray<TelecastLocationInfo> records = loadRecords(id, ids);
                combineSparseArrays(locations, records);
            }

            for (Telecast telecast : telecasts) {
                TelecastLocationInfo location = locations.get(telecast.id);
                if (location != null) {
                    this.telecastLocations.put(telecast.id, location);
                }
            }
        }

        return telecasts;
    }

    /**
     * Passing territory 0 returns the info stored under the smallest territory key.
     */
    public String getChannelTitle(long channelId) {
        ChannelInfo info = getStoredChannelInfo(channelId, 0);
        return info == null ? null : info.title;
    }

    /**
     * null returns the main list; the named options return their lists and unknown options return
     * null. Each call returns a copy.
     */
    public List<Channel> getChannels(String withOption) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        if (withOption == null) {
            return new ArrayList<>(channelsList);
        }

        switch (withOption) {
            case "favourite":
                return new ArrayList<>(favouriteChannelsList);
            case "porno":
                return new ArrayList<>(pornoChannelsList);
            case "intersections":
                return new ArrayList<>(intersectionsChannelsList);
            case "all_mobile":
                return new ArrayList<>(allChannelsList);
            case "hd":
                return new ArrayList<>(hdChannelsList);
            default:
                return null;
        }
    }

    public Contractor getContractor(long id) {
        return ServiceLocator.getContractor(id);
    }

    /**
     * A territory of 0 is resolved from the channel's preferred location. The result is taken with
     * currentOnly set to true.
     */
    public Telecast getCurrentTelecast(long channelId, long territoryId) throws Exception {
        if (territoryId == 0) {
            Channel channel = getChannel(channelId);
            territoryId = channel.locations.get(0).territoryId;
        }

        updateCurrentTelecastIfNeed(channelId, territoryId);
        return getStoredCurrentTelecast(channelId, territoryId, true);
    }

    /**
     * Fetches the current telecasts of all channels in one request and records each one as its
     * schedule's current telecast. A failed request returns an empty list, and channels without a
     * current telecast are omitted.
     */
    public List<Telecast> getCurrentTelecasts(List<Long> channelsIds, long territoryId)
            throws Exception {

        List<Telecast> list = new ArrayList<>();
        MediaGuideApi api = ServiceLocator.mediaGuide();
        if (api == null) {
            return list;
        }

        List<ChannelInfo> response;
        try {
            ChannelInfoResponse channelsInfoResponse = api.channelsInfo(
                    TextUtils.join(",", channelsIds), "currentTelecast", territoryId).blockingGet();
            response = channelsInfoResponse.list;
        } catch (Exception ex) {
            ex.printStackTrace();
            return list;
        }

        for (ChannelInfo info : response) {
            Telecast telecast = info.currentTelecast;
            if (telecast != null) {
                if (telecast.channel == null) {
                    telecast.channel = new Telecast.Channel();
                    telecast.channel.channelId = info.channelId;
                }
                telecastsMap.put(telecast.id, telecast);
                getSchedule(info.channelId, territoryId).setCurrentTelecast(telecast);
                list.add(telecast);
            }
        }

        return list;
    }

    /**
     * With loadMore true the next page is appended; with false the season is reloaded from the
     * first page.
     */
    public List<SeriesEpisode> getEpisodesList(long seriesId, int season, boolean loadMore) {
        loadEpisodesList(seriesId, season, loadMore);

        Map<Integer, List<SeriesEpisode>> seasons = seriesEpisodes.get(seriesId);
        if (seasons == null) {
            return new ArrayList<>();
        }

        List<SeriesEpisode> episodes = seasons.get(season);
        if (episodes == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(episodes);
    }

    @SuppressWarnings("unused")
    List<Channel> getFavouriteChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(favouriteChannelsList);
    }

    /**
     * Loads the next page of 35 items.
     */
    public RubricTelecastCacheObj getMoreRubricItems(long rubricId, String option) throws Exception {
        return getMoreRubricItems(rubricId, option, 35);
    }

    public RubricTelecastCacheObj getMoreRubricItems(long rubricId, String option, int batch) throws Exception {
        return getMoreRubricTelecasts(rubricId, option, false, batch);
    }

    /**
     * Loads one page of rubric items. The offset is the number of entries in orderedContent, which
     * counts items of every type. For example, after one page of 35 the next request starts at 35.
     * reload, or a missing cache, resets the entry first. noMoreData is set when itemsSkipped plus
     * batch reaches totalCount, so 35 + 35 against a total of 60 ends paging. Errors are printed
     * and the partial result is still returned.
     */
    public RubricTelecastCacheObj getMoreRubricTelecasts(long rubricId, String option, boolean reload, int batch) throws Exception {
        HashMap<String, RubricTelecastCacheObj> map = rubricOptionTelecastsMap.get(rubricId);
        if (map == null) {
            // A new map is stored in rubricOptionTelecastsMap only on the reset path below. An
            // existing result already lives in a stored map.
            map = new HashMap<>();
        }

        String key = cacheKey(option);
        RubricTelecastCacheObj result = map.get(key);
        List<Telecast> telecasts = null;

        if (result != null) {
            telecasts = result.telecasts;
        } else {
            result = new RubricTelecastCacheObj();
        }

        try {
            int offset = 0;

            if (telecasts == null || reload) {
                telecasts = new ArrayList<>();
                result.telecasts = telecasts;
                result.channels.clear();
                result.orderedContent.clear();
                result.loadTime = System.currentTimeMillis() / 1000;

                map.put(key, result);
                rubricOptionTelecastsMap.put(rubricId, map);
            } else {
                offset = result.orderedContent.size();
            }

            CatalogueApi api = ServiceLocator.catalogue();
            SelectionPage<CatalogueItem> response = api.items(rubricId, batch, offset, option).blockingGet();

            if (response.itemsSkipped + batch >= response.totalCount) {
                result.noMoreData = true;
            }

            List<Long> tids = new ArrayList<>();
            List<Long> cids = new ArrayList<>();
            List<Long> mids = new ArrayList<>();
            List<Long> sids = new ArrayList<>();
            Map<Long, Integer> viewsCounts = new HashMap<>();

            // Each item adds a typed placeholder in server order; only the four guide types
            // handled here enter orderedContent.
            for (CatalogueItem item : response.items) {
                if (item.guideType == CatalogueItem.MediaGuideType.FRAGMENT) {
                    tids.add(item.id);
                    result.orderedContent.put(item.id, new ContentInfo(ContentType.TELECAST));
                    if (item.selectionAttributes != null) {
                        viewsCounts.put(item.id, item.selectionAttributes.viewsCount);
                    }
                } else if (item.guideType == CatalogueItem.MediaGuideType.CHANNEL) {
                    cids.add(item.id);
                    result.orderedContent.put(item.id, new ContentInfo(ContentType.CHANNEL));
                } else if (item.guideType == CatalogueItem.MediaGuideType.MOVIE) {
                    mids.add(item.id);
                    result.orderedContent.put(item.id, new ContentInfo(ContentType.MOVIE));
                } else if (item.guideType == CatalogueItem.MediaGuideType.SERIES
                        || item.guideType == CatalogueItem.MediaGuideType.TV_SHOW) {
                    sids.add(item.id);
                    result.orderedContent.put(item.id, new ContentInfo(ContentType.SERIES));
                }
            }

            // These two lists are replaced by the items of this page.
            result.moviesList = loadMoviesById(mids);
            result.seriesList = loadSeriesById(sids);

            // Channel matches come from the main and intersection lists only, so porno channels
            // never appear in rubric results.
            for (Channel channel : getChannels(null)) {
                if (cids.contains(channel.channelId)) {
                    result.channels.add(channel);
                }
            }
            for (Channel channel : getIntersectionsChannels()) {
                if (cids.contains(channel.channelId)) {
                    result.channels.add(channel);
                }
            }

            if (!tids.isEmpty()) {
                //Получаем ссылки на телекасты
                LongSparseArray<TelecastLocationInfo> locations = loadRecords(tids);

                //Получаем сами телекасты
                String guides = TextUtils.join(",", tids);
                MediaGuideApi mediaGuideApi = ServiceLocator.mediaGuide();
                TelecastsResponse telecastsResponse = mediaGuideApi.telecasts(guides).blockingGet();
                List<Telecast> list = telecastsResponse.telecasts;

                if (list != null) {
                    List<Long> channelIds = new ArrayList<>();

                    for (Telecast telecast : list) {
                        TelecastLocationInfo locationInfo = locations.get(telecast.id);
                        if (locationInfo != null) {
                            this.telecastLocations.put(telecast.id, locationInfo);
                            // viewsCount is set only for telecasts with a recording location.
                            if (viewsCounts.size() > 0) {
                                telecast.viewsCount = viewsCounts.get(telecast.id);
                            } else {
                                telecast.viewsCount = 0;
                            }
                        }

                        // Telecast channels are checked for stored info only when some info has
                        // already been loaded. Missing ones are fetched without a territory and
                        // saved under territory 0.
                        if (channelsInfoMap.size() > 0) {
                            LongSparseArray<ChannelInfo> infos = channelsInfoMap.get(telecast.channel.channelId);
                            ChannelInfo channelInfo = null;

                            if (infos != null) {
                                channelInfo = infos.valueAt(0);
                                if (channelInfo == null && infos.size() > 1) {
                                    channelInfo = infos.valueAt(1);
                                }
                            }
                            if (channelInfo == null) {
                                channelIds.add(telecast.channel.channelId);
                            }
                        }
                    }

                    if (channelIds.size() > 0) {
                        try {
                            guides = TextUtils.join(",", channelIds);
                            String what = "title,logoURL,hasSchedule,ageRestriction,categories,rubrics";

                            ChannelInfoResponse infoResponse = mediaGuideApi.channelsInfo(
                                    guides, what, null).blockingGet();

                            for (ChannelInfo info : infoResponse.list) {
                                _saveChannelInfo(info, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    telecasts.addAll(list);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        resolveOrderedIds(result);
        return result;
    }

    /**
     * Returns null when the catalogue has no such movie or the request fails.
     */
    public Movie getMovieById(long movieId) {
        List<Movie> list = loadMoviesById(Collections.singletonList(movieId));

        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Always asks the media locator of contractor 2.
     */
    public List<MovieLocationInfo> getMovieLocations(long movieId) {
        return loadMovieLocations(2, movieId);
    }

    /**
     * With loadMore true the next page is appended; otherwise the selection is reloaded from the
     * first page.
     */
    public List<Movie> getMoviesList(long selectionId, boolean loadMore) {
        loadMoviesList(selectionId, loadMore);

        List<Movie> list = movies.get(selectionId);
        if (list == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(list);
    }

    /**
     * For a known channel, the neighbours come from the schedule: the telecast covering five
     * seconds before the start, and the one starting at the end. For example, a start of 1000 s
     * with a duration of 600 s looks up 995 and 1600. Otherwise channelId is treated as a rubric
     * id, and for STORIES rubrics the neighbours come from a cached page. A previous item needs a
     * recording; a next item without one is kept only while it is on air.
     */
    public Telecast[] getNavigationItems(long channelId, long telecastId) throws Exception {
        Telecast previous = null;
        Telecast next = null;

        Channel channel = getChannel(channelId);
        if (channel != null) {
            long territoryId = channel.locations.get(0).territoryId;
            Telecast telecast = getTelecastItem(telecastId);
            Schedule schedule = telecast == null ? null : getSchedule(channelId, territoryId, telecast.date.toCalendar());

            if (schedule != null) {
                previous = schedule.find(telecast.date.toSeconds() - 5);
                next = schedule.find(telecast.date.toSeconds() + telecast.duration);
            }

            updateTelecastLocations(previous, next);
        } else {
            Rubricator rubricator = rubricatorRepo.data().blockingFirst();
            Rubric rubric = rubricator.findById(channelId);

            if (rubric != null && rubric.uiHint != null && rubric.uiHint == Rubric.UiHintType.STORIES) {
                HashMap<String, RubricTelecastCacheObj> map = rubricOptionTelecastsMap.get(channelId);
                if (map != null) {
                    // Uses whichever cached option page the HashMap iterates first.
                    RubricTelecastCacheObj obj = map.values().iterator().next();
                    // Last telecast with a location before the current one, then the first one after it
                    Telecast candidate = null;
                    boolean found = false;
                    // candidate holds the last telecast with a location before the current one.
                    // After the current one is found, it holds the first located telecast after
                    // it.
                    for (Telecast telecast : obj.telecasts) {
                        if (found && candidate != null) {
                            break;
                        }
                        TelecastLocationInfo info = telecastLocations.get(telecast.id);
                        if (telecast.id == telecastId) {
                            previous = candidate;
                            candidate = null;
                            found = true;
                        } else if (info != null) {
                            candidate = telecast;
                        }
                    }
                    if (found && candidate != null) {
                        next = candidate;
                    }
                }
            }
        }

        if (previous != null && telecastLocations.get(previous.id) == null) {
            previous = null;
        }

        if (next != null && telecastLocations.get(next.id) == null) {
            long timestamp = System.currentTimeMillis() / 1000;
            long startTime = next.date.toSeconds();
            long endtime = startTime + next.duration;
            boolean isCurrFragment = startTime < timestamp && endtime > timestamp;

            if (!isCurrFragment) {
                next = null;
            }
        }

        return new Telecast[]{previous, next};
    }

    /**
     * Starts after the current channel, or after index 0 when the current id is not found, and
     * searches forward for a channel with no denied location. If none is found, it wraps around
     * from the start. For example, with five channels and the current one at index 4, the search
     * starts at 0. Id 0 returns the first channel unchecked. It returns null when every channel is
     * denied.
     */
    public Channel getNextChannel(long currentChannelId, boolean favouritesOnly) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();
        List<Channel> channels = favouritesOnly ? getFavouriteChannels() : getChannels(null);

        if (channels.size() == 0) {
            return null;
        }

        int length = channels.size();

        if (currentChannelId == 0) {
            return channels.get(0);
        }

        int index = 0;
        for (int i = 0; i < length; i++) {
            Channel channel = channels.get(i);
            if (channel.channelId == currentChannelId) {
                index = i;
                break;
            }
        }

        Channel next = null;
        for (int i = (index + 1) % length; i < length; i++) {
            Channel channel = channels.get(i);
            boolean isDenied = false;

            for (MediaLocation location : channel.locations) {
                if (location.access == MediaLocation.Access.denied) {
                    isDenied = true;
                    break;
                }
            }

            if (!isDenied) {
                next = channel;
                break;
            }
        }

        if (next == null) {
            for (int i = 0; i < length; i++) {
                Channel channel = channels.get(i);
                boolean isDenied = false;

                for (MediaLocation location : channel.locations) {
                    if (location.access == MediaLocation.Access.denied) {
                        isDenied = true;
                        break;
                    }
                }

                if (!isDenied) {
                    next = channel;
                    break;
                }
            }
        }

        return next;
    }

    /**
     * A non-empty result is cached. When the server holds no PIN, null is returned and the server
     * is asked again on the next call.
     */
    public String getPinCode() throws Exception {
        if (pinCodeCache == null) {
            List<CatalogueItemClass> items = UserData.getPinCode();
            if (items.size() > 0) {
                pinCodeCache = items.get(0).catalogue_item_id;
            }
        }

        return pinCodeCache;
    }

    /**
     * Mirrors getNextChannel backwards. Id 0 or an unknown id returns the last channel without
     * checking access. Otherwise it scans down from the previous index and wraps from the end. For
     * example, with the current channel at index 0 the scan starts at the last index.
     */
    public Channel getPrevChannel(long currentChannelId, boolean favouritesOnly) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();
        List<Channel> channels = favouritesOnly ? getFavouriteChannels() : getChannels(null);

        if (channels.size() == 0) {
            return null;
        }

        int length = channels.size();

        if (currentChannelId == 0) {
            return channels.get(length - 1);
        }

        int index = length;
        for (int i = 0; i < length; i++) {
            Channel channel = channels.get(i);
            if (channel.channelId == currentChannelId) {
                index = i;
                break;
            }
        }

        if (index == length) {
            return channels.get(length - 1);
        }

        Channel prev = null;

        for (int i = ((index - 1) + length) % length; i >= 0; i--) {
            Channel channel = channels.get(i);
            boolean isDenied = false;

            for (MediaLocation location : channel.locations) {
                if (location.access == MediaLocation.Access.denied) {
                    isDenied = true;
                    break;
                }
            }

            if (!isDenied) {
                prev = channel;
                break;
            }
        }

        if (prev == null) {
            for (int i = length - 1; i >= 0; i--) {
                Channel channel = channels.get(i);
                boolean isDenied = false;

                for (MediaLocation location : channel.locations) {
                    if (location.access == MediaLocation.Access.denied) {
                        isDenied = true;
                        break;
                    }
                }

                if (!isDenied) {
                    prev = channel;
                    break;
                }
            }
        }

        return prev;
    }

    /**
     * The cache is checked before the id, and a missing item is not cached, so failed lookups are
     * retried on the next call.
     */
    public List<Rubric> getRelatedRubrics(long telecastId) throws Exception {
        List<Rubric> rubrics = relatedRubricCache.get(telecastId);
        if (rubrics != null) {
            return rubrics;
        }

        if (telecastId <= 0) {
            return null;
        }

        String what = "id,guide_type,selection_attributes,related_rubrics,title";

        CatalogueApi api = ServiceLocator.catalogue();
        SelectionPage<CatalogueItem> response = api.items(telecastId, what).blockingGet();

        CatalogueItem item = null;
        if (response.items != null && !response.items.isEmpty()) {
            item = response.items.get(0);
        }

        if (item == null) {
            return null;
        }

        relatedRubricCache.put(telecastId, item.relatedRubrics);
        return item.relatedRubrics;
    }

    public RubricTelecastCacheObj getRubricItems(long rubricId, String option) throws Exception {
        return getRubricItems(rubricId, option, 35);
    }

    /**
     * Loads fresh when nothing is cached for the rubric. It reloads from the start when the
     * option's page is missing, never loaded or older than 20 * 60 = 1200 seconds; otherwise it
     * returns the cached page.
     */
    public RubricTelecastCacheObj getRubricItems(long rubricId, String option, int batch) throws Exception {
        RubricTelecastCacheObj result;
        HashMap<String, RubricTelecastCacheObj> map = rubricOptionTelecastsMap.get(rubricId);
        if (map == null) {
            return getMoreRubricItems(rubricId, option, batch);
        }

        result = map.get(cacheKey(option));

        long now = System.currentTimeMillis() / 1000;

        if (result == null || result.telecasts == null || now - result.loadTime > 20 * 60) {
            result = getMoreRubricTelecasts(rubricId, option, true, batch);
        }

        return result;
    }

    public Series getSeriesById(long seriesId) {
        List<Series> list = loadSeriesById(Collections.singletonList(seriesId));

        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    public List<Series> getSeriesList(long selectionId, boolean loadMore) {
        loadSeriesList(selectionId, loadMore);

        List<Series> list = seriesList.get(selectionId);
        if (list == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(list);
    }

    /**
     * LongSparseArray keeps keys sorted, so territory 0 returns the entry with the smallest
     * territory key. That is the territory-0 entry whenever one exists.
     */
    public ChannelInfo getStoredChannelInfo(long channelId, long territoryId) {
        LongSparseArray<ChannelInfo> info = channelsInfoMap.get(channelId);
        if (info != null) {
            if (territoryId == 0) {
                return info.valueAt(0);
            }

            return info.get(territoryId);
        }

        return null;
    }

    /**
     * Reads only the cached schedule; the schedule is created empty if it is missing.
     */
    public Telecast getStoredCurrentTelecast(long channelId, long territoryId, boolean currentOnly) {
        Schedule schedule = getSchedule(channelId, territoryId);
        return schedule.getCurrentTelecast(currentOnly);
    }

    /**
     * Serves from telecastsMap and otherwise fetches and caches the telecast. Only HTTP and parse
     * errors are caught and turned into null; other exceptions propagate.
     */
    public Telecast getTelecastItem(long telecastId) throws Exception {
        if (telecastId <= 0) {
            return null;
        }

        Telecast telecast = telecastsMap.get(telecastId);
        if (telecast == null) {
            try {
                MediaGuideApi api = ServiceLocator.mediaGuide();
                if (api == null) {
                    return null;
                }

                TelecastsResponse response = api.telecasts(String.valueOf(telecastId)).blockingGet();
                List<Telecast> list = response.telecasts;

                if (list == null || list.isEmpty()) {
                    telecast = null;
                } else {
                    telecast = list.get(0);
                }

                if (telecast != null) {
                    telecastsMap.put(telecastId, telecast);
                }
            } catch (HttpException | BaseAPI.ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return telecast;
    }

    /**
     * Looks in the cached schedule first, then loads the three days around the given time. A
     * territory of 0 is resolved from the channel's preferred location.
     */
    public Telecast getTelecastItemByTime(long channelId, long seconds, long territoryId)
            throws Exception {

        if (territoryId == 0) {
            Channel channel = getChannel(channelId);
            territoryId = channel.locations.get(0).territoryId;
        }

        Schedule schedule = getSchedule(channelId, territoryId);
        Telecast telecast = schedule.find(seconds);

        if (telecast != null) {
            return telecast;
        }

        Calendar cal = Utils.getCalendar();
        cal.setTimeInMillis(seconds * 1000);
        schedule = getSchedule(channelId, territoryId, cal);

        if (schedule == null) {
            return null;
        }

        return schedule.find(seconds);
    }

    public TelecastLocationInfo getTelecastLocations(long telecastId) throws Exception {
        return getTelecastLocations(telecastId, false);
    }

    /**
     * With the flag true, only the cached location is returned. With false, all media locators are
     * queried and a found location is cached and returned; otherwise the result is null.
     */
    public TelecastLocationInfo getTelecastLocations(long telecastId, boolean isIgnoreCache) throws Exception {
        if (isIgnoreCache) {
            return telecastLocations.get(telecastId);
        }

        LongSparseArray<TelecastLocationInfo> locations = loadRecords(Arrays.asList(telecastId));
        if (locations != null && locations.get(telecastId) != null) {
            TelecastLocationInfo info = locations.get(telecastId);
            if (info != null) {
                this.telecastLocations.put(telecastId, info);
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getUserPlayists() throws Exception {
        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        return userPlaylistsMap;
    }

    /**
     * Expires the channels cache, invalidates the rubricator and drops all rubric pages. The
     * category lists are emptied immediately, while channelsList and channelsMap keep serving
     * until the next rebuild. With userDataInvalidate, favourites and playlists are also discarded
     * and reloaded on next use.
     */
    public void invalidate(boolean userDataInvalidate) {
        cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);
        rubricatorRepo.invalidate();

        if (userDataInvalidate) {
            cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.user_data);
            favouriteChannelsList.clear();
            favouritesIds.clear();
            favouriteObjects.clear();
            userPlaylistsMap = null;
        }

        hdChannelsList.clear();
        efirChannelsList.clear();
        informChannelsList.clear();
        razvlekChannelsList.clear();
        poznavChannelsList.clear();
        detskieChannelsList.clear();
        sportChannelsList.clear();
        filmoChannelsList.clear();
        musicChannelsList.clear();
        regionChannelsList.clear();
        drugieChannelsList.clear();
        intersectionsChannelsList.clear();

        rubricOptionTelecastsMap.clear();
    }

    /**
     * Refreshes only favourites, so title-based favourites resolve against the channelsList
     * currently held.
     */
    public boolean isFavourite(long channelId) throws Exception {
        updateFavouriteChannelsIfExpire();
        return favouritesIds.contains(channelId);
    }

    /**
     * The next playlist load for this contractor bypasses the server cache; safeLoadLocations
     * clears the flag after that load.
     */
    void preventServerCacheOnce(long contractorId) {
        ignoreServerCache.add(contractorId);
    }

    /**
     * Only a changed age expires the channels cache, so repeated calls with the same value do not
     * trigger rebuilds.
     */
    public void setAge(int age) {
        if (this.age != age) {
            this.age = age;
            cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public boolean updateUserPlaylist(String url, ContentValues values) throws Exception {
        String title = values.getAsString("title");
        if (!UserData.updateUserPlaylist(title, url)) {
            return false;
        }

        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        userPlaylistsMap.put(url, title);

        return true;
    }

    /**
     * loadTime is in epoch seconds. orderedContent keeps server order and
     * doubles as the paging offset.
     */
    @SuppressWarnings("CanBeFinal")
    public class RubricTelecastCacheObj {
        long loadTime;

        List<Telecast> telecasts;
        List<Channel> channels = new ArrayList<>();
        List<Movie> moviesList = new ArrayList<>();
        List<Series> seriesList = new ArrayList<>();
        LinkedHashMap<Long, ContentInfo> orderedContent = new LinkedHashMap<>();
        boolean noMoreData = false;
    }
}
