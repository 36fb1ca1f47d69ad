// Stand-in: the phone's content providers that the erase handlers use. Rows are seeded per content
// URI and numbered from 1 as a database would; query gives the rows under a URI, delete removes them
// (a row URI ".../N" removes row N) and answers how many it removed. The media provider's scan call
// adds the scanned file as a row under content://media/external/file.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Providers extends ContentProvider {
	public static final String[] AUTHORITIES = { "calendar", "contacts", "com.android.contacts", "call_log",
			"browser", "sms", "mms", "media", "user_dictionary", "gmail_ls" };
	// Column 0 is the row id, as in a database table.
	static final String[] COLUMNS = { "_id", "display_name" };
	public static final Map<String, List<Object[]>> ROWS = new LinkedHashMap<>();
	static final Map<String, Integer> LAST_ID = new LinkedHashMap<>();

	static String key(Uri uri) {
		return "content://" + uri.getAuthority() + uri.getPath();
	}

	public static synchronized int add(String uri, String name) {
		int id = LAST_ID.merge(uri, 1, Integer::sum);
		ROWS.computeIfAbsent(uri, k -> new ArrayList<>()).add(new Object[] { id, name });
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : ROWS.getOrDefault(key(uri), new ArrayList<>())) cursor.addRow(row);
		return cursor;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String last = uri.getLastPathSegment();
		if (last != null && last.matches("\\d+")) {
			String parent = key(uri).substring(0, key(uri).length() - last.length() - 1);
			List<Object[]> rows = ROWS.getOrDefault(parent, new ArrayList<>());
			return rows.removeIf(row -> row[0].toString().equals(last)) ? 1 : 0;
		}
		List<Object[]> rows = ROWS.getOrDefault(key(uri), new ArrayList<>());
		int n = rows.size();
		rows.clear();
		return n;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + add("content://media/external/file", arg)));
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
