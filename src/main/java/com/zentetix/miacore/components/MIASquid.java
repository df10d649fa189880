/*
 * Resolves dotted "$mia" expressions into text from Android string resources, app settings, the
 * device position, stored loyalty values or a context map. parse_exp splits each expression on
 * dots. The first part must be "$mia" and the second picks the source. get covers every source
 * except context. The getContext overloads build a map from an activity bundle or a container and
 * walk the remaining parts as a nested key path through getValueWithKeyPath. Errors are only
 * logged through a caught MIASquidException, so callers get the input expression back.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.exceptions.MIASquidException;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.LocationProvider;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves $mia expressions: resource strings, app settings, location,
 * loyalty and context values.
 */
public class MIASquid {

	/**
	 * Returns the value of a $mia expression: $mia.res.string.name,
	 * $mia.app_settings.key, $mia.location.lat / lng or $mia.loyalty.key.
	 * The $mia.context expression is not supported on this method. When the
	 * expression cannot be resolved it is returned unchanged.
	 */
	public static String get(Context context, String exp) {
		// exp must be non-null; split drops trailing empty parts, so "$mia" or "$mia." give one
		// part and reach the "invalid exp" branch.
		String[] parts = parse_exp(exp);

		if (parts != null && parts.length >= 2) {
			if (parts[0].compareToIgnoreCase("$mia") != 0) {
				try {
					throw new MIASquidException(exp,
							"invalid first param exp");
				} catch (MIASquidException e) {
					e.printStackTrace();
				}
				return exp;
			}
			/* ******************************************************** */
			/* resources */
			if (parts[1].compareToIgnoreCase("res") == 0) {

				// Only string resources are looked up; any other type, such as "$mia.res.color.x",
				// returns exp without logging.
				if (parts.length >= 3 && parts[2].compareToIgnoreCase("string") == 0) {
					if (parts.length >= 4) {
						String res = parts[3];
						try {
							// An empty name gets id 0 directly, and getIdentifier also gives 0 for
							// an unknown name; getString then throws Resources.NotFoundException,
							// which is caught, so exp comes back unchanged.
							int stringResourseId = (res != null && res.length() > 0) ? context
									.getResources().getIdentifier(res, "string",
											context.getPackageName()) : 0;
							return context.getResources().getString(
									stringResourseId);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					} else {
						try {
							throw new MIASquidException(exp,
									"invalid res string");
						} catch (MIASquidException e) {
							e.printStackTrace();
						}
					}
				}
			}
			/* ******************************************************** */
			/* app settings */
			else if (parts[1].compareToIgnoreCase("app_settings") == 0) {
				if (parts.length < 3) {
					try {
						throw new MIASquidException(exp,
								"invalid setting");
					} catch (MIASquidException e) {
						e.printStackTrace();
					}
					return exp;
				}

				// Three reserved keys are answered first: "token" from the current session,
				// "dtoken" from Utils.getDeviceToken and "platform" as the fixed text "android".
				if (parts[2].compareToIgnoreCase("token") == 0) {
					exp = MIAAuthenticationService.getInstance().session.getToken();
				}

				else if (parts[2].compareToIgnoreCase("dtoken") == 0) {
					exp = Utils.getDeviceToken(context);
				}

				else if (parts[2].compareToIgnoreCase("platform") == 0) {
					exp = "android";
				}
				
				else {
					// Other keys are tried in order: IPConstants, then the ObjectStore, then the
					// session. The first non-empty value wins, and if all are empty exp is
					// returned unchanged.
					String keySafely = IPConstants.getKeySafely(parts[2]);
					if(keySafely!= null && keySafely.length()>0)
						return keySafely;
					
					String obs = new ObjectStore(context).get(parts[2], String.class);
					if(obs!=null && obs.length()>0)
						return obs;
					
					obs = MIAAuthenticationService.getInstance().session.optString(parts[2]);
					if(obs!=null && obs.length()>0)
						return obs;
					 
				}
			}

			/* ******************************************************** */
			/* locations */
			else if (parts[1].compareToIgnoreCase("location") == 0) {
				if (parts.length < 3) {
					try {
						throw new MIASquidException(exp,
								"invalid setting");
					} catch (MIASquidException e) {
						e.printStackTrace();
					}
					return exp;
				}

				LocationProvider lp = new LocationProvider(context);
				// Only "lat" selects latitude; any other third part, a typo included, yields the
				// longitude.
				if (parts[2].compareToIgnoreCase("lat") == 0) {
					exp = String.valueOf(lp.getPosition().getLat());
				}

				else {
					exp = String.valueOf(lp.getPosition().getLng());
				}
			}

			/* ******************************************************** */
			/* loyalty */
			else if (parts[1].compareToIgnoreCase("loyalty") == 0) {	
				if (parts.length < 3) {
					try {
						throw new MIASquidException(exp,
								"invalid setting");
					} catch (MIASquidException e) {
						e.printStackTrace();
					}
					return exp;
				}
				
				ObjectStore os = new ObjectStore(context);
				// Loyalty values are stored under the prefix "loyalty.", so "$mia.loyalty.points"
				// reads key "loyalty.points"; an absent key leaves exp unchanged.
				if(os.contains("loyalty."+parts[2]))
					exp = os.get("loyalty."+parts[2], String.class);
			}
		}

		else {
			try {
				throw new MIASquidException(exp, "invalid exp");
			} catch (MIASquidException e) {
				e.printStackTrace();
			}
		}

		return exp;
	}

	/**
	 * Returns the value of a context variable on an activity using the
	 * $mia.context expression
	 */
	public static String getContext(Activity activity, String exp) {
		// The values Utils.getBundleValues collects from the activity become the map searched by
		// the HashMap overload.
		HashMap<String, Object> hm = Utils.getBundleValues(activity);
		return getContext(hm, exp);
	}

	/**
	 * Returns the value of a context variable on a component. Priority is as
	 * follows: bundle merged with container context for exp, then for
	 * exp_instance, then activity bundle for exp, then for exp_instance
	 */
	public static String getContext(MIABaseContainer container, String exp) {
		FragmentActivity activity = container.getActivity();
		String container_instance = container.getInstanceId();

		// Without an instance id or an attached activity this returns null, not exp.
		if (container_instance == null || activity == null) {
			return null;
		}

		HashMap<String, Object> hm = Utils.getBundleValues(activity);
		JSONObject context = container.getContextManager().get();
		HashMap<String, Object> hm_container = JSONUtils
				.JSONObjectToHashMap(context);

		// putAll lets container context entries overwrite bundle entries with the same key.
		hm.putAll(hm_container);

		String value = getContext(hm, exp);
		// A result equal to exp (ignoring case) or the text "null" counts as unresolved and moves
		// on to the next source. For example, "$mia.context.user" with instance "7" next tries
		// "$mia.context.user_7".
		if (value == null || value.equalsIgnoreCase(exp) || value.equals("null")) {
			value = getContext(hm, exp + "_" + container_instance);
		}

		if (value == null || value.equalsIgnoreCase(exp) || value.equals("null")) {
			value = getContext(activity, exp);
		}

		if (value == null || value.equalsIgnoreCase(exp) || value.equals("null")) {
			value = getContext(activity, exp + "_" + container_instance);
		}

		return value;
	}

	/**
	 * Resolves a $mia.context expression against the given map, following the
	 * dotted key path after "context".
	 */
	public static String getContext(HashMap<String, Object> context, String exp) {
		String[] parts = parse_exp(exp);

		if (parts != null && parts.length >= 2) {
			if (parts[0].compareToIgnoreCase("$mia") != 0) {
				try {
					throw new MIASquidException(exp,
							"invalid first param exp");
				} catch (MIASquidException e) {
					e.printStackTrace();
				}
				return exp;
			}
			/* ******************************************************** */
			/* context */
			if (parts[1].compareToIgnoreCase("context") == 0) {
				if (parts.length < 3) {
					try {
						throw new MIASquidException(exp,
								"invalid setting");
					} catch (MIASquidException e) {
						e.printStackTrace();
					}
					return exp;
				}

				// The key path is every part after "context" joined by dots, so
				// "$mia.context.user.name" looks up "user.name".
				String key = (parts[2] != null) ? getKeyPath(parts, 2) : exp;
				Object o = getValueWithKeyPath(context, key);
				// A missing key yields null, which String.valueOf turns into the text "null";
				// callers treat that text as unresolved.
				exp = String.valueOf(o);
			}

		}

		else {
			try {
				throw new MIASquidException(exp, "invalid exp");
			} catch (MIASquidException e) {
				e.printStackTrace();
			}
		}

		return exp;
	}

	public static boolean isSquid(String s) {
		return s.startsWith("$");
	}

	/**
	 * Returns the last dotted part, e.g. "$mia.res.string.hello" gives "hello"; text without a
	 * leading "$" gives null.
	 */
	public static String getKey(String s) {
		if (isSquid(s)) {
			String[] parts = parse_exp(s);
			return parts[parts.length - 1];
		}

		return null;
	}

	private static String[] parse_exp(String exp) {
		String delims = "\\.";
		return exp.split(delims);
	}

	private static String getKeyPath(String[] array, Integer start) {
		if (array == null || start == null || array.length == 0)
			return null;
		String[] newarray = Arrays.copyOfRange(array, start, array.length);
		return join(newarray, ".");
	}

	/**
	 * Example: {"user","name"} with "." gives "user.name"; a single part comes back as is and an
	 * empty array gives "".
	 */
	private static String join(String[] strings, String tok) {
		if (strings.length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < strings.length - 1; i++) {
			sb.append(strings[i]);
			sb.append(tok);
		}
		sb.append(strings[i]);
		return sb.toString();
	}

	private static Object getValueWithKeyPath(HashMap<String, Object> map,
			String keypath) {
		// The map becomes JSON so every level is walked the same way; each token except the last
		// selects a nested object.
		JSONObject json = JSONUtils.HashMapToJSONObject(map);
		StringTokenizer st = new StringTokenizer(keypath, ".");

		while (st.countTokens() > 1) {
			String key = st.nextToken();
			if (json != null && json.has(key)) {
				Object o = json.opt(key);

				// A nested value may be a JSONObject, a Gson LinkedTreeMap or anything else whose
				// text is parsed as JSON. Text that does not parse becomes an empty object, so the
				// final lookup returns null.
				if (o instanceof JSONObject) {
					json = (JSONObject) o;
				}

				else if (o instanceof LinkedTreeMap) {

					json = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) o);
				}

				else {
					try {
						json = new JSONObject(o.toString());
					} catch (JSONException e) {
						json = new JSONObject();
					}
				}

			} else {
				// A missing intermediate key ends the descent with no value.
				json = null;
				break;
			}
		}

		Object res = null;
		// The last token is read from the object reached; for "user.name" the loop descends into
		// "user" and this reads "name".
		String key = st.nextToken();
		if (json != null)
			res = json.opt(key);

		return res;
	}
}
