package com.zentetix.miacore.core.policies;

import android.content.Context;
import android.net.Uri;

import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.PathManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import java.io.File;
import java.util.TreeSet;

/**
 * Offline copy of a data source's answers ("caching": {"provider": "httpReadOnly"}): each answer
 * is written to a file under the policy's path, named after its URL reduced to the allowed query
 * items (all of them when none are listed); on a network failure the file of the same URL is
 * read back. Only the listed languages are kept (all when none are listed).
 */
public class HttpReadOnlyPolicy extends BasePolicy {

    private final Context context;
    private final JSONArray allowedQueryItems;
    private final JSONArray languages;
    private final String path;

    public HttpReadOnlyPolicy(Context context, JSONArray allowedQueryItems, JSONArray languages, String path, boolean applyFiltering, JSONArray filtersOnFields) {
        super(applyFiltering, filtersOnFields);
        this.context = context;
        this.allowedQueryItems = allowedQueryItems != null ? allowedQueryItems : new JSONArray();
        this.languages = languages != null ? languages : new JSONArray();
        this.path = path != null && path.length() > 0 ? path : "ds_cache";
    }

    @Override
    public void write(byte[] data, String url) {
        if (data == null || url == null || !isLanguageKept()) return;
        try {
            FileUtils.writeByteArrayToFile(fileOf(url), data);
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# HttpReadOnlyPolicy: cannot write " + url + " : " + e);
        }
    }

    @Override
    public void read(String url, BasePolicyCallbacks.Reader reader) {
        byte[] data = null;
        try {
            File file = url != null ? fileOf(url) : null;
            if (file != null && file.exists()) data = FileUtils.readFileToByteArray(file);
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# HttpReadOnlyPolicy: cannot read " + url + " : " + e);
        }
        if (reader != null) reader.onDataReaded(data);
    }

    private boolean isLanguageKept() {
        if (languages.length() == 0) return true;
        String language = LocaleUtils.getInstance().getLocale(context).getLanguage();
        for (int i = 0; i < languages.length(); i++) {
            if (languages.optString(i).equalsIgnoreCase(language)) return true;
        }
        return false;
    }

    /** The file of a URL: its path and its allowed query items, sorted, hashed. */
    private File fileOf(String url) {
        Uri uri = Uri.parse(url);
        StringBuilder key = new StringBuilder(String.valueOf(uri.getHost())).append(uri.getPath());
        TreeSet<String> names = new TreeSet<>(uri.getQueryParameterNames());
        for (String name : names) {
            if (!isAllowed(name)) continue;
            key.append('&').append(name).append('=').append(uri.getQueryParameter(name));
        }
        return new File(PathManager.getInstance(context).getCachePath(path), Md5Encoder.encode(key.toString()));
    }

    private boolean isAllowed(String name) {
        if (allowedQueryItems.length() == 0) return true;
        for (int i = 0; i < allowedQueryItems.length(); i++) {
            if (allowedQueryItems.optString(i).equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
