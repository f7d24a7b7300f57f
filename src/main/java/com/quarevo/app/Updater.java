/*
 * Fetches a JSON update feed on a background thread, choosing the stable or beta URL from a Prefs
 * toggle, and parses it into an Info. The result is posted back to the main looper. There its
 * versionCode is compared with the installed build, and if it is newer a dialog appears whose
 * positive button opens the feed's url in a browser. autoCheck throttles calls through one static
 * timestamp shared for the process. A manual check also toasts its progress, any failure, and the
 * up-to-date case.
 */
package com.quarevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * In-app update check against a self-hosted JSON feed.
 *
 * Two channels, picked by one toggle:
 *   - stable (default): update.json
 *   - beta:             beta.json
 */
public class Updater
{
	/**
	 * The value comes from the JVM system property when that property is set, and from the literal
	 * default otherwise; URL_BETA works the same way.
	 */
	public static final String URL_STABLE = System.getProperty("updater.stable", "https://updates.example/update.json");
	/** Beta build channel. */
	public static final String URL_BETA = System.getProperty("updater.beta", "https://updates.example/beta.json");
	/** 指向正式发布 JSON。 */
	public static final String URL_JSON = URL_STABLE;
	/**
	 * 6 × 3600 × 1000 = 21,600,000 ms between automatic checks.
	 */
	private static final long AUTO_EVERY_MS = 6 * 3600 * 1000L; // auto-check at most every 6h

	/**
	 * Starts at zero, so the first autoCheck in a process always runs, because now minus zero far
	 * exceeds the interval.
	 */
	private static long lastAuto = 0;

	public static class Info
	{
		public int versionCode;
		public String versionName = "";
		public String url = "";
		public String notes = "";
		public long size;
	}

	/**
	 * Any failure yields 0, so any valid feed, which must have versionCode of at least 1, then
	 * counts as newer.
	 */
	public static int selfCode(Activity activity)
	{
		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (Throwable ignore)
		{
			return 0;
		}
	}

	/** Throttled background check — safe to call from every launch. */
	public static void autoCheck(final Activity activity)
	{
		long now = System.currentTimeMillis();
		if (now - lastAuto < AUTO_EVERY_MS)
			return;
		// The stamp is set before the fetch, so a failed automatic check still suppresses further
		// automatic checks for the full interval.
		lastAuto = now;
		check(activity, false);
	}

	/** Check now; {@code manual} pops a result/toast. Network runs off the UI thread. */
	public static void check(final Activity activity, final boolean manual)
	{
		final Handler h = new Handler(Looper.getMainLooper());
		if (manual)
			Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable()
		{
			public void run()
			{
				Prefs p = new Prefs(activity);
				Info info = null;
				String err = null;
				try
				{
					info = fetch(p);
				}
				catch (Throwable t)
				{
					err = Mcp.brief(t);
				}
				final Info found = info;
				final String errStr = err;
				h.post(new Runnable()
				{
					public void run()
					{
						// The network call may outlast the activity; no toast or dialog is shown
						// once it is finishing.
						if (activity.isFinishing())
							return;
						if (errStr != null)
						{
							if (manual)
								Toast.makeText(activity, "检查更新失败：" + errStr, Toast.LENGTH_LONG).show();
							return;
						}
						int self = selfCode(activity);
						// found is non-null here, because fetch either returns an Info or throws,
						// and a throw sets errStr.
						if (found.versionCode > self)
							show(activity, found, self);
						else if (manual)
							Toast.makeText(activity, "已经是最新版 v" + Mcp.version(activity), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	/** 用于本次请求地址：beta 开关开启时走内测通道，否则走正式。 */
	public static String url(Prefs p)
	{
		// A null Prefs falls back to the stable channel.
		return p != null && p.betaOn() ? URL_BETA : URL_STABLE;
	}

	/** 当前通道名，供 UI 显示。 */
	public static String channelName(Prefs p)
	{
		return p != null && p.betaOn() ? "内测通道" : "正式通道";
	}

	static Info fetch(Prefs p) throws Exception
	{
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(url(p)).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(15000);
			c.setRequestProperty("Cache-Control", "no-cache");
			// For HTTP error statuses this throws, so check reports the failure.
			InputStream in = c.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
				sb.append(line).append('\n');
			r.close();
			JSONObject o = new JSONObject(sb.toString());
			Info info = new Info();
			info.versionCode = o.optInt("versionCode", 0);
			info.versionName = o.optString("versionName", "");
			info.url = o.optString("url", "");
			info.notes = o.optString("notes", "");
			info.size = o.optLong("size", 0);
			// Incomplete feeds are turned into errors here, so show always gets a positive
			// versionCode and a non-empty url.
			if (info.versionCode <= 0 || info.url.length() == 0)
				throw new Exception("update.json 内容不完整");
			return info;
		}
		finally
		{
			// The connection is released even when reading or JSON parsing throws.
			if (c != null)
				c.disconnect();
		}
	}

	static void show(final Activity activity, final Info info, int self)
	{
		StringBuilder msg = new StringBuilder();
		// 显式标出当前通道。
		msg.append("通道：").append(channelName(new Prefs(activity))).append("\n");
		msg.append("当前：v").append(Mcp.version(activity)).append("（build ").append(self).append("）\n");
		msg.append("最新：v").append(info.versionName).append("（build ").append(info.versionCode).append("）");
		// size is in bytes; 15728640 / 1048576 gives "15.0 MB", and Locale.US keeps the decimal
		// point a dot.
		if (info.size > 0)
			msg.append("　").append(String.format(Locale.US, "%.1f MB", info.size / 1048576.0));
		msg.append("\n\n").append(info.notes == null ? "" : info.notes);
		// Any throwable from building or showing the dialog is dropped, and nothing is displayed.
		try
		{
			new AlertDialog.Builder(activity)
				.setTitle("有新版本 v" + info.versionName + "（" + channelName(new Prefs(activity)) + "）")
				.setMessage(msg.toString())
				.setNegativeButton("以后再说", null)
				.setPositiveButton("去下载", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int w)
					{
						open(activity, info.url);
					}
				}).show();
		}
		catch (Throwable ignore)
		{
		}
	}

	static void open(Activity activity, String url)
	{
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		}
		catch (Throwable t)
		{
			Toast.makeText(activity, "打不开浏览器：" + Mcp.brief(t), Toast.LENGTH_LONG).show();
		}
	}
}
