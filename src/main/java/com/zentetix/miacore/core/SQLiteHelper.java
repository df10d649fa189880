package com.zentetix.miacore.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local database.
 * - app_settings(key, value, type, content): the app settings of the last load; a value naming an
 *   image file has type "image" and its bytes in content.
 * - app_controllers(position, instance_id, android_controller, content): the controller rows in
 *   menu/tab order, each kept whole as JSON in content.
 * - app_beacons(position, content): the beacon region maps as JSON.
 * - content tables (app_news, app_locations, app_products, app_services, app_staff, ...): one row
 *   per item keyed by uniqueid, one text column per field; columns are added as new fields arrive.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "mia_app.db";
    public static final int DATABASE_VERSION = 1;

    private static SQLiteHelper instance;

    private final HashMap<String, HashSet<String>> columns = new HashMap<>();

    private SQLiteHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + QueryFactory.TABLE_NAME_SETTINGS + " (key TEXT PRIMARY KEY, value TEXT, type TEXT, content TEXT)");
        db.execSQL("CREATE TABLE " + QueryFactory.TABLE_NAME_CONTROLLERS + " (position INTEGER, instance_id TEXT, android_controller TEXT, content TEXT)");
        db.execSQL("CREATE TABLE " + QueryFactory.TABLE_NAME_BEACONS + " (position INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor executeSimpleQuery(String query) {
        return getReadableDatabase().rawQuery(query, null);
    }

    //region settings

    /**
     * Replaces the stored settings, controller rows and beacon regions with a new load.
     */
    public synchronized void saveSettings(Map<String, String> settings, List<? extends Map<String, String>> controllers, List<? extends Map> beacons) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Image bytes already downloaded are kept for the same file names.
            HashMap<String, byte[]> images = new HashMap<>();
            Cursor stored = db.rawQuery("SELECT value, content FROM " + QueryFactory.TABLE_NAME_SETTINGS + " WHERE content IS NOT NULL", null);
            while (stored.moveToNext()) {
                images.put(stored.getString(0), stored.getBlob(1));
            }
            stored.close();
            db.delete(QueryFactory.TABLE_NAME_SETTINGS, null, null);
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("key", entry.getKey());
                values.put("value", entry.getValue());
                values.put("type", isImage(entry.getValue()) ? "image" : "string");
                if (isImage(entry.getValue()) && images.containsKey(entry.getValue())) {
                    values.put("content", images.get(entry.getValue()));
                }
                db.insert(QueryFactory.TABLE_NAME_SETTINGS, null, values);
            }
            db.delete(QueryFactory.TABLE_NAME_CONTROLLERS, null, null);
            int position = 0;
            for (Map<String, String> row : controllers) {
                ContentValues values = new ContentValues();
                values.put("position", position++);
                values.put("instance_id", row.get("instance_id"));
                values.put("android_controller", row.get("android_controller"));
                values.put("content", JSONParser.getInstance().encode(row));
                db.insert(QueryFactory.TABLE_NAME_CONTROLLERS, null, values);
            }
            db.delete(QueryFactory.TABLE_NAME_BEACONS, null, null);
            position = 0;
            for (Map region : beacons) {
                ContentValues values = new ContentValues();
                values.put("position", position++);
                values.put("content", JSONParser.getInstance().encode(region));
                db.insert(QueryFactory.TABLE_NAME_BEACONS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Whether a setting's value names an image file.
     */
    static boolean isImage(String value) {
        return value != null && value.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)$");
    }

    /**
     * The image file names of the settings whose bytes are not stored yet.
     */
    public ArrayList<String> getImagesWithoutContent() {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT value FROM " + QueryFactory.TABLE_NAME_SETTINGS
                + " WHERE type = 'image' AND content IS NULL", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    public void setImageContent(String value, byte[] content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        getWritableDatabase().update(QueryFactory.TABLE_NAME_SETTINGS, values, "value = ? AND type = 'image'", new String[]{value});
    }

    public HashMap<String, String> getSettings() {
        HashMap<String, String> settings = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT key, value FROM " + QueryFactory.TABLE_NAME_SETTINGS, null);
        while (cursor.moveToNext()) {
            settings.put(cursor.getString(0), cursor.getString(1) == null ? "" : cursor.getString(1));
        }
        cursor.close();
        return settings;
    }

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers() {
        return readControllers(null, null);
    }

    /**
     * The controller row of that instance, or an empty map.
     */
    public ConcurrentHashMap<String, String> getControllerByInstanceId(String instanceId) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = readControllers("instance_id = ?", instanceId);
        return rows.isEmpty() ? new ConcurrentHashMap<String, String>() : rows.get(0);
    }

    /**
     * The first controller row whose android_controller matches (ignoring case), or null.
     */
    public ConcurrentHashMap<String, String> getControllerByName(String name) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = readControllers("android_controller = ? COLLATE NOCASE", name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> readControllers(String where, String arg) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<>();
        if (where != null && arg == null) {
            return rows;
        }
        Cursor cursor = getReadableDatabase().query(QueryFactory.TABLE_NAME_CONTROLLERS, new String[]{"content"},
                where, where == null ? null : new String[]{arg}, null, null, "position");
        while (cursor.moveToNext()) {
            Map<?, ?> parsed = (Map<?, ?>) JSONParser.getInstance().parse(cursor.getString(0), HashMap.class);
            ConcurrentHashMap<String, String> row = new ConcurrentHashMap<>();
            if (parsed != null) {
                for (Map.Entry<?, ?> entry : parsed.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        row.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public ArrayList<HashMap> getBeacons() {
        ArrayList<HashMap> beacons = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(QueryFactory.TABLE_NAME_BEACONS, new String[]{"content"}, null, null, null, null, "position");
        while (cursor.moveToNext()) {
            HashMap region = (HashMap) JSONParser.getInstance().parse(cursor.getString(0), HashMap.class);
            if (region != null) {
                beacons.add(region);
            }
        }
        cursor.close();
        return beacons;
    }

    //endregion

    //region content tables

    /**
     * Stores downloaded items by uniqueid. A detail ("yes") is merged into the stored row; list
     * rows replace it. The gallery images of a detail are kept as a JSON list in gallery_images.
     */
    public synchronized void createOrUpdate(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows, CopyOnWriteArrayList<String> gallery, String table, String detail) {
        if (rows == null || table == null) {
            return;
        }
        table = table.trim();
        boolean isDetail = "yes".equalsIgnoreCase(detail);
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, table);
        db.beginTransaction();
        try {
            for (ConcurrentHashMap<String, String> row : rows) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    ensureColumn(db, table, entry.getKey());
                    values.put(quote(entry.getKey()), entry.getValue());
                }
                if (isDetail && gallery != null && !gallery.isEmpty()) {
                    ensureColumn(db, table, "gallery_images");
                    values.put("gallery_images", JSONParser.getInstance().encode(gallery));
                }
                String uniqueid = row.get("uniqueid");
                if (isDetail && uniqueid != null
                        && db.update(quote(table), values, "uniqueid = ?", new String[]{uniqueid}) > 0) {
                    continue;
                }
                db.insertWithOnConflict(quote(table), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteData(CopyOnWriteArrayList<String> uniqueIds, String table) {
        if (uniqueIds == null || table == null) {
            return;
        }
        table = table.trim();
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, table);
        for (String uniqueid : uniqueIds) {
            db.delete(quote(table), "uniqueid = ?", new String[]{uniqueid});
        }
    }

    public Cursor getNews() {
        return select(QueryFactory.TABLE_NAME_NEWS, null, null);
    }

    public Cursor getNewsByCategory(String categoryId) {
        return select(QueryFactory.TABLE_NAME_NEWS, "category_id", categoryId);
    }

    public Cursor getFilteredNews(String category) {
        return select(QueryFactory.TABLE_NAME_NEWS, "category", category);
    }

    public Cursor getNewsCategoriesByLocationId(String locationId) {
        return categories(QueryFactory.TABLE_NAME_NEWS, locationId);
    }

    public Cursor getNewsByLocationIdAndCategoryName(String locationId, String category) {
        return select(QueryFactory.TABLE_NAME_NEWS, "location_id", locationId, "category", category);
    }

    public Cursor getEvents() {
        return select(QueryFactory.TABLE_NAME_EVENTS, null, null);
    }

    /** Events of a category, given by name or by id; "" for all. */
    public Cursor getFilteredEvents(String category) {
        return getFilteredEvents(category, "");
    }

    /** Events of a category (name or id; "" for all) at a location ("" for all). */
    public Cursor getFilteredEvents(String category, String locationId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, QueryFactory.TABLE_NAME_EVENTS);
        String where = "(? = '' OR category = ? OR category_id = ?) AND (? = '' OR location_id = ?)";
        String c = category == null ? "" : category, l = locationId == null ? "" : locationId;
        return db.query(quote(QueryFactory.TABLE_NAME_EVENTS), null, where, new String[]{c, c, c, l, l}, null, null, "rowid");
    }

    public Cursor getEventsCategory(String locationId) {
        return categories(QueryFactory.TABLE_NAME_EVENTS, locationId);
    }

    public Cursor getEventsCategoriesByLocationId(String locationId) {
        return categories(QueryFactory.TABLE_NAME_EVENTS, locationId);
    }

    public Cursor getEventsByLocationIdAndCategoryName(String locationId, String category) {
        return select(QueryFactory.TABLE_NAME_EVENTS, "location_id", locationId, "category", category);
    }

    /**
     * The stored events of an events tab ({request_type}), of a category name ("" for all): by
     * their dates (yyyy-MM-dd; an event without date_stop lasts its day) against today: "today"
     * running today, "current"/"occurrent" started and not ended, "future" not started, "past"
     * ended; any other type all.
     */
    public Cursor getStepWiseEvents(ConcurrentHashMap<String, String> tab, String category) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, QueryFactory.TABLE_NAME_EVENTS);
        ensureColumn(db, QueryFactory.TABLE_NAME_EVENTS, "date");
        ensureColumn(db, QueryFactory.TABLE_NAME_EVENTS, "date_stop");
        String type = tab == null || tab.get("request_type") == null ? "" : tab.get("request_type").toLowerCase();
        String start = "substr(date, 1, 10)", stop = "substr(COALESCE(NULLIF(date_stop, ''), date), 1, 10)";
        String when;
        if (type.equals("today") || type.equals("current") || type.equals("occurrent")) {
            when = start + " <= ? AND " + stop + " >= ?";
        } else if (type.equals("future")) {
            when = start + " > ? AND ? != ''";
        } else if (type.equals("past")) {
            when = stop + " < ? AND ? != ''";
        } else {
            when = "? != '' AND ? != ''";
        }
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        String c = category == null ? "" : category;
        return db.query(quote(QueryFactory.TABLE_NAME_EVENTS), null, when + " AND (? = '' OR category = ?)",
                new String[]{today, today, c, c}, null, null, "date, rowid");
    }

    /** The stored categories of a component under a parent (app_categories), in stored order. */
    public Cursor getRootCategoris(String component, String parentId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, "app_categories");
        ensureColumn(db, "app_categories", "component");
        ensureColumn(db, "app_categories", "parent_id");
        return select("app_categories", "component", component, "parent_id", parentId);
    }

    public Cursor getLocations() {
        return select(QueryFactory.TABLE_NAME_LOCATIONS, null, null);
    }

    public Cursor getLocationsFilteredByCategoryName(String category) {
        return select(QueryFactory.TABLE_NAME_LOCATIONS, "category", category);
    }

    public Cursor getLocationsFilteredByCategoryId(String categoryId) {
        return select(QueryFactory.TABLE_NAME_LOCATIONS, "category_id", categoryId);
    }

    /** The stored news of a location (the locations home). */
    public Cursor getLocationHomeNews(String locationId) {
        return select(QueryFactory.TABLE_NAME_NEWS, "location_id", locationId);
    }

    /** The stored events of a location (the locations home). */
    public Cursor getLocationHomeEvents(String locationId) {
        return select(QueryFactory.TABLE_NAME_EVENTS, "location_id", locationId);
    }

    public Cursor getPOIs() {
        return select(QueryFactory.TABLE_NAME_POI, null, null);
    }

    public Cursor getPOIsCategory() {
        return categories(QueryFactory.TABLE_NAME_POI, null);
    }

    public Cursor getPOIsFilteredByCategoryName(String category) {
        return select(QueryFactory.TABLE_NAME_POI, "category", category);
    }

    public Cursor getPOIsFilteredByCategoryId(String categoryId) {
        return select(QueryFactory.TABLE_NAME_POI, "category_id", categoryId);
    }

    /** The number of rows of the table, only those whose column has the value when both are given. */
    public int rowCounterMethod(String table, String column, String value) {
        Cursor cursor = select(table.trim(), column, value);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Cursor getServices() {
        return select(QueryFactory.TABLE_NAME_SERVICES, null, null);
    }

    public Cursor getServicesCategory() {
        return categories(QueryFactory.TABLE_NAME_SERVICES, null);
    }

    public Cursor getServicesFilteredByCategoryName(String category) {
        return select(QueryFactory.TABLE_NAME_SERVICES, "category", category);
    }

    public Cursor getStaff() {
        return select(QueryFactory.TABLE_NAME_STAFF, null, null);
    }

    public Cursor getStaffsCategory() {
        return categories(QueryFactory.TABLE_NAME_STAFF, null);
    }

    public Cursor getFilteredStaffs(String category) {
        return select(QueryFactory.TABLE_NAME_STAFF, "category", category);
    }

    public Cursor getFilteredProductsExt(String category) {
        return getFilteredProducts(category, "");
    }

    public Cursor getFilteredProductsExt(String category, String locationId) {
        return getFilteredProducts(category, locationId);
    }

    /** Products of a category, given by name or by id; "" for all. */
    public Cursor getFilteredProducts(String category) {
        return getFilteredProducts(category, "");
    }

    /** Products of a category (name or id; "" for all) at a location ("" for all). */
    public Cursor getFilteredProducts(String category, String locationId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, QueryFactory.TABLE_NAME_PRODUCTS);
        String where = "(? = '' OR category = ? OR category_id = ?) AND (? = '' OR location_id = ?)";
        String c = category == null ? "" : category, l = locationId == null ? "" : locationId;
        return db.query(quote(QueryFactory.TABLE_NAME_PRODUCTS), null, where, new String[]{c, c, c, l, l}, null, null, "rowid");
    }

    public Cursor getProductsCategory(String locationId) {
        return categories(QueryFactory.TABLE_NAME_PRODUCTS, locationId);
    }

    public Cursor getProductsCategoriesByLocationId(String locationId) {
        return categories(QueryFactory.TABLE_NAME_PRODUCTS, locationId);
    }

    public Cursor getProductsByLocationIdAndCategoryName(String locationId, String category) {
        return select(QueryFactory.TABLE_NAME_PRODUCTS, "location_id", locationId, "category", category);
    }

    /** The gallery images (column image) stored with the detail of a product. */
    public Cursor getRelatedImages(String uniqueid) {
        android.database.MatrixCursor images = new android.database.MatrixCursor(new String[]{"image"});
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, QueryFactory.TABLE_NAME_PRODUCTS);
        ensureColumn(db, QueryFactory.TABLE_NAME_PRODUCTS, "gallery_images");
        Cursor cursor = db.query(quote(QueryFactory.TABLE_NAME_PRODUCTS), new String[]{"gallery_images"}, "uniqueid = ?",
                new String[]{String.valueOf(uniqueid)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            for (Object image : (ArrayList<?>) JSONParser.getInstance().parse(cursor.getString(0), ArrayList.class)) {
                images.addRow(new Object[]{String.valueOf(image)});
            }
        }
        cursor.close();
        return images;
    }

    public Cursor getProductsExtCategory() {
        return categories(QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, null);
    }

    /** The e-commerce categories at a location; "" or "0" (no location) for all. */
    public Cursor getProductsExtCategory(String locationId) {
        return categories(QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, "0".equals(locationId) ? "" : locationId);
    }

    /**
     * Rows of the table in stored order, filtered on each given column = value; an empty or null
     * value does not filter.
     */
    Cursor select(String table, String... filters) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, table);
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (int i = 0; i + 1 < filters.length; i += 2) {
            if (filters[i] != null && filters[i + 1] != null && filters[i + 1].length() > 0) {
                where.append(where.length() == 0 ? "" : " AND ").append(quote(filters[i])).append(" = ?");
                args.add(filters[i + 1]);
            }
        }
        return db.query(quote(table), null, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), null, null, "rowid");
    }

    /**
     * The distinct category names of a table (columns category, category_id), by name; only
     * rows of the location when one is given.
     */
    Cursor categories(String table, String locationId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, table);
        boolean byLocation = locationId != null && locationId.length() > 0;
        return db.rawQuery("SELECT category, MIN(category_id) AS category_id FROM " + quote(table)
                + " WHERE category IS NOT NULL AND category != ''" + (byLocation ? " AND location_id = ?" : "")
                + " GROUP BY category ORDER BY category COLLATE NOCASE", byLocation ? new String[]{locationId} : null);
    }

    /** The stored classes of a location on a weekday (0 = Sunday), by start hour. */
    public Cursor getActivitiesItemsVersioned(String locationId, int weekday) {
        SQLiteDatabase db = getWritableDatabase();
        String table = QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING;
        ensureTable(db, table);
        ensureColumn(db, table, "location_id");
        ensureColumn(db, table, "weekday");
        ensureColumn(db, table, "hour");
        return db.query(quote(table), null, "location_id = ? AND weekday = ?",
                new String[]{String.valueOf(locationId), String.valueOf(weekday)}, null, null, "hour");
    }

    /** The stored courses. */
    public Cursor getAllCourses() {
        return select(QueryFactory.TABLE_NAME_COURSES);
    }

    /** The stored location's name (column 0). */
    public Cursor getLocationNameById(String locationId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, QueryFactory.TABLE_NAME_LOCATIONS);
        ensureColumn(db, QueryFactory.TABLE_NAME_LOCATIONS, "name");
        return db.query(quote(QueryFactory.TABLE_NAME_LOCATIONS), new String[]{"name"}, "uniqueid = ?",
                new String[]{String.valueOf(locationId)}, null, null, null);
    }

    /** The stored row of the item in the table (empty when it is not stored). */
    public Cursor getDetailByUniqueId(String table, String uniqueid) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, table);
        return db.query(quote(table), null, "uniqueid = ?", new String[]{String.valueOf(uniqueid)}, null, null, null);
    }

    /** The stored biography rows (app_biography). */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getBiography() {
        Cursor cursor = select("app_biography");
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = com.zentetix.miacore.utils.Utils.converter(cursor);
        cursor.close();
        return rows;
    }

    /** The stored vouchers of a status (app_user_vouchers). */
    public Cursor getVouchers(String status) {
        return getVoucherDetails(status, null);
    }

    /** The stored voucher of that status and vcode (all of the status when vcode is null). */
    public Cursor getVoucherDetails(String status, String vcode) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, "app_user_vouchers");
        ensureColumn(db, "app_user_vouchers", "status");
        ensureColumn(db, "app_user_vouchers", "vcode");
        return select("app_user_vouchers", "status", status, "vcode", vcode);
    }

    //region favourites

    /** app_favorites: one row per saved item and type (item_type), with the fields it was saved with. */
    private static final String TABLE_FAVORITES = "app_favorites";

    private SQLiteDatabase favoritesDb() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniqueid TEXT, item_type TEXT, category TEXT, category_id TEXT, location_id TEXT, UNIQUE (uniqueid, item_type))");
        ensureTable(db, TABLE_FAVORITES);
        return db;
    }

    /** Saves the item (its fields, uniqueid among them) as a favourite of the type; false when it has no uniqueid or is saved already. */
    public synchronized boolean addFavorites(org.json.JSONObject item, String type) {
        String uniqueid = item == null ? "" : item.optString("uniqueid");
        if (uniqueid.length() == 0 || isFavoriteExist(uniqueid, type)) {
            return false;
        }
        SQLiteDatabase db = favoritesDb();
        ContentValues values = new ContentValues();
        java.util.Iterator<String> keys = item.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.length() == 0 || key.equalsIgnoreCase("item_type")) continue;
            ensureColumn(db, TABLE_FAVORITES, key);
            values.put(quote(key), String.valueOf(item.opt(key)));
        }
        values.put("item_type", type);
        return db.insert(TABLE_FAVORITES, null, values) != -1;
    }

    public boolean isFavoriteExist(String uniqueid, String type) {
        Cursor cursor = favoritesDb().rawQuery("SELECT 1 FROM " + TABLE_FAVORITES + " WHERE uniqueid = ? AND item_type = ?",
                new String[]{String.valueOf(uniqueid), String.valueOf(type)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /** The favourites of the type, in the order they were saved. */
    public Cursor getFavorites(String type) {
        favoritesDb();
        return select(TABLE_FAVORITES, "item_type", type);
    }

    public synchronized boolean deleteFavorite(String uniqueid, String type) {
        return favoritesDb().delete(TABLE_FAVORITES, "uniqueid = ? AND item_type = ?",
                new String[]{String.valueOf(uniqueid), String.valueOf(type)}) > 0;
    }

    //endregion

    private void ensureTable(SQLiteDatabase db, String table) {
        synchronized (columns) {
            if (columns.containsKey(table)) {
                return;
            }
            // Column 0 is a row id: readers (Utils.converter) skip the first column of a row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table)
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniqueid TEXT UNIQUE, category TEXT, category_id TEXT, location_id TEXT)");
            HashSet<String> names = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
            }
            cursor.close();
            columns.put(table, names);
        }
    }

    private void ensureColumn(SQLiteDatabase db, String table, String column) {
        synchronized (columns) {
            HashSet<String> names = columns.get(table);
            if (column != null && !names.contains(column.toLowerCase())) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " TEXT");
                names.add(column.toLowerCase());
            }
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    //endregion
}
