/*
 * Builds the ordered list of share targets for plain text from the PackageManager. It starts with
 * every activity that accepts a text/plain ACTION_SEND and adds synthetic entries from
 * createFromBuiltinSdk for packages not already present. It then sorts everything by label and
 * puts mailto handlers at the front. Finally it moves three specific apps to the top. The email
 * list is also handed to the SharePanel, so the caller gets both the full list and the email
 * subset from one call.
 */
package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageRetriever {

	public static final int EMAIL_CODE = 379;
	public static final int TWITTER_CODE = 373;
	public static final int WHATSAPP_CODE = 377;

	public static final String WHATSAPP_PACKAGE = "com.whatsapp";

	public static final String TWITTER_PACKAGE = "com.twitter.android";

	public static final String TWITTER_SPECIFIC_ACTIVITY = "com.twitter.android.composer.ComposerShareActivity";

	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String MMS_PACKAGE = "com.android.mms";
	public static final String SMS_PACKAGE = "com.android.sms";
	public static final String MESSENGER_PACKAGE = "com.facebook.orca";

	// Built in SDK Facebook
	public static final int SDK_BUILTIN_FACEBOOK_CODE = 1;

	/**
	 * Runs two PackageManager queries, one here and one in getShareableEmailPackages, and loads
	 * the label of every entry for sorting. sharePanel must be non-null because it receives the
	 * email list.
	 */
	public static ArrayList<ResolveInfo> getShareablePackages(
			Activity activity, SharePanel sharePanel) {
		ArrayList<ResolveInfo> filteredResolveInfos = new ArrayList<ResolveInfo>();

		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo resolveInfo : resInfos) {
			filteredResolveInfos.add(resolveInfo);
		}

		// Synthetic entries cover apps that are reached through their own SDK instead of a SEND
		// intent.
		ArrayList<ResolveInfo> alternativeSdkResolveInfos = collectBuiltinSdkList();

		ArrayList<ResolveInfo> filteredAlternativeSdkResolveInfos = new ArrayList<ResolveInfo>();

		// A synthetic entry is kept only if no real SEND handler has the same package name,
		// compared case-insensitively. For example, an installed FACEBOOK_PACKAGE that answers
		// text/plain drops the synthetic one, so that app is listed once.
		for (int i = 0; i < alternativeSdkResolveInfos.size(); i++) {
			boolean found = false;
			for (int k = 0; k < filteredResolveInfos.size(); k++) {
				if (alternativeSdkResolveInfos.get(i).activityInfo.packageName
						.equalsIgnoreCase(filteredResolveInfos.get(k).activityInfo.packageName)) {
					found = true;
				}
			}
			if (!found) {
				filteredAlternativeSdkResolveInfos.add(alternativeSdkResolveInfos.get(i));
			}
		}

		filteredResolveInfos.addAll(filteredAlternativeSdkResolveInfos);

		orderAlphabetically(pm, filteredResolveInfos);

		// The same list object is sorted, handed to sharePanel and then reversed in place before
		// the front-insertion loop below.
		ArrayList<ResolveInfo> emails = getShareableEmailPackages(activity);
		orderAlphabetically(pm, emails);
		sharePanel.setEmailResolveInfos(emails);
		Collections.reverse(emails);

		// Each entry whose package matches a mailto handler is replaced by that handler's
		// ResolveInfo and reinserted at index 0.
		for (int i = 0; i < filteredResolveInfos.size(); i++) {
			for (int k = 0; k < emails.size(); k++) {
				if (filteredResolveInfos.get(i).activityInfo.packageName
						.equalsIgnoreCase(emails.get(k).activityInfo.packageName)) {
					filteredResolveInfos.remove(i);
					filteredResolveInfos.add(0, emails.get(k));
				}
			}
		}

		// ----------------------------------------------------------
		// WhatsApp
		// ----------------------------------------------------------
		moveAppToTop(filteredResolveInfos, WHATSAPP_PACKAGE, null);

		// ----------------------------------------------------------
		// Twitter
		// ----------------------------------------------------------
		moveAppToTop(filteredResolveInfos, TWITTER_PACKAGE, TWITTER_SPECIFIC_ACTIVITY);

		// ----------------------------------------------------------
		// Facebook
		// ----------------------------------------------------------
		moveAppToTop(filteredResolveInfos, FACEBOOK_PACKAGE, null);

		// Each moveAppToTop call inserts at index 0, so the last call wins. When all three are
		// present, the list starts with the FACEBOOK_PACKAGE entry, then the
		// TWITTER_SPECIFIC_ACTIVITY entry, then the WHATSAPP_PACKAGE entry.
		return filteredResolveInfos;
	}

	/**
	 * The result is sorted by label and may be empty when no app handles mailto.
	 */
	public static ArrayList<ResolveInfo> getShareableEmailPackages(Activity activity) {
		ArrayList<ResolveInfo> filteredResolveInfos = new ArrayList<ResolveInfo>();
		PackageManager pm = activity.getPackageManager();
		// Intent matching uses only action, data and categories, so the SENDTO action with a
		// mailto URI selects the mail apps; the subject extra does not change the result.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "test@mail.example", null));
		i.putExtra(Intent.EXTRA_SUBJECT, "subject");

		List<ResolveInfo> resInfos = pm.queryIntentActivities(i, 0);

		for (ResolveInfo resolveInfo : resInfos) {
			filteredResolveInfos.add(resolveInfo);
		}

		orderAlphabetically(pm, filteredResolveInfos);

		return filteredResolveInfos;
	}

	private static void orderAlphabetically(final PackageManager pm,
			ArrayList<ResolveInfo> resolveInfos) {
		// String.compareTo is case-sensitive, so a label starting with an uppercase letter sorts
		// before any lowercase one; "Zed" comes before "alpha".
		Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				String first = a.loadLabel(pm).toString();
				String second = b.loadLabel(pm).toString();
				return first.compareTo(second);
			}
		});
	}

	/**
	 * Moves only the first match and does nothing on a null list or when nothing matches. A
	 * non-null activityName matches on the activity class name alone and ignores packageName.
	 */
	private static void moveAppToTop(ArrayList<ResolveInfo> resolveInfos, String packageName,
			String activityName) {
		if (resolveInfos != null) {
			for (int i = 0; i < resolveInfos.size(); i++) {
				if (activityName != null
						&& resolveInfos.get(i).activityInfo.name.equalsIgnoreCase(activityName)) {
					resolveInfos.add(0, resolveInfos.remove(i));
					return;
				} else if (activityName == null
						&& resolveInfos.get(i).activityInfo.packageName
								.equalsIgnoreCase(packageName)) {
					resolveInfos.add(0, resolveInfos.remove(i));
					return;
				}
			}
		}
	}

	/**
	 * Collects some resolve info for apps that resolve a dedicated intent, but
	 * can be fired also using a SEND intent
	 */
	private static ArrayList<ResolveInfo> collectBuiltinSdkList() {
		ArrayList<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();

		// Add stuff from the builtin SDKs:
		resolveInfoList.add(createFromBuiltinSdk(SDK_BUILTIN_FACEBOOK_CODE));

		return resolveInfoList;
	}

	/**
	 * Any code other than SDK_BUILTIN_FACEBOOK_CODE returns an entry with empty package and
	 * activity names.
	 */
	public static ResolveInfo createFromBuiltinSdk(int activityCode) {
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.applicationInfo = new ApplicationInfo();
		// empty component names unless a known builtin SDK code is given
		resolveInfo.activityInfo.packageName = "";
		resolveInfo.activityInfo.name = "";

		switch (activityCode) {
		case SDK_BUILTIN_FACEBOOK_CODE:
			resolveInfo.activityInfo.applicationInfo.packageName = FACEBOOK_PACKAGE;
			resolveInfo.activityInfo.packageName = FACEBOOK_PACKAGE;
			resolveInfo.resolvePackageName = FACEBOOK_PACKAGE;
			// The uid carries the builtin code, which marks this entry as synthetic; it is not a
			// real application uid.
			resolveInfo.activityInfo.applicationInfo.uid = SDK_BUILTIN_FACEBOOK_CODE;
			break;
		}

		return resolveInfo;
	}
}
