package ru.cn.tv.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.WebviewFragment;

/**
 * The contractor's private-office page: purchase options, or the PIN-code authorisation. The page
 * URL is built off the main thread and loaded when it arrives. The page goes back to the app by
 * loading its callback URL, which the host handles.
 */
public class BillingFragment extends WebviewFragment {

    /** Where the purchase pages return to when they are done. */
    private static final String PURCHASE_CALLBACK_URL = "http://close/";

    private BillingViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModels.get(this, BillingViewModel.class);
        viewModel.pageUrl().observe(this, url -> load(url, true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_billing_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cms_payment_back).setOnClickListener(v -> getActivity().onBackPressed());
    }

    /** Opens the page where the user authorises the adult PIN code; it returns to callbackUrl. */
    public void pinAuthorize(long contractorId, String callbackUrl) {
        viewModel.setBillingParams(contractorId, 0, 0, false, false, true, callbackUrl);
    }

    /** Opens the purchase options of the contractor, for a channel and a packet when above 0. */
    public void purchaseOptions(long contractorId, long channelId, long packetId) {
        viewModel.setBillingParams(contractorId, channelId, packetId, false, false, false,
                PURCHASE_CALLBACK_URL);
    }
}
