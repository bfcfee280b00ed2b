/*
 * Stores and filters the links each decoded system id converts to. replace swaps all rows of one
 * system id for the server's answer. The two select methods read them back, filtered to those
 * valid at a given date and enriched with their serviceID and fetch stamps.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import util.DateUtils;

/**
 * The links held for each system id (an ID as decoded): one row per link, with the service it
 * belongs to and when it was fetched. A link is offered only within its linkStartDate/linkEndDate.
 */
public class ServiceQuery {
    private final SQLiteDatabase db;

    public ServiceQuery(SQLiteDatabase db) {
        this.db = db;
    }

    public List<JSONObject> selectBySystemID(String systemID, Date date) {
        return select("SELECT serviceID, link, currentRequestDate, createDate FROM link WHERE systemID = ?",
                new String[]{systemID}, date);
    }

    public List<JSONObject> selectBySystemIDAndCooperation(String systemID, Date date, String cooperationServiceID) {
        return select("SELECT serviceID, link, currentRequestDate, createDate FROM link WHERE systemID = ? AND serviceID = ?",
                new String[]{systemID, cooperationServiceID}, date);
    }

    /**
     * A link is kept from its linkStartDate inclusive up to its linkEndDate exclusive, and a
     * missing bound is open. For start S and end E, a date equal to S is returned and a date equal
     * to E is dropped.
     */
    private List<JSONObject> select(String sql, String[] args, Date date) {
        List<JSONObject> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // One row whose link text is not valid JSON makes the whole result an empty list,
                // not a partial one.
                JSONObject link = new JSONObject(c.getString(1));
                String start = link.optString("linkStartDate");
                String end = link.optString("linkEndDate");
                if ((!start.isEmpty() && date.before(DateUtils.parse(start)))
                        || (!end.isEmpty() && !date.before(DateUtils.parse(end)))) {
                    continue;
                }
                // These fields are added after the filter, so they overwrite any fields of the
                // same names in the stored link.
                link.put("serviceID", c.getString(0));
                link.put("currentRequestDate", c.getString(2));
                link.put("createDate", c.getString(3));
                rows.add(link);
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return rows;
    }

    /** Replaces the links held for a system id by the server's answer: {serviceID: [link, ...]}. */
    public void replace(String systemID, JSONObject converters, Date now) throws JSONException {
        // The delete comes first, so without an enclosing transaction a failure part-way, such as
        // getJSONArray meeting a non-array, would leave the old links gone. ConvertTask supplies
        // that transaction. An empty converters object just clears the rows.
        db.delete("link", "systemID = ?", new String[]{systemID});
        // One stamp serves as both currentRequestDate and createDate for every row written in this
        // call.
        String stamp = DateUtils.format(now);
        Iterator<String> services = converters.keys();
        while (services.hasNext()) {
            String serviceID = services.next();
            JSONArray links = converters.getJSONArray(serviceID);
            for (int i = 0; i < links.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("systemID", systemID);
                values.put("serviceID", serviceID);
                values.put("link", links.getJSONObject(i).toString());
                values.put("currentRequestDate", stamp);
                values.put("createDate", stamp);
                db.insert("link", null, values);
            }
        }
    }
}
