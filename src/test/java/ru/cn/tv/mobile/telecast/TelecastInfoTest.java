/*
 * Shows TelecastInfoFragment for the first telecast of rubric 1 and checks its header and related
 * records. The telecast is read straight from the content provider by unwrapping the returned
 * CursorWrapper into a TelecastItemCursor. The fragment is shown before setContractor and
 * setTelecast are called, and its listener records each telecast id it reports.
 */
package ru.cn.tv.mobile.telecast;

import android.database.CursorWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.tv.R;
import ru.cn.tv.mobile.MobileHost;

import static org.junit.Assert.assertEquals;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class TelecastInfoTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void contractorTelecastAndRelatedRecords() {
        MobileHost host = new MobileHost();
        // The cast expects the provider's result to wrap a TelecastItemCursor; getWrappedCursor
        // exposes its typed getters.
        TelecastItemCursor news = (TelecastItemCursor) ((CursorWrapper) host.activity.getContentResolver()
                .query(TvContentProviderContract.rubricItemsUri(1, null), null, null, null, null)).getWrappedCursor();
        // Moves onto the first row so getTelecastId and getTitle read that telecast.
        news.moveToFirst();

        TelecastInfoFragment info = new TelecastInfoFragment();
        List<Long> selected = new ArrayList<>();
        info.setListener((telecastId, hasArchive, position, duration) -> selected.add(telecastId));
        host.show(info);
        info.setContractor(1);
        info.setTelecast(news.getTelecastId());

        // Waits for the related section's title and for more than two rows. Child 0 is the header,
        // so child 2 is a related record.
        waitUntil(() -> info.getView().findViewById(R.id.related_rubric_title).getVisibility() == View.VISIBLE
                && ((ListView) info.getView().findViewById(android.R.id.list)).getChildCount() > 2);
        ListView list = info.getView().findViewById(android.R.id.list);
        View header = list.getChildAt(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.contractor_wrapper).getVisibility());
        // Contractor 1 is shown as "ТВ (ТВ)" in the header's contractor block.
        assertEquals("ТВ (ТВ)", text(header, R.id.contractor_name));
        assertEquals(news.getTitle(), text(header, R.id.telecast_title));
        assertEquals("Новости", text(header, R.id.related_rubric_title));

        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        // The listener's first reported telecast id equals the adapter id of the tapped row.
        assertEquals(list.getItemIdAtPosition(2), (long) selected.get(0));
    }
}
