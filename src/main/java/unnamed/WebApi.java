/*
 * Blocking network I/O, so callers run it off the main thread, as WebLoginDialog does with an
 * AsyncTask.
 */
package unnamed;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's web service. Each call is a form-encoded POST to the api url (system property
 * alarm.api.url) plus the method; any failure gives an empty JSONObject.
 */
public class WebApi
{
	public static JSONObject call(String method, RequestParam... params)
	{
		try
		{
			StringBuilder body = new StringBuilder();
			for (RequestParam param : params)
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(
					System.getProperty("alarm.api.url", "http://app-site.example/api/") + method).openConnection();
			// Ten seconds each for connecting and for reading, in milliseconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// The "\A" delimiter makes the whole response one token; an empty response leaves no
			// token, "" fails JSON parsing, and the catch below returns an empty object.
			Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject json = new JSONObject(answer.hasNext() ? answer.next() : "");
			connection.disconnect();
			return json;
		}
		catch (Exception e)
		{
			Log.e("WebApi", method + ": " + e);
			return new JSONObject();
		}
	}
}
