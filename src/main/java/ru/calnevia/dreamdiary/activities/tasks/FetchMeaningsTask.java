/*
 * Takes a dream id from params[0] and loads that dream and its keywords. It POSTs a JSON body with
 * the device language, the keywords array and the dream text. The first line of the response is
 * read as a JSON array of key and meaning objects, and these replace the stored interpretations
 * for that dream. Any exception is printed and swallowed, and the HTTP client and database are
 * closed in finally.
 */
package ru.calnevia.dreamdiary.activities.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Dream;
import ru.calnevia.dreamdiary.data.objecs.Interpretation;

public class FetchMeaningsTask extends AsyncTask<Long, Void, Void> {
	private static final String TAG = "FetchMeaningsTask";

	private static final String SERVER_URL = "https://interpretation-host.example/api";

	private Context mContext;

	public FetchMeaningsTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Long... params) {
		long id = params[0];

		DBUtil util = new DBUtil(mContext.getApplicationContext());
		util.open();
		Dream dr = util.getDream(id);

		List<String> keywords = util.getKeywords(id);
		HttpClient client = new DefaultHttpClient();
		try {
			URI uri = new URI(SERVER_URL);

			// Building request
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("language", Locale.getDefault().getLanguage());
			jsonObject.put("keywords", new JSONArray(keywords));
			jsonObject.put("dream", dr.getContent());

			HttpPost post = new HttpPost(uri);
			String requestJson = jsonObject.toString();
			Log.d(TAG, "Sending: " + requestJson);
			post.setEntity(new StringEntity(requestJson, "UTF-8"));
			HttpResponse response = client.execute(post);
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			// Only the first line is read, so the whole JSON array must arrive on one line. A null
			// or empty line returns early and keeps the existing interpretations.
			String line = in.readLine();
			Log.d(TAG, "Server response: " + line);

			if (line == null || "".equals(line)) {
				return null;
			}

			// Parsing happens before the old rows are dropped, so malformed JSON leaves them
			// intact. A failure later inside the loop comes after the drop, leaving only the items
			// persisted before it.
			JSONArray responseJsonArray = new JSONArray(line);
			int length = responseJsonArray.length();

			// Dropping old ones
			util.dropInterpretations(id);
			
			// Persisting new ones
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject jsonObj = responseJsonArray.getJSONObject(i);
					String keyword = jsonObj.getString("key");
					// Upper-cases the first character, so "water" becomes "Water". An empty key
					// makes substring throw, which ends the loop through the catch.
					keyword = keyword.substring(0, 1).toUpperCase()
							+ keyword.substring(1);
					String meaning = jsonObj.getString("meaning");
					// &nbsp; is removed entirely rather than turned into a space, and &quot;
					// becomes a double quote. Other entities are left as they are.
					meaning = meaning.replace("&nbsp;", "");
					meaning = meaning.replace("&quot;", "\"");

					Interpretation interpretation = new Interpretation(keyword,
							meaning);
					util.persistInterpretation(interpretation, id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
			util.close();
		}
		return null;
	}
}
