/*
 * A content provider that serves TV channels, schedules, telecasts, contractors, playlists,
 * favourites, the pin code, rubric and search results, and movies and series as cursors under one
 * authority. onCreate builds one TvContentProviderData and a UriMatcher that maps path patterns to
 * integer codes; query, insert, update and delete each match the URI and switch on that code.
 * Reads ask the data object and copy its results into cursors, and many cases catch exceptions so
 * a failed load returns an empty cursor. Writes change the data and then call notifyChange on the
 * channels and last_channels URIs, so cursors registered on those URIs get told to reload. The age
 * filter set by one query stays on the shared data object and applies to later reads.
 */
package ru.cn.api.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cn.ad.DorvolioAds;
import ru.cn.api.ServiceLocator;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.EpisodesItemCursor;
import ru.cn.api.provider.cursor.MatrixCursorEx;
import ru.cn.api.provider.cursor.MoviesItemCursor;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.api.provider.cursor.SearchContentCursor;
import ru.cn.api.provider.cursor.SeriesItemCursor;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.ContractorImage;
import ru.cn.api.registry.replies.Service;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.DateTime;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.domain.KidsObject;
import ru.cn.domain.LastChannel;
import ru.cn.utils.Utils;

public final class TvContentProvider extends ContentProvider {
	private final static String TAG = "TvContentProvider";

	/**
	 * Every pattern registered in onCreate and every notification URI built in insert and delete
	 * uses this authority, so a URI with any other authority never matches and reaches the default
	 * branch.
	 */
	private static final String AUTHORITY = "ru.cn.api.atw";

	/**
	 * Built in onCreate; each of query, insert, update and delete uses it to turn a URI into one
	 * of the codes below.
	 */
	private UriMatcher uriMatcher;
	/**
	 * The one data object behind every call. It holds caches and state such as the age filter, so
	 * calls made through this provider share it.
	 */
	private TvContentProviderData data;

	/**
	 * Codes returned by uriMatcher.match and switched on in all four operations. Each pattern
	 * needs a code that no other pattern uses, unless both patterns lead to the same case, as the
	 * two allowed-channels patterns do.
	 */
	private static final int URI_TYPE_PLAYLISTS = 1;
	private static final int URI_TYPE_CHANNELS = 2;
	private static final int URI_TYPE_LAST_CHANNELS = 3;
	private static final int URI_TYPE_CHANNEL = 4;
	private static final int URI_TYPE_LOCATIONS = 5;
	private static final int URI_TYPE_NEXT_CHANNEL = 6;
	private static final int URI_TYPE_PREV_CHANNEL = 7;
	private static final int URI_TYPE_DATES = 8;
	private static final int URI_TYPE_SCHEDULE = 9;
	private static final int URI_TYPE_TELECAST_INFO = 10;
	private static final int URI_TYPE_TELECAST_BY_TIME = 11;
	private static final int URI_TYPE_SCHEDULE_LOCATION = 12;
	private static final int URI_TYPE_CLEAR_CACHE = 13;
	private static final int URI_TYPE_FAVOURITE_CHANNELS = 14;
	private static final int URI_TYPE_CONTRACTOR = 15;
	private static final int URI_TYPE_CONTRACTOR_CURRENT = 16;
	private static final int URI_TYPE_CHANNEL_BY_NUMBER = 17;
	private static final int URI_TYPE_PIN_CODE = 18;
	private static final int URI_TYPE_RUBRICATOR = 21;
	private static final int URI_TYPE_SEARCH = 22;
	private static final int URI_TYPE_RUBRICATOR_RELATED = 23;
	private static final int URI_TYPE_CURRENT_TELECASTS = 24;
	private static final int URI_TYPE_NAVIGATION = 25;
	private static final int URI_TYPE_LAST_CHANNEL = 26;
	private static final int URI_TYPE_CONTENT_PROVIDER = 27;
	private static final int URI_TYPE_ALLOWED_CHANNELS = 28;
	private static final int URI_TYPE_MOVIES = 29;
	private static final int URI_TYPE_MOVIE_LOCATIONS = 30;
	private static final int URI_TYPE_SERIES = 31;
	private static final int URI_TYPE_EPISODES = 32;
	private static final int URI_TYPE_MOVIE_BY_ID = 33;
	private static final int URI_TYPE_SERIES_BY_ID = 34;

	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");

		// Created before the matcher, so any URI that matches already has a data object to read
		// from.
		data = new TvContentProviderData(getContext());

		// With NO_MATCH as the root code, an unknown URI matches to -1. Every switch has a default
		// branch that throws IllegalArgumentException for it.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AUTHORITY, "playlists", URI_TYPE_PLAYLISTS);
		uriMatcher.addURI(AUTHORITY, "channels", URI_TYPE_CHANNELS);
		uriMatcher.addURI(AUTHORITY, "channels/next/*", URI_TYPE_NEXT_CHANNEL);
		uriMatcher.addURI(AUTHORITY, "channels/prev/*", URI_TYPE_PREV_CHANNEL);
		uriMatcher.addURI(AUTHORITY, "channels/locations/*", URI_TYPE_LOCATIONS);
		uriMatcher.addURI(AUTHORITY, "channels/current_telecasts", URI_TYPE_CURRENT_TELECASTS);
		// The wildcard accepts any text, but the channel case reads it with ContentUris.parseId. A
		// segment that is not a number therefore throws NumberFormatException, and nothing catches
		// it.
		uriMatcher.addURI(AUTHORITY, "channels/*", URI_TYPE_CHANNEL);
		// The number is a channel id. The current telecast id comes from the "telecast" query
		// parameter.
		uriMatcher.addURI(AUTHORITY, "navigation/#", URI_TYPE_NAVIGATION);
		uriMatcher.addURI(AUTHORITY, "last_channels", URI_TYPE_LAST_CHANNELS);
		uriMatcher.addURI(AUTHORITY, "last_channel", URI_TYPE_LAST_CHANNEL);
		// The number is a channel id. Its dates are listed in the dates case.
		uriMatcher.addURI(AUTHORITY, "dates/#", URI_TYPE_DATES);
		uriMatcher.addURI(AUTHORITY, "schedule/locations/#", URI_TYPE_SCHEDULE_LOCATION);
		uriMatcher.addURI(AUTHORITY, "schedule/#", URI_TYPE_TELECAST_INFO);
		uriMatcher.addURI(AUTHORITY, "schedule/time/#", URI_TYPE_TELECAST_BY_TIME);
		uriMatcher.addURI(AUTHORITY, "schedule/*/#", URI_TYPE_SCHEDULE);
		uriMatcher.addURI(AUTHORITY, "clear_cache", URI_TYPE_CLEAR_CACHE);
		// The wildcard segment is parsed as a long by insert and delete. Only numeric channel ids
		// work there.
		uriMatcher.addURI(AUTHORITY, "favourite_channels/*", URI_TYPE_FAVOURITE_CHANNELS);
		// Both patterns map to one code, so the bare path and the path with a numeric suffix
		// behave the same.
		uriMatcher.addURI(AUTHORITY, TvContentProviderContract.queryAllowedChannels,
				URI_TYPE_ALLOWED_CHANNELS);
		uriMatcher.addURI(AUTHORITY, TvContentProviderContract.queryAllowedChannels + "/#",
				URI_TYPE_ALLOWED_CHANNELS);
		uriMatcher.addURI(AUTHORITY, "contractor/#", URI_TYPE_CONTRACTOR);
		uriMatcher.addURI(AUTHORITY, "contractor", URI_TYPE_CONTRACTOR_CURRENT);
		uriMatcher.addURI(AUTHORITY, "content_providers", URI_TYPE_CONTENT_PROVIDER);
		// The number is a channel's position number, not its id. The query case casts it to int.
		uriMatcher.addURI(AUTHORITY, "channel_by_number/#", URI_TYPE_CHANNEL_BY_NUMBER);
		uriMatcher.addURI(AUTHORITY, "user_pin_code", URI_TYPE_PIN_CODE);
		uriMatcher.addURI(AUTHORITY, "rubricator/related/#", URI_TYPE_RUBRICATOR_RELATED);
		uriMatcher.addURI(AUTHORITY, "rubricator/items/#", URI_TYPE_RUBRICATOR);
		uriMatcher.addURI(AUTHORITY, "rubricator/search_items/#", URI_TYPE_SEARCH);
		uriMatcher.addURI(AUTHORITY, "movies/#", URI_TYPE_MOVIES);
		uriMatcher.addURI(AUTHORITY, "movie_by_id/#", URI_TYPE_MOVIE_BY_ID);
		uriMatcher.addURI(AUTHORITY, "movie_locations/#", URI_TYPE_MOVIE_LOCATIONS);
		uriMatcher.addURI(AUTHORITY, "series/#", URI_TYPE_SERIES);
		uriMatcher.addURI(AUTHORITY, "series_by_id/#", URI_TYPE_SERIES_BY_ID);
		// The first number is the series id and the second is the season. The episodes case reads
		// them from the last two path segments.
		uriMatcher.addURI(AUTHORITY, "episodes/#/#", URI_TYPE_EPISODES);

		// Returning true reports that the provider loaded successfully. Nothing is fetched here;
		// the data object loads on demand.
		return true;
    }

    /**
     * Dispatches on the matched code and builds a cursor for it. The method is synchronized, so
     * two queries never run their setAge and getChannels steps against the shared data object at
     * the same time. A URI that does not match throws IllegalArgumentException.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		Context context = getContext();

		// Read once per query, but only the last_channel case uses it, to choose which stored last
		// channel to read.
		boolean kidsMode = KidsObject.isKidsMode(context);

		Log.d(TAG, "query, " + uri.toString());

		int uriType = uriMatcher.match(uri);
		// Age filter shared by the channel-list cases. It is -1 when the URI has no "age_filter"
		// parameter.
		int age;

		switch (uriType) {
		case URI_TYPE_PLAYLISTS:
			// The map key is the playlist location and the value is its title, so each row is
			// [null id, title, location].
			String[] columns = new String[] { "_id", "title", "location" };

			MatrixCursor userPlaylistsCursor = new MatrixCursorEx(columns);

			try {
				Map<String, String> userPlaylists = data.getUserPlayists();

				for (Map.Entry<String, String> entry : userPlaylists.entrySet()) {
					userPlaylistsCursor.addRow(new Object[] { null, entry.getValue(), entry.getKey() });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The insert, update and delete branches for playlists call notifyChange on this URI,
			// so the cursor returned here gets told to reload.
			userPlaylistsCursor.setNotificationUri(context.getContentResolver(), uri);

			return userPlaylistsCursor;
		case URI_TYPE_CHANNELS:
			age = -1;

			String age_filter = uri.getQueryParameter("age_filter");
			if (age_filter != null) {
				// Integer.valueOf throws NumberFormatException for a value that is not a number.
				// It sits outside any try, so the exception reaches the caller.
				age = Integer.valueOf(age_filter);
			}
			// The age stays set on the shared data object after this query, so later calls made
			// without a filter still use it until the next setAge.
			data.setAge(age);

			List<Channel> channels = null;

			try {
				// The caller's selection is passed through unchanged. A failure leaves channels
				// null, and an empty cursor is returned.
				channels = data.getChannels(selection);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ChannelCursor cursor = new ChannelCursor();

			if (channels != null) {
				// Boolean keys sort false before true, so channels whose favourite flag is set
				// come first. This sort value is spelled "favorite", while next/prev use the
				// selection "favourite".
				if ("favorite".equals(sortOrder)) {
					channels = Stream.of(channels).sortBy(channel -> !isFavorite(channel.channelId)).toList();
				}

				for (Channel channel : channels) {
					populateChannelCursor(cursor, channel, false);
				}
			}

			cursor.setNotificationUri(context.getContentResolver(), uri);

			return cursor;
		case URI_TYPE_LAST_CHANNELS:
			// Same age handling as the channel list. The filter is set before both channel reads
			// below.
			age = -1;

			String age_filter_last_channels = uri.getQueryParameter("age_filter");
			if (age_filter_last_channels != null) {
				age = Integer.valueOf(age_filter_last_channels);
			}
			data.setAge(age);

			List<Channel> all_channels = null;
			List<Channel> favourite_channels = null;

			// Each load may fail on its own, leaving its list null; the merge below skips a null
			// list.
			try {
				all_channels = data.getChannels(null);
			} catch (Exception e) {
			}

			try {
				favourite_channels = data.getFavouriteChannels();
			} catch (Exception e) {
			}

			// Favourites go first, then the remaining channels without duplicates
			List<Channel> result_channels = new ArrayList<>();
			// Ids already added, used to drop duplicates while keeping the first position. For
			// example, favourites [5, 2] and all channels [1, 2, 3, 5] give 5, 2, 1, 3.
			Set<Long> channelSet = new HashSet<>();

			if (favourite_channels != null) {
				for (Channel channel : favourite_channels) {
					if (!channelSet.contains(channel.channelId)) {
						channelSet.add(channel.channelId);
						result_channels.add(channel);
					}
				}
			}

			if (all_channels != null) {
				for (Channel channel : all_channels) {
					if (!channelSet.contains(channel.channelId)) {
						channelSet.add(channel.channelId);
						result_channels.add(channel);
					}
				}
			}
			cursor = new ChannelCursor();

			// Rows are added only when the full list loaded. If only the favourites load, the
			// cursor is empty.
			if (all_channels != null) {
				for (Channel channel : result_channels) {
					populateChannelCursor(cursor, channel, false);
				}
			}

			cursor.setNotificationUri(context.getContentResolver(), uri);

			return cursor;
		case URI_TYPE_CHANNEL:
	        // The last path segment is parsed as the channel id.
	        long channelId = ContentUris.parseId(uri);
	        Channel loadedChannel = null;

			try {
				loadedChannel = data.getChannel(channelId);
			} catch (Exception e) {
			}

			cursor = new ChannelCursor();

			// A failed or missing load leaves loadedChannel null, and populateChannelCursor then
			// adds no row. With includeInfo true, channel info and the current telecast are
			// fetched through the data object, not only read from stored copies.
			populateChannelCursor(cursor, loadedChannel, true);

			cursor.setNotificationUri(context.getContentResolver(), uri);

			return cursor;
		case URI_TYPE_NEXT_CHANNEL:
			// With selection "favourite", data.getNextChannel gets true and steps among
			// favourites. Any other selection passes false. Any exception leaves the cursor empty.
			boolean isFavourite = "favourite".equals(selection);
			cursor = new ChannelCursor();
			channelId = ContentUris.parseId(uri);
			try {
				Channel channel = data.getNextChannel(channelId, isFavourite);
				populateChannelCursor(cursor, channel, true);
			} catch (Exception e) {
			}
			cursor.setNotificationUri(context.getContentResolver(), uri);
			return cursor;
		case URI_TYPE_PREV_CHANNEL:
			isFavourite = "favourite".equals(selection);
			channelId = ContentUris.parseId(uri);
			cursor = new ChannelCursor();
			try {
				Channel channel = data.getPrevChannel(channelId, isFavourite);
				populateChannelCursor(cursor, channel, true);
			} catch (Exception e) {
			}

			cursor.setNotificationUri(context.getContentResolver(), uri);
			return cursor;
		case URI_TYPE_LOCATIONS:
			// One row per media location of the channel. The values passed to addRow below must
			// follow this column order.
			String[] locationsColumns = new String[] { "_id", "title", "location", "has_timeshift", "crop_x",
					"crop_y", "access", "allowed-till", "territory_id", "contractor_id", "aspect_w", "aspect_h",
					"source_uri", "ad_tags", "stream_id", "no_ads_partner", "timezone" };

			MatrixCursor matrixChannelCursor = new MatrixCursorEx(locationsColumns);

			channelId = ContentUris.parseId(uri);

			try {
				List<MediaLocation> locations = data.getChannelLocations(channelId);

				// A null location list returns the empty cursor at once.
				if (locations == null) {
					return matrixChannelCursor;
				}

				String adTags;

				try {
					// The ad tags of the telecast now playing (territory 0) go on every row. Any
					// failure while loading it gives an empty tag string instead of failing the
					// query.
					Telecast telecast = data.getCurrentTelecast(channelId, 0);
					adTags = formattedAdTags(telecast);
				} catch (Exception e) {
					adTags = "";
				}

				for (MediaLocation location : locations) {
					String locationUrl = location.location;

					// Ad-targeting parameters are appended only to locations that carry the flag;
					// the others keep their URL as given.
					if (location.adTargeting) {
						locationUrl = Utils.appendAdTargetingParams(getContext(), locationUrl);
					}

					matrixChannelCursor.addRow(new Object[] { location.channelId, location.title, locationUrl,
							location.hasTimeshift ? 1 : 0, location.cropX, location.cropY, location.access.toString(),
							location.allowedTill, location.territoryId, location.contractorId, location.aspectW,
							location.aspectH, location.sourceUri, adTags, location.streamId,
							location.noAdsPartner ? 1 : 0,
							location.timezoneOffset
					});
				}
			} catch (Exception e) {
			}

			return matrixChannelCursor;
		case URI_TYPE_CURRENT_TELECASTS:
			// selectionArgs holds channel ids as strings. With null it returns an empty cursor
			// that is still registered for notification.
			TelecastItemCursor current_cursor = new TelecastItemCursor();

			if (selectionArgs != null) {
				Map<Long, List<Long>> territoryChannels = new HashMap<>();
				Map<Long, Long> channelContractors = new HashMap<>();
				Map<Long, Telecast> current_telecasts = new HashMap<>(selectionArgs.length);

				for (String channelIdStr : selectionArgs) {
					// Long.parseLong is not inside a try, so a value that is not a number fails
					// the whole query.
					channelId = Long.parseLong(channelIdStr);
					Channel loaded_channel = null;

					try {
						loaded_channel = data.getChannel(channelId);
					} catch (Exception e) {
					}

					if (loaded_channel == null) {
						continue;
					}

					// The channel's first location supplies the territory used for lookups and the
					// contractor id reported in the row.
					MediaLocation location = loaded_channel.locations.get(0);

					long territory_id = location.territoryId;
					channelContractors.put(channelId, location.contractorId);

					Telecast current_telecast = data.getStoredCurrentTelecast(channelId, territory_id, false);

					if (current_telecast != null) {
						current_telecasts.put(channelId, current_telecast);
					} else {
						// Channels without a stored telecast are loaded per territory below
						List<Long> ts_channels = territoryChannels.get(territory_id);
						if (ts_channels == null) {
							ts_channels = new ArrayList<>();
							territoryChannels.put(territory_id, ts_channels);
						}

						ts_channels.add(channelId);
					}
				}

				List<Telecast> telecasts;

				for (long territory_id : territoryChannels.keySet()) {
					List<Long> ts_channels = territoryChannels.get(territory_id);
					telecasts = null;

					try {
						// A failed call for one territory only leaves that territory's channels
						// without rows.
						telecasts = data.getCurrentTelecasts(ts_channels, territory_id);
					} catch (Exception e) {
					}

					if (telecasts != null) {
						for (Telecast telecast : telecasts) {
							// Results are keyed by the telecast's own channel id, so they line up
							// with the ids parsed from selectionArgs.
							current_telecasts.put(telecast.channel.channelId, telecast);
						}
					}
				}

				// A second pass over selectionArgs, so rows follow the caller's order. An id
				// repeated in selectionArgs gives a repeated row.
				for (String channelIdStr : selectionArgs) {
					channelId = Long.parseLong(channelIdStr);
					Telecast telecast = current_telecasts.get(channelId);

					if (telecast == null) {
						continue;
					}

					TelecastImage telecastImage = telecast.getImage(TelecastImage.Profile.IMAGE);
					String image = (telecastImage) != null ? telecastImage.location : null;
					int viewsCount = telecast.viewsCount;

					Long contractorId = channelContractors.get(channelId);
					// Only channels that loaded have a contractor entry; this skips any telecast
					// whose channel failed to load.
					if (contractorId == null) {
						continue;
					}

					String channel_title = data.getChannelTitle(telecast.channel.channelId);

					// The ninth value fills the same slot that populateCursorFromTelecast fills
					// with archiveDenied; here it is always 0.
					current_cursor.addRow(telecast.id, telecast.date.toSeconds(), telecast.duration, telecast.title,
							image, channel_title, telecast.channel.channelId, contractorId, 0, telecast.isHighlight(),
							viewsCount, telecast.description);
				}
			}

			current_cursor.setNotificationUri(context.getContentResolver(), uri);

			return current_cursor;
		case URI_TYPE_NAVIGATION:
			String[] navColumns = new String[] { "_id", "prev_telecast", "next_telecast" };

			MatrixCursor navigationCursor = new MatrixCursorEx(navColumns);

			channelId = ContentUris.parseId(uri);
			// A channel id of zero or less returns an empty cursor without reading the "telecast"
			// parameter.
			if (channelId <= 0) {
				return navigationCursor;
			}

			String currentTelecast = uri.getQueryParameter("telecast");
			// The "telecast" parameter is required. Long.valueOf on a missing or non-numeric value
			// throws NumberFormatException outside the try. The raw string becomes the row's _id.
			long telecastId = Long.valueOf(currentTelecast);

			try {
				// items[0] is the previous telecast and items[1] the next. Either may be null, and
				// that slot is then stored as a null JSON column.
				Telecast[] items = data.getNavigationItems(channelId, telecastId);
				Telecast prevTelecast = items[0];
				Telecast nextTelecast = items[1];

				navigationCursor
						.addRow(new Object[] { currentTelecast, prevTelecast != null ? prevTelecast.toJson() : null,
								nextTelecast != null ? nextTelecast.toJson() : null });
			} catch (Exception e) {
				e.printStackTrace();
			}

			return navigationCursor;
		case URI_TYPE_DATES:
			String[] datesColumns = new String[] { "_id", "cn_id", "year", "month", "day", "timezone" };

			MatrixCursor datesCursor = new MatrixCursorEx(datesColumns);

			channelId = ContentUris.parseId(uri);

			try {
				List<DateTime> dates = data.getChannelDates(channelId);

				if (dates != null) {
					for (DateTime date : dates) {
						// Every row gets _id 0. The channel id goes in cn_id, and each date's
						// fields fill one row.
						datesCursor.addRow(new Object[] { 0, channelId, date.year, date.month, date.day, date.timezone });
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return datesCursor;
		case URI_TYPE_SCHEDULE:
			ScheduleItemCursor itemsCursor = new ScheduleItemCursor();

			List<String> pathSegments = uri.getPathSegments();
			// The path is schedule/<date>/<channelId>: the last segment is the channel, and the
			// one before it is the date parsed by Utils.getCalendar.
			channelId = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
			String territory_id = uri.getQueryParameter("territoryId");
			// 0 is used when the "territoryId" parameter is absent. A value that is not a number
			// throws outside the try.
			long territoryId = 0;
			if (territory_id != null) {
				territoryId = Long.parseLong(territory_id);
			}
			String date = pathSegments.get(pathSegments.size() - 2);

			try {
	            Calendar calendar = Utils.getCalendar(date);

	            List<Telecast> telecasts = data.getChannelSchedule(channelId, calendar, territoryId);

				if (telecasts != null) {
					for (Telecast telecast : telecasts) {
						long time_code = telecast.date.toSeconds();
						String channelTitle = data.getChannelTitle(telecast.channel.channelId);
						// One location lookup per telecast. The row's seventh value is true when
						// location info exists, and isDenied is true only when its status is
						// ACCESS_DENIED.
						TelecastLocationInfo telecastLocationInfo = data.getTelecastLocations(telecast.id, true);
						boolean isDenied = telecastLocationInfo != null
								&& telecastLocationInfo.status == Rip.RipStatus.ACCESS_DENIED;

						itemsCursor.addRow(telecast.id, telecast.channel.channelId, channelTitle, time_code,
								telecast.duration, telecast.title, telecastLocationInfo != null, isDenied);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			itemsCursor.setNotificationUri(context.getContentResolver(), uri);

			return itemsCursor;
		case URI_TYPE_SCHEDULE_LOCATION:
			String[] locColumns = new String[] { "_id", "location", "contractor_id", "status", "ad_tags",
					"no_ads_partner" };

			MatrixCursor matrixLocCursor = new MatrixCursorEx(locColumns);

			// The number in schedule/locations/# is a telecast id, not a channel id.
			telecastId = ContentUris.parseId(uri);
			String adTags;

			try {
				try {
					Telecast telecast = data.getTelecastItem(telecastId);
					adTags = formattedAdTags(telecast);
				} catch (Exception e) {
					adTags = "";
				}

				TelecastLocationInfo locationInfo = data.getTelecastLocations(telecastId);

				// A row is added only when there is a non-null location URL, so a telecast without
				// a recording yields an empty cursor.
				if (locationInfo != null && locationInfo.location != null) {

					String locationUrl = locationInfo.location;

					if (locationInfo.adTargeting) {
						locationUrl = Utils.appendAdTargetingParams(getContext(), locationUrl);
					}

					matrixLocCursor
							.addRow(new Object[] { 0, locationUrl, locationInfo.contractorId,
									locationInfo.status.toString(), adTags,
									locationInfo.noAdsPartner ? 1 : 0 });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return matrixLocCursor;
		case URI_TYPE_CONTRACTOR:
			String[] contractorColumns = new String[] { "_id", "name", "brand_name", "image", "private_office_uri" };

			MatrixCursor contractorCursor = new MatrixCursorEx(contractorColumns);

			long contractorId = ContentUris.parseId(uri);

			// This lookup is not inside a try, so an exception from it reaches the caller. A null
			// result gives an empty cursor.
			Contractor contractor = data.getContractor(contractorId);

			if (contractor != null) {
				// Only the SQUARE_SOLID image is used. If there is none, the image column is null.
				ContractorImage contractorImage = contractor.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
				String image = contractorImage != null ? contractorImage.getUrl() : null;

				contractorCursor.addRow(new Object[] { contractor.contractorId, contractor.name, contractor.brandName,
						image, contractor.privateOfficeURL });
			}

			return contractorCursor;
		case URI_TYPE_CONTRACTOR_CURRENT:
			String[] contractorCurrentColumns = new String[] { "_id", "name", "brand_name", "image",
					"private_office_uri" };

			MatrixCursor contractorCurrentCursor = new MatrixCursorEx(contractorCurrentColumns);

			try {
				// The current contractor comes from ServiceLocator, not from the data object. A
				// missing value, a missing contractor or an exception all give an empty cursor.
				WhereAmI whereAmI = ServiceLocator.getWhereAmI();
				if (whereAmI != null && whereAmI.contractor != null) {
					contractor = whereAmI.contractor;

					ContractorImage contractorImage = contractor.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
					String contractorImageUrl = contractorImage != null ? contractorImage.getUrl() : null;

					contractorCurrentCursor.addRow(
							new Object[] { contractor.contractorId, contractor.name, contractor.brandName,
									contractorImageUrl, contractor.privateOfficeURL });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return contractorCurrentCursor;
		case URI_TYPE_CONTENT_PROVIDER:
			String[] contentProviderColumns = new String[] { "_id", "name", "brand_name", "image",
					"private_office_uri" };

			MatrixCursor contentProviderCursor = new MatrixCursorEx(contentProviderColumns);

			try {
				List<Contractor> contractors = ServiceLocator.contractorsByService(Service.Type.iptv);

				for (Contractor provider : contractors) {
					// Contractors without a private office URL are left out of the list.
					if (provider.privateOfficeURL == null) {
						continue;
					}

					// The required idiom is TV on TV devices and MOBILE otherwise. Only
					// contractors whose supportedOfficeIdioms contain it get a row.
					Contractor.SupportedOfficeIdioms supportedIdiom = Contractor.SupportedOfficeIdioms.MOBILE;

					if (Utils.isTV()) {
						supportedIdiom = Contractor.SupportedOfficeIdioms.TV;
					}

					if (!provider.supportedOfficeIdioms.contains(supportedIdiom)) {
						continue;
					}

					ContractorImage contractorImage = provider.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
					String contractorImageUrl = contractorImage != null ? contractorImage.getUrl() : null;

					contentProviderCursor.addRow(
							new Object[] { provider.contractorId, provider.name, provider.brandName, contractorImageUrl,
									provider.privateOfficeURL });
				}
			} catch (Exception e) {
				Log.e(TAG, "Unable to get contractors", e);
			}

			return contentProviderCursor;
		case URI_TYPE_CHANNEL_BY_NUMBER:
			// The cast to int keeps only the low 32 bits of the parsed number.
			int channelNumber = (int) ContentUris.parseId(uri);

			// Not inside a try, so an exception from getChannelByNumber reaches the caller. A null
			// channel gives an empty cursor.
			Channel number_channel = data.getChannelByNumber(channelNumber, selection);
			cursor = new ChannelCursor();
			populateChannelCursor(cursor, number_channel, true);
			cursor.setNotificationUri(context.getContentResolver(), uri);
			return cursor;
		case URI_TYPE_PIN_CODE:
			String[] pinColumns = new String[] { "pincode" };

			MatrixCursor pinCursor = new MatrixCursorEx(pinColumns);

			try {
				// One row when a pin code is stored, none otherwise. Insert stores it under the
				// key "pin_code", while this column is named "pincode".
				String pinCode = data.getPinCode();

				if (pinCode != null) {
					pinCursor.addRow(new Object[] { pinCode });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			pinCursor.setNotificationUri(context.getContentResolver(), uri);

			return pinCursor;
		case URI_TYPE_ALLOWED_CHANNELS:
			cursor = new ChannelCursor();

			List<Channel> allowed_channels = null;

			try {
				// If this returns null, the loop throws, the exception is caught, and the cursor
				// comes back empty.
				allowed_channels = data.getAllowedChannels();

				for (Channel allowed_channel : allowed_channels) {
					populateChannelCursor(cursor, allowed_channel, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor.setNotificationUri(context.getContentResolver(), uri);

			return cursor;
		case URI_TYPE_RUBRICATOR_RELATED:
			long rubricId = ContentUris.parseId(uri);

			columns = new String[] { "_id", "data" };

			MatrixCursor relatedCursor = new MatrixCursorEx(columns);

			if (rubricId != -1) {
				try {
					List<Rubric> relatedRubrics = data.getRelatedRubrics(rubricId);

					if (relatedRubrics != null) {
						for (Rubric rubric : relatedRubrics) {
							// Each related rubric is serialized whole with Gson into the data
							// column, with the rubric id as _id.
							relatedCursor.addRow(new Object[] { rubric.id, new Gson().toJson(rubric)});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return relatedCursor;
		case URI_TYPE_RUBRICATOR:
			rubricId = ContentUris.parseId(uri);

			String rubricOptions = uri.getQueryParameter("rubric_options");

			// The empty cursor is kept when the load fails, so the caller still gets a cursor
			// registered for notification.
			current_cursor = new TelecastItemCursor();

			if (rubricId != -1) {
				try {
					TvContentProviderData.RubricTelecastCacheObj cacheObj;
					// Selection "more" asks for the next page of the rubric. Any other value reads
					// the first page.
					if (selection != null && selection.equals("more")) {
						cacheObj = data.getMoreRubricItems(rubricId, rubricOptions);
					} else {
						cacheObj = data.getRubricItems(rubricId, rubricOptions);
					}

					List<Telecast> rubric_telecasts = cacheObj.telecasts;
					// Location info for all telecasts is fetched in one batch and then filters and
					// fills the rows in buildCursorFromTelecast.
					LongSparseArray<TelecastLocationInfo> locationInfos = getCachedLocations(rubric_telecasts);
					current_cursor = buildCursorFromTelecast(rubric_telecasts, locationInfos);

					// The "no_more_data" extra tells the caller that paging has reached the end.
					if (cacheObj.noMoreData) {
						Bundle extras = new Bundle();
						extras.putBoolean("no_more_data", true);
						current_cursor.setExtras(extras);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			current_cursor.setNotificationUri(context.getContentResolver(), uri);

			return current_cursor;
		case URI_TYPE_SEARCH:
			rubricId = ContentUris.parseId(uri);
			rubricOptions = uri.getQueryParameter("rubric_options");

			if (rubricId == -1) {
				return new SearchContentCursor();
			}

			TvContentProviderData.RubricTelecastCacheObj cacheObj = null;

			try {
				// Any failure, or a null result, gives an empty SearchContentCursor.
				cacheObj = data.getRubricItems(rubricId, rubricOptions, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cacheObj == null) {
				return new SearchContentCursor();
			}

			LongSparseArray<TelecastLocationInfo> cached_locations = getCachedLocations(cacheObj.telecasts);
			// One instant in seconds is used for every telecast row, so all of them are checked
			// against the same time.
			long currentTime = System.currentTimeMillis() / 1000;

			SearchContentCursor searchContentCursor = new SearchContentCursor();

			for (Long index : cacheObj.orderedContent.keySet()) {
				ContentInfo contentInfo = cacheObj.orderedContent.get(index);

				// Entries with no content are skipped; the rest are sorted into channels,
				// telecasts, movies and series.
				if (contentInfo == null || contentInfo.getContent() == null) {
					continue;
				}

				switch (contentInfo.getType()) {
				case CHANNEL:
					Channel current_channel = (Channel) contentInfo.getContent();

					// A one-row ChannelCursor is built only to reuse populateChannelCursor's
					// column mapping; the values are then read back from it. Zero rows means the
					// channel was null.
					ChannelCursor channel_cursor = new ChannelCursor();

					populateChannelCursor(channel_cursor, current_channel, false);

					if (channel_cursor.getCount() == 0) {
						continue;
					}

					channel_cursor.moveToFirst();

					SearchContentCursor.Channel channelFromMainList = new SearchContentCursor.Channel();
					channelFromMainList.id = channel_cursor.getChannelId();

					String channelTitle = channel_cursor.getTitle();
					// The channel number is put in front of the title, so number 5 with "News"
					// becomes "5. News".
					channelTitle = String.format("%1$s. ", String.valueOf(channel_cursor.getNumber())).concat(channelTitle);
					channelFromMainList.title = channelTitle;
					channelFromMainList.hasSchedule = channel_cursor.getHasSchedule() == 1;
					channelFromMainList.cnId = channel_cursor.getChannelId();
					channelFromMainList.isDenied = channel_cursor.getIsDenied();
					channelFromMainList.contractorId = channel_cursor.getContractorId();
					channelFromMainList.imageUrl = channel_cursor.getImage();
					channelFromMainList.isRecordable = channel_cursor.getRecordable() == 1;

					searchContentCursor.addChannel(channelFromMainList);
					break;
				case TELECAST:
					// populateCursorFromTelecast may add no row when the telecast is neither
					// running on a cached channel nor recorded, and such a telecast is then
					// skipped.
					current_cursor = new TelecastItemCursor();

					Telecast telecast = (Telecast) contentInfo.getContent();

					populateCursorFromTelecast(telecast, cached_locations, currentTime, current_cursor);

					if (current_cursor.getCount() == 0) {
						continue;
					}

					current_cursor.moveToFirst();

					SearchContentCursor.Telecast current_telecast = new SearchContentCursor.Telecast();

					current_telecast.id = current_cursor.getTelecastId();
					current_telecast.title = current_cursor.getTitle();
					current_telecast.cnId = current_cursor.getChannelId();

					current_telecast.isDenied = current_cursor.isPaid();
					current_telecast.contractorId = current_cursor.getContractorId();
					current_telecast.imageUrl = current_cursor.getImage();
					current_telecast.channelTitle = current_cursor.getChannelTitle();
					current_telecast.telecastTimeIndex = current_cursor.getTime();

					searchContentCursor.addTelecast(current_telecast);
					break;
				case MOVIE:
					// Movies and series are copied field by field into the search cursor's own
					// types.
					SearchContentCursor.Movie current_movie = new SearchContentCursor.Movie();

					Movie movie = (Movie) contentInfo.getContent();

					current_movie.id = movie.id;
					current_movie.title = movie.title;
					current_movie.picture = movie.pictureUrl;
					current_movie.year = movie.year;
					current_movie.description = movie.description;
					current_movie.tags = movie.tags;
					current_movie.duration = movie.duration;
					current_movie.directors = movie.directors;
					current_movie.actors = movie.actors;

					searchContentCursor.addMovie(current_movie);
					break;
				case SERIES:
					SearchContentCursor.Series series = new SearchContentCursor.Series();

					Series modelSeries = (Series) contentInfo.getContent();

					series.id = modelSeries.id;
					series.title = modelSeries.title;
					series.picture = modelSeries.pictureUrl;
					series.description = modelSeries.description;
					series.year = modelSeries.year;
					series.tags = modelSeries.tags;
					series.seasons = modelSeries.seasons;
					series.directors = modelSeries.directors;
					series.actors = modelSeries.actors;

					searchContentCursor.addSeries(series);
					break;
				}
			}

			// Search returns one page, so "no_more_data" is always set.
			Bundle extras = new Bundle();
			extras.putBoolean("no_more_data", true);
			searchContentCursor.setExtras(extras);

			return searchContentCursor;
		case URI_TYPE_LAST_CHANNEL:
			MatrixCursor lastChannelCursor = new MatrixCursorEx(new String[] { "cn_id" });

			Channel last_channel = null;

			age = -1;
			String ageParam = uri.getQueryParameter("age_filter");
			if (ageParam != null) {
				// Same age handling as the other channel-list cases. It runs before the channel
				// list is read.
				age = Integer.valueOf(ageParam);
			}

			data.setAge(age);

			all_channels = null;

			try {
				all_channels = data.getChannels(null);
			} catch (Exception e) {
			}

			if (all_channels != null && !all_channels.isEmpty()) {
				// The stored last channel id depends on kidsMode, which was read at the start of
				// the query.
				long lastChannelId = new LastChannel(context, kidsMode).getLastChannel();

				for (Channel lastChannel : all_channels) {
					if (lastChannel.channelId == lastChannelId) {
						last_channel = lastChannel;
						break;
					}
				}

				// Fall back to the first channel when the last one is not available
				if (last_channel == null) {
					last_channel = all_channels.get(0);
				}

				// A row exists only when the channel list is non-empty; otherwise the cursor is
				// empty.
				lastChannelCursor.addRow(new Object[] { last_channel.channelId });
			}

			return lastChannelCursor;
		case URI_TYPE_TELECAST_INFO:
			columns = new String[] { "_id", "data", "channel" };

			MatrixCursor telecastCursor = new MatrixCursorEx(columns);

			telecastId = ContentUris.parseId(uri);
			Telecast telecast = null;
			String channelTitle = null;

			try {
				telecast = data.getTelecastItem(telecastId);
				// The channel title comes from getChannelInfo with territory 0. If only this step
				// fails, the telecast row is still returned with a null title.
				channelTitle = data.getChannelInfo(telecast.channel.channelId, 0).title;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (telecast != null) {
				telecastCursor.addRow(new Object[] { telecast.id, telecast.toJson(), channelTitle });
			}

			return telecastCursor;
		case URI_TYPE_TELECAST_BY_TIME:
			columns = new String[] { "_id", "data" };

			MatrixCursor telecastByTimeCursor = new MatrixCursorEx(columns);

			// The "cnId" parameter is required. Long.parseLong throws outside the try when it is
			// missing or not a number.
			channelId = Long.parseLong(uri.getQueryParameter("cnId"));
			territory_id = uri.getQueryParameter("territoryId");
			territoryId = 0;
			if (territory_id != null) {
				territoryId = Long.parseLong(territory_id);
			}

			// The last path segment is the time in seconds used to find the telecast on that
			// channel.
			long timeCodeSeconds = ContentUris.parseId(uri);

			try {
				telecast = data.getTelecastItemByTime(channelId, timeCodeSeconds, territoryId);
				if (telecast != null) {
					telecastByTimeCursor.addRow(new Object[] { telecast.id, telecast.toJson() });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return telecastByTimeCursor;
		case URI_TYPE_MOVIES:
			MoviesItemCursor moviesItemCursor = new MoviesItemCursor();
			// Selection "more" loads the next page. There is no try here, so errors from the data
			// object reach the caller.
			List<Movie> movieList = data.getMoviesList(ContentUris.parseId(uri), selection != null && selection.equals("more"));
			for (Movie movieInfo : movieList) {
				moviesItemCursor.addRow(movieInfo);
			}
			return moviesItemCursor;
		case URI_TYPE_MOVIE_LOCATIONS:
			// A plain MatrixCursor with _id 0 on every row, one row per location the data object
			// returns.
			MatrixCursor locationsMovieCursor = new MatrixCursor(
					new String[] { "_id", "type", "video_id", "video_url" });
			List<MovieLocationInfo> movieLocationInfoList = data.getMovieLocations(ContentUris.parseId(uri));
			for (MovieLocationInfo movieLocationInfo : movieLocationInfoList) {
				locationsMovieCursor.addRow(new Object[]{0, movieLocationInfo.type, movieLocationInfo.videoId, movieLocationInfo.videoUrl});
			}
			return locationsMovieCursor;
		case URI_TYPE_MOVIE_BY_ID:
			MoviesItemCursor movieByIdCursor = new MoviesItemCursor();
			Movie movieModel = data.getMovieById(ContentUris.parseId(uri));
			if (movieModel != null) {
				movieByIdCursor.addRow(movieModel);
			}
			return movieByIdCursor;
		case URI_TYPE_SERIES:
			SeriesItemCursor seriesItemCursor = new SeriesItemCursor();
			List<Series> seriesList = data.getSeriesList(ContentUris.parseId(uri), selection != null && selection.equals("more"));
			for (Series serialModel : seriesList) {
				seriesItemCursor.addRow(serialModel);
			}
			return seriesItemCursor;
		case URI_TYPE_SERIES_BY_ID:
			SeriesItemCursor seriesByIdCursor = new SeriesItemCursor();
			Series series = data.getSeriesById(ContentUris.parseId(uri));
			if (series != null) {
				seriesByIdCursor.addRow(series);
			}
			return seriesByIdCursor;
		case URI_TYPE_EPISODES:
			EpisodesItemCursor episodesItemCursor = new EpisodesItemCursor();
			try {
				pathSegments = uri.getPathSegments();

				// Path episodes/<seriesId>/<season>: the second-to-last segment is the series id
				// and the last is the season.
				String idSeries = pathSegments.get(pathSegments.size() - 2);
				String season = pathSegments.get(pathSegments.size() - 1);

				{
					// Selection "more" loads the next page. Any exception in this case, including
					// a failed load, is turned into IllegalArgumentException with the URI.
					List<SeriesEpisode> seriesEpisodes = data.getEpisodesList(Long.parseLong(idSeries), Integer.parseInt(season), selection != null && selection.equals("more"));
					for (SeriesEpisode seriesEpisode : seriesEpisodes) {
						episodesItemCursor.addRow(
								seriesEpisode.episodeId,
								seriesEpisode.pictureUrl,
								seriesEpisode.title,
								seriesEpisode.duration,
								seriesEpisode.episodeNumber
						);
					}
					return episodesItemCursor;
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Wrong URI: " + uri);
			}
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI; this provider gives no MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "insert, " + uri.toString());

		Uri channelsUri = TvContentProviderContract.channels();
		// Built from the same authority and path as the "last_channels" pattern, so notifications
		// reach cursors from that query.
		Uri lastChannelsUri = new Uri.Builder().scheme("content").authority(AUTHORITY)
				.appendPath("last_channels").build();
		boolean success = false;

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case URI_TYPE_PLAYLISTS:
			try {
				success = data.addUserPlaylist(values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (success) {
				// The data is invalidated before observers are notified, so a reload triggered by
				// the notification does not find the old cached state.
				data.invalidate(false);
				getContext().getContentResolver().notifyChange(channelsUri, null);
				getContext().getContentResolver().notifyChange(lastChannelsUri, null);
				getContext().getContentResolver().notifyChange(uri, null);
				return uri;
			} else {
				return null;
			}
		case URI_TYPE_FAVOURITE_CHANNELS:
			success = false;
			long channelId = ContentUris.parseId(uri);
			try {
				// Observers of both channel lists are notified only when the data object reports
				// that the favourite was added.
				if (data.addFavouriteChannel(channelId)) {
					getContext().getContentResolver().notifyChange(channelsUri, null);
					getContext().getContentResolver().notifyChange(lastChannelsUri, null);
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success ? uri : null;
		case URI_TYPE_PIN_CODE:
			// The pin code is read from the "pin_code" key. Observers are notified and the URI is
			// returned even if storing failed.
			String pin_code = values.getAsString("pin_code");

			try {
				data.addPinCode(pin_code);
			} catch (Exception e) {
				e.printStackTrace();
			}

			getContext().getContentResolver().notifyChange(uri, null);

			return uri;
		case URI_TYPE_ALLOWED_CHANNELS:
			success = false;

			try {
				if (data.addAllowedChannel(values)) {
					// Built from the bare allowed-channels path, without the numeric suffix.
					Uri allowedChannelsUri = new Uri.Builder().scheme("content")
							.authority(AUTHORITY)
							.appendPath(TvContentProviderContract.queryAllowedChannels).build();

					getContext().getContentResolver().notifyChange(channelsUri, null);
					getContext().getContentResolver().notifyChange(lastChannelsUri, null);
					getContext().getContentResolver().notifyChange(allowedChannelsUri, null);

					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return (success) ? uri : null;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "update, " + uri.toString());

		int uriType = uriMatcher.match(uri);

		boolean updated;
		switch (uriType) {
		case URI_TYPE_CHANNELS:
			// Each update of the channel list invalidates the data and notifies observers,
			// whatever the values.
			data.invalidate(false);

			// With selection "contractor" and an id in selectionArgs[0], the data object is told
			// to skip the server cache once for that contractor.
			if ("contractor".equals(selection) && selectionArgs != null && selectionArgs.length > 0) {
				long contractorId = Long.parseLong(selectionArgs[0]);
				data.preventServerCacheOnce(contractorId);
			}

			Uri lastChannelsUri = new Uri.Builder().scheme("content").authority(AUTHORITY)
					.appendPath("last_channels").build();

			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(lastChannelsUri, null);
			return 1;
		case URI_TYPE_PLAYLISTS:
			updated = false;
			// The playlist title is read from selectionArgs[0] outside the try, so null or empty
			// selectionArgs throws here.
			String playlistTitle = selectionArgs[0];

			try {
				updated = data.updateUserPlaylist(playlistTitle, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (updated) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			// Returns 1 whether or not the playlist changed; only a successful update notifies
			// observers.
			return 1;
		case URI_TYPE_CURRENT_TELECASTS:
			// Nothing is changed; this only tells observers of current telecasts to reload.
			getContext().getContentResolver().notifyChange(uri, null);
			return 1;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "delete, " + uri.toString());

		Uri lastChannelsUri = new Uri.Builder().scheme("content").authority(AUTHORITY)
				.appendPath("last_channels").build();
		Uri channelsUri = TvContentProviderContract.channels();
		int uriType = uriMatcher.match(uri);
		long channel_id;
		String playlistTitle;
		boolean deleted;
		switch (uriType) {
		case URI_TYPE_PLAYLISTS:
			deleted = false;

			// The playlist title is read from selectionArgs[0] outside the try, so null or empty
			// selectionArgs throws. The method returns 1 even when nothing was deleted.
			playlistTitle = selectionArgs[0];
			try {
				deleted = data.delUserPlaylist(playlistTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (deleted) {
				getContext().getContentResolver().notifyChange(uri, null);
				data.invalidate(false);
				getContext().getContentResolver().notifyChange(channelsUri, null);
				getContext().getContentResolver().notifyChange(lastChannelsUri, null);
			}
			return 1;
		case URI_TYPE_CLEAR_CACHE:
			// Clearing the cache also flags ads for an update and drops the stored WhereAmI, so
			// the next contractor lookup in query reads it again.
			data.invalidate(true);
			DorvolioAds.setNeedsUpdate();
			ServiceLocator.clearWhereAmI();
			getContext().getContentResolver().notifyChange(channelsUri, null);
			getContext().getContentResolver().notifyChange(lastChannelsUri, null);
			return 1;
		case URI_TYPE_FAVOURITE_CHANNELS:
			channel_id = ContentUris.parseId(uri);
			boolean updated = false;
			try {
				if (data.delFavouriteChannel(channel_id)) {
					getContext().getContentResolver().notifyChange(channelsUri, null);
					getContext().getContentResolver().notifyChange(lastChannelsUri, null);
					updated = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns 1 only when the data object reports that the favourite was removed,
			// otherwise 0.
			return (updated) ? 1 : 0;
		case URI_TYPE_ALLOWED_CHANNELS:
			deleted = false;

			try {
				// selectionArgs is passed whole to the data object, which decides which channels
				// are removed.
				if (data.delAllowedChannel(selectionArgs)) {
					Uri allowedChannelsUri = new Uri.Builder().scheme("content")
							.authority(AUTHORITY)
							.appendPath(TvContentProviderContract.queryAllowedChannels).build();

					getContext().getContentResolver().notifyChange(channelsUri, null);
					getContext().getContentResolver().notifyChange(lastChannelsUri, null);
					getContext().getContentResolver().notifyChange(allowedChannelsUri, null);

					deleted = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return (deleted) ? 1 : 0;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}

	/**
	 * Turns a rubric page into telecast rows, using one "now" in seconds for the whole list. A
	 * null list gives an empty cursor.
	 */
	private TelecastItemCursor buildCursorFromTelecast(List<Telecast> rubric_telecasts,
			LongSparseArray<TelecastLocationInfo> cached_locations) {

		TelecastItemCursor telecastItemCursor = new TelecastItemCursor();

		if (rubric_telecasts == null) {
			return telecastItemCursor;
		}

		long currentTime = System.currentTimeMillis() / 1000;

		for (Telecast telecast : rubric_telecasts) {
			populateCursorFromTelecast(telecast, cached_locations, currentTime, telecastItemCursor);
		}

		return telecastItemCursor;
	}

	/**
	 * Adds one row for the telecast only if it may be shown. It returns without a row when any
	 * argument is null.
	 */
	private void populateCursorFromTelecast(Telecast telecast, LongSparseArray<TelecastLocationInfo> cached_locations,
			long currentTime, TelecastItemCursor telecastItemCursor) {
		if (telecast == null || cached_locations == null || telecastItemCursor == null) {
			return;
		}

		// Seconds elapsed since the telecast started; a negative value means it has not started
		// yet.
		long expireTime = currentTime - telecast.date.toSeconds();

		TelecastLocationInfo locationInfo = cached_locations.get(telecast.id);

		// For example, with now 1000 and duration 300: start 900 gives 100, so it is running and
		// is shown if its channel is cached. Start 500 gives 500, so it has ended and needs a
		// recording. Start 700 gives exactly 300, and with both flags false it is never shown.
		boolean schedule = expireTime < 0;
		boolean needArchive = expireTime > telecast.duration;
		boolean cacheReady = expireTime < telecast.duration;

		Channel channelObj = data.getChannelFromCache(telecast.channel.channelId);

		boolean hasLocationInfo = locationInfo != null;

		// Only running telecasts of cached channels or finished telecasts with a record are shown
		if (schedule || !cacheReady || channelObj == null) {
			if (!needArchive || !hasLocationInfo) {
				return;
			}
		}

		String channelTitle = data.getChannelTitle(telecast.channel.channelId);
		long channel_id = telecast.channel.channelId;
		// Default contractor id, used when neither the location info nor the channel's location
		// supplies one.
		long contractorId = 2;
		boolean archiveDenied = false;

		if (hasLocationInfo) {
			contractorId = locationInfo.contractorId;
			archiveDenied = locationInfo.status == Rip.RipStatus.ACCESS_DENIED;
		}

		// For a running telecast on a cached channel, the channel's first location replaces the
		// contractor from the location info, and denied access marks the row as denied.
		if (cacheReady && channelObj != null) {
			MediaLocation location = channelObj.locations.get(0);
			contractorId = location.contractorId;
			if (location.access == MediaLocation.Access.denied) {
				archiveDenied = true;
			}
		}

		TelecastImage telecastImage = telecast.getImage(TelecastImage.Profile.IMAGE);
		String image = (telecastImage) != null ? telecastImage.location : null;
		int viewsCount = telecast.viewsCount;
		// The values must follow the TelecastItemCursor column order used elsewhere, with
		// archiveDenied stored as 1 or 0.
		telecastItemCursor.addRow(telecast.id, telecast.date.toSeconds(), telecast.duration, telecast.title, image,
				channelTitle, channel_id, contractorId, archiveDenied ? 1 : 0, telecast.isHighlight(), viewsCount,
				telecast.description);
	}

	/**
	 * Adds one row for the channel, or nothing when channelObj is null. The channel must have at
	 * least one location, because its first location supplies the territory and contractor.
	 */
	private void populateChannelCursor(ChannelCursor cursor, Channel channelObj, boolean includeInfo) {
		if (channelObj == null) {
			return;
		}

		MediaLocation location = channelObj.locations.get(0);
		long territoryId = location.territoryId;

		ChannelInfo channelInfo = null;
		Telecast currentTelecast = null;

		// With includeInfo, channel info and the current telecast are loaded through the data
		// object, and each failure only leaves that value null. Otherwise only the stored copies
		// are read.
		if (includeInfo) {
			try {
				channelInfo = data.getChannelInfo(channelObj.channelId, territoryId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				currentTelecast = data.getCurrentTelecast(channelObj.channelId, territoryId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			channelInfo = data.getStoredChannelInfo(channelObj.channelId, territoryId);
			currentTelecast = data.getStoredCurrentTelecast(channelObj.channelId, territoryId, true);
		}

		boolean isFavorite = isFavorite(channelObj.channelId);
		boolean allowPurchases;

		try {
			// If the purchase status cannot be read, purchases are reported as not allowed.
			allowPurchases = data.allowPurchases(location.contractorId);
		} catch (Exception e) {
			Log.i(TAG, "Unable to get allow purchase status");
			allowPurchases = false;
		}

		cursor.addRow(channelObj, channelInfo, currentTelecast, isFavorite, allowPurchases);
	}

    /**
     * Returns false when the favourite state cannot be read, so a failed lookup sorts and shows
     * the channel as not a favourite.
     */
    private boolean isFavorite(long channelId) {
		boolean isFavorite = false;

		try {
			isFavorite = data.isFavourite(channelId);
		} catch (Exception e) {
			Log.i(TAG, "Unable to get favorite state");
		}

		return isFavorite;
	}

	/**
	 * Collects the telecast ids in list order and fetches their location info in one call to the
	 * data object.
	 */
	private LongSparseArray<TelecastLocationInfo> getCachedLocations(List<Telecast> rubric_telecasts) {
		long[] telecastIds = new long[rubric_telecasts.size()];
		for (int i = 0; i < rubric_telecasts.size(); i++) {
			telecastIds[i] = rubric_telecasts.get(i).id;
		}

		return data.getCachedLocations(telecastIds);
	}

	/**
	 * Joins the telecast's ad tags with commas, so ["a", "b"] gives "a,b". A null telecast or null
	 * tags give an empty string.
	 */
	private String formattedAdTags(Telecast telecast) {
		if (telecast == null || telecast.adTags == null) {
			return "";
		}

		return TextUtils.join(",", telecast.adTags);
	}
}
