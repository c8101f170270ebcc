/*
 * Static helpers that read and change a user's records on a remote user-data service, blocking the
 * calling thread on each call through the UserDataApi taken from ServiceLocator. Reads page
 * through elements and convert them to element classes, writes wrap one attribute set in a
 * single-change ModifyRequest, and deletes filter by id. A write or delete counts as done only
 * when the first returned result has code 200 or 201. Failures are logged and turned into false,
 * or into null for reads. The favourites path is chosen per call from kids mode, which queries the
 * launcher provider each time.
 */
package ru.cn.api.userdata;

import android.content.Context;
import android.util.Log;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.ServiceLocator;
import ru.cn.api.userdata.elementclasses.ApplicationClass;
import ru.cn.api.userdata.elementclasses.BaseClass;
import ru.cn.api.userdata.elementclasses.BookmarkClass;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.api.userdata.elementclasses.GooglePlayReceipt;
import ru.cn.api.userdata.elementclasses.PurchaseClass;
import ru.cn.api.userdata.replies.ActionResult;
import ru.cn.api.userdata.replies.ActionResults;
import ru.cn.api.userdata.replies.Attributes;
import ru.cn.api.userdata.replies.ChangeOperation;
import ru.cn.api.userdata.replies.Element;
import ru.cn.api.userdata.replies.ElementsReply;
import ru.cn.api.userdata.replies.ModifyRequest;
import ru.cn.api.userdata.replies.ModifyRequestChange;
import ru.cn.api.userdata.replies.ModifyRequests;
import ru.cn.api.userdata.retrofit.UserDataApi;
import ru.cn.domain.KidsObject;

public class UserData {

    public static boolean addApplication(String device_id, String app_id, String pushToken, String appVersion) throws Exception {
        return sendApplication(ChangeOperation.ADD, device_id, app_id, pushToken, appVersion);
    }

    /**
     * The catalogue item id doubles as the element id, so delFavoriteChannel must be given the
     * same id to remove the entry.
     */
    public static boolean addFavoriteChannel(Context context, CatalogueItemClass cic) throws Exception {
        return modifyElement(ServiceLocator.userData(),
                favoritesPath(context), ChangeOperation.ADD, cic.catalogue_item_id, cic);
    }

    /**
     * The pin text is both the element id and the catalogue item id, stored under the fixed
     * catalogue "pincode".
     */
    public static boolean addPinCode(String pin_code) throws Exception {
        UserDataApi api = ServiceLocator.userData();

        CatalogueItemClass cic = new CatalogueItemClass();
        cic.catalogue_item_id = pin_code;
        cic.catalogue_id = "pincode";

        return modifyElement(api, "parental_control/pincode", ChangeOperation.ADD, pin_code, cic);
    }

    public static boolean addUserPlaylist(String title, String url) throws Exception {
        return sendUserPlaylistData(ChangeOperation.ADD, title, url);
    }

    /**
     * The delete result is discarded, so callers cannot tell whether clearing succeeded.
     */
    public static void clearPin() throws Exception {
        deleteElement(ServiceLocator.userData(), "parental_control/pincode", null);
    }

    public static boolean delFavoriteChannel(Context context, CatalogueItemClass cic) throws Exception {
        return deleteElement(ServiceLocator.userData(), favoritesPath(context), cic.catalogue_item_id);
    }

    public static boolean delUserPlaylist(String url) throws Exception {
        return deleteElement(ServiceLocator.userData(), "bookmarks/playlists", url);
    }

    /**
     * Returns false without a request when no API is available. Any failure, including an empty
     * results list that makes get(0) throw, is logged and reported as false rather than thrown.
     */
    private static boolean deleteElement(UserDataApi api, String path, String id) throws Exception {
        if (api == null) {
            return false;
        }
        try {
            ActionResults results = api.delete(path, "delete", "json", "id=" + id).blockingGet();
            ActionResult result = results.results.get(0);
            return result.code == 200 || result.code == 201;
        } catch (Exception e) {
            Log.e("UserDataAPI", e.getMessage(),e);
        }
        return false;
    }

    /**
     * Requests pages of 20, using the number collected so far as the next offset, until that count
     * reaches the server's total_count; with a total of 45 it asks at offsets 0, 20 and 40. An
     * absent API gives an empty list, but any failure gives null, so callers see the two cases
     * differently.
     */
    private static List<Element> elements(UserDataApi api, String path) throws Exception {
        List<Element> res = new ArrayList<>();

        if (api == null) {
            return res;
        }

        try {
            int offset = 0;
            ElementsReply elements;
            do {
                elements = api.elements(path, "list", "json", 20, offset, null, null).blockingGet();
                res.addAll(elements.elements);
                offset = res.size();
            } while(offset < elements.total_count);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * A null from the untyped read is passed through unchanged instead of becoming an empty list.
     */
    private static <T> List<T> elements(UserDataApi api, String path, Class<T> clazz) throws Exception {
        List<Element> list = elements(api, path);
        if (list == null) {
            return null;
        }
        return Stream.of(list).map(e -> e.getElement(clazz)).toList();
    }

    /**
     * Kids mode keeps a separate favourites list, so a channel added in one mode does not appear
     * in the other.
     */
    private static String favoritesPath(Context context) {
        if (KidsObject.isKidsMode(context)) {
            return "child_favourites/tv/channels";
        }
        return "favourites/tv/channels";
    }

    public static List<CatalogueItemClass> getFavoriteChannels(Context context) throws Exception {
        return elements(ServiceLocator.userData(), favoritesPath(context), CatalogueItemClass.class);
    }

    public static List<CatalogueItemClass> getPinCode() throws Exception {
        return elements(ServiceLocator.userData(), "parental_control/pincode", CatalogueItemClass.class);
    }

    public static List<BookmarkClass> getUserPlaylists() throws Exception {
        return elements(ServiceLocator.userData(), "bookmarks/playlists", BookmarkClass.class);
    }

    public static boolean modifyApplication(String device_id, String app_id, String pushToken, String appVersion) throws Exception {
        return sendApplication(ChangeOperation.REPLACE, device_id, app_id, pushToken, appVersion);
    }

    /**
     * A null API is not checked here; the call on it fails inside the try block and ends as a
     * logged false. Only the first result is examined, even though all varargs attributes travel
     * in one change.
     */
    @SafeVarargs
    private static <T extends BaseClass> boolean modifyElement(UserDataApi api, String path,
                                                               ChangeOperation action, String id,
                                                               T... bcs) {
        ModifyRequest modifyRequest = new ModifyRequest(id);
        ModifyRequestChange change = new ModifyRequestChange(action);
        change.attributes = new Attributes(bcs);
        modifyRequest.changes.add(change);

        ModifyRequests modifyRequests = new ModifyRequests();
        modifyRequests.modifyRequests.add(modifyRequest);

        try {
            ActionResults results = api.modify(path, "modify", "json", modifyRequests).blockingGet();
            ActionResult result = results.results.get(0);
            return result.code == 200 || result.code == 201;
        } catch (Exception e) {
            Log.e("UserDataAPI", e.getMessage(),e);
        }
        return false;
    }

    /**
     * The same builder serves both add and replace. app_id is the element id, so REPLACE updates
     * the record previously added under that id, and the title is always fixed.
     */
    private static boolean sendApplication(ChangeOperation action, String device_id, String app_id,
                                           String pushToken, String appVersion) throws Exception {

        UserDataApi api = ServiceLocator.userData();
        ApplicationClass ac = new ApplicationClass();
        ac.title = "Peers.TV";
        ac.device_id = device_id;
        ac.push_token = pushToken;
        ac.version = appVersion;

        return modifyElement(api, "applications", action, app_id, ac);
    }

    public static boolean sendPurchase(String title, GooglePlayReceipt purchase_info) throws Exception {

        UserDataApi api = ServiceLocator.userData();
        PurchaseClass pc = new PurchaseClass();
        pc.store_id = title;
        pc.purchase_info = purchase_info;

        // No element id is sent for purchases, unlike the other writes.
        return modifyElement(api, "purchases", ChangeOperation.ADD, null, pc);
    }

    /**
     * The URL is the element id, so REPLACE changes the title of the bookmark with that URL, and
     * delUserPlaylist removes it by URL alone.
     */
    private static boolean sendUserPlaylistData(ChangeOperation action, String title, String url) throws Exception {

        UserDataApi api = ServiceLocator.userData();
        BookmarkClass bc = new BookmarkClass();
        bc.bookmark_title = title;
        bc.bookmark_url = url;

        return modifyElement(api, "bookmarks/playlists", action,
                bc.bookmark_url, bc);
    }

    public static boolean updateUserPlaylist(String title, String url) throws Exception {
        return sendUserPlaylistData(ChangeOperation.REPLACE, title, url);
    }
}
