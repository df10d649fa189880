package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tab names of the voucher wallet in page order: valid (0), gifted (3, only when
 * app_has_gifted_vouchers is YES), redeemed (1), expired (2).
 */
public class VoucherListTabs {

	public static String[] getTabNames(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(context.getString(R.string.valid_vouchers));
		if (IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES")) {
			names.add(context.getString(R.string.gift_vouchers));
		}
		names.add(context.getString(R.string.redempt_vouchers));
		names.add(context.getString(R.string.expired_vouchers));
		return names.toArray(new String[names.size()]);
	}

	public static ArrayList<String> getTitles(Context context) {
		return new ArrayList<String>(Arrays.asList(getTabNames(context)));
	}
}
