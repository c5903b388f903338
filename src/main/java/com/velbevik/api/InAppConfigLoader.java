/*
 * Loads the catalogue of guides from an encrypted configuration and turns it into Guide lists.
 * loadConfig prefers a cached encrypted copy on storage, downloads a fresh one when that copy is
 * missing or unreadable and the device is connected, and otherwise falls back to the copy bundled
 * in assets, which loadFromAssets also writes to the cache path. Every load decrypts with a key
 * built from three string resources and keeps only the "Non-Consumables" object, which loadGuides,
 * loadFilteredGuides and loadGuide then read.
 */
package com.velbevik.api;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.network.GuideFilter;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.sort.DestinationComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class InAppConfigLoader {

	public static String buildStoreUrl(String fileName, String type, Context context) {
		// A type starting with "http" is already a full URL and is returned unchanged; "graphics"
		// picks the graphics host; any other type, null included, builds a path under the data
		// host from the lowercased app name, so fileName "a.zip" ends in /<appname>/Store/a.zip.
		if (type != null && type.startsWith("http")) {
			return type;
		}

		if ("graphics".equalsIgnoreCase(type)) {
			return "https://update.company.example/graphics/" + fileName;
		}

		return "https://data.company.example" + "/" + context.getString(R.string.app_name).toLowerCase(Locale.getDefault()) + "/Store/" + fileName;

	}

	/**
	 * Fallback when no readable cache exists. It saves the still-encrypted text to the cache path,
	 * creating the folder first, so the next loadConfig finds it; any failure is logged and gives
	 * null.
	 */
	private static JSONObject loadFromAssets(Context context) {
		InAppConfigLoader.class.getName();
		new EmptyHolder();
		try {

			InputStream inputStream = context.getAssets().open("data/mapping_file");
			String encryptedContent = CommonUtils.readStreamContent(inputStream);
			String decryptedContent = CommonUtils.decrypt(CommonUtils.buildKey(context.getString(R.string.PLWEFOJRGINGERA_sk),
					context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)),
					encryptedContent);

			// Save a local copy of the encrypted mapping
			String logCamFilePath = StoragePaths.getInstance(context).getLogCamPath();
			File logCamFile = new File(logCamFilePath);
			String parentFolder = logCamFile.getParent();
			File dataFolder = new File(parentFolder);
			dataFolder.mkdirs();

			logCamFile.createNewFile();
			CommonUtils.writeText(logCamFilePath, encryptedContent);

			JSONObject nonConsumables = new JSONObject(decryptedContent).getJSONObject("Non-Consumables");

			return nonConsumables;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	/**
	 * iterations counts download attempts from the caller's value, and the loop ends once a config
	 * is read, attempts pass 3 or the device is offline. Starting from 1, each failed download
	 * adds one (the continue skips the bottom increment), so attempts run at 1, 2 and 3 and the
	 * loop exits at 4. appName is not read.
	 */
	private static JSONObject loadConfig(int iterations, boolean allowUpdate, String inAppMappingUrlSubFolder, Context context, String appName) {
		JSONObject nonConsumables = null;

		while (true) {
			try {
				boolean hasLogCamFile = false;

				String logCamFilePath = StoragePaths.getInstance(context).getLogCamPath();
				File logCamFile = new File(logCamFilePath);

				// A successful parse sets hasLogCamFile; a corrupt file is logged and treated as
				// absent.
				if (logCamFile.exists() && logCamFile.isFile()) {
					try {
						String encryptedContent = CommonUtils.readStreamContent(new FileInputStream(logCamFilePath));
						CommonUtils.writeText(logCamFilePath, encryptedContent);
						String decryptedContent = CommonUtils.decrypt(CommonUtils.buildKey(context.getString(R.string.PLWEFOJRGINGERA_sk),
								context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)),
								encryptedContent);
						JSONObject mapping = new JSONObject(decryptedContent);
						nonConsumables = mapping.getJSONObject("Non-Consumables");
						hasLogCamFile = true;

					} catch (Exception e) {
						AppUtils.logError(e, false);
					}

				}

				// Exit test: a readable cache returns its config through the break, anything else
				// returns the bundled assets. After a successful download, the next pass rereads
				// the freshly written file and leaves here.
				if (iterations > 3 || nonConsumables != null || !AppUtils.isConnected(context)) {
					if (!hasLogCamFile) {
						return loadFromAssets(context);

					} else {
						break;
					}
				}

				// With allowUpdate false the network is never used.
				if (!allowUpdate) {
					return loadFromAssets(context);
				}


				// Delete the old config folder

				CommonUtils.deleteRecursively(logCamFile.getParentFile());

				// The cache folder was deleted just above, so if every attempt fails no cache
				// remains and the asset copy is used.
				String inAppConfigUrl = "https://data.company.example/" + inAppMappingUrlSubFolder + "/in_app/inAppConfig.dat";
				String encryptedContent = null;

				encryptedContent = NetworkUtils.download(inAppConfigUrl, context);

				// download logs network errors and returns null instead of throwing, so blank
				// content counts as a failed attempt.
				if (CommonUtils.isBlank(encryptedContent)) {
					iterations++;
					continue;
				}

				// Recreates the folder removed above before writing the new encrypted copy.
				logCamFile.getParentFile().mkdirs();
				logCamFile.createNewFile();

				CommonUtils.writeText(logCamFilePath, encryptedContent);

				String decryptedContent = CommonUtils.decrypt(CommonUtils.buildKey(context.getString(R.string.PLWEFOJRGINGERA_sk),
						context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)),
						encryptedContent);
				// Setting nonConsumables makes the next pass exit; a decrypt or parse failure
				// lands in the catch and counts as an attempt.
				nonConsumables = new JSONObject(decryptedContent).getJSONObject("Non-Consumables");

			} catch (Exception e) {
				AppUtils.logError(e, false);

			}

			iterations++;

		}


		return nonConsumables;
	}

	public static ArrayList<Guide> loadGuides(boolean clearCache, String inAppMappingUrlSubFolder, Context context) {

		ArrayList<Guide> guides = new ArrayList<Guide>();

		try {
			// Deleting only the file forces loadConfig to download again or fall back to assets.
			if (clearCache) {
				String logCamFilePath = StoragePaths.getInstance(context).getLogCamPath();
				File logCamFile = new File(logCamFilePath);

				logCamFile.delete();
			}

			JSONObject nonConsumables = loadConfig(1, true, inAppMappingUrlSubFolder, context, context.getString(R.string.app_name));
			if (nonConsumables != null) {

				// Two header entries, "Your Guides" (active, not ready) and "Available Guides"
				// (ready, not active); each is added at most once, the first when an available
				// guide appears and the second when an unavailable one does.
				Guide guide = new Guide();
				guide.active = true;
				guide.ready = false;
				guide.name = context.getString(R.string.Your_Guides);

				Guide guide1 = new Guide();
				guide1.ready = true;
				guide1.active = false;
				guide1.name = context.getString(R.string.Available_Guides);

				Iterator<String> keys = new ArrayList<String>().iterator();

				keys = nonConsumables.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();

					JSONObject value = nonConsumables.optJSONObject(key);
					Guide line = new Guide(key, value, -1, context);

					// level holds the guide's local download status from the database.
					int guideState = GuideDataAccess.getGuideDownloadStatus(line.name, MtripDao.getInstance(context));
					line.level = guideState;
					boolean isHidden = value.optBoolean("hidden");

					// Free guides also store a setting keyed by their file name.
					if (line.free) {
						line.free = true;
						AppSettings.setCityAreaNameTranslated(line.getFileName(), "3", context);
					}

					if (line.available && !guides.contains(guide)) {
						guides.add(guide);
					}

					if (!line.available && !guides.contains(guide1)) {
						guides.add(guide1);
					}

					// Hidden entries are dropped unless they are available.
					if (!isHidden || line.available) {
						guides.add(line);
					}

				}
			}

			// Headers and guides are sorted together by DestinationComparator.
			Collections.sort(guides, new DestinationComparator());

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		return guides;
	}

	public static ArrayList<Guide> loadFilteredGuides(Context context, String inAppConfigFileName, String appName) {
		ArrayList<Guide> filteredGuides = new ArrayList<Guide>();

		try {

			JSONObject nonConsumables = loadConfig(1, true, inAppConfigFileName, context, appName);

			if (nonConsumables != null) {

				Iterator<String> keys = nonConsumables.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();

					// Blank keys are skipped, and every other entry is kept only if
					// GuideFilter.accepts its name; no header entries are added here.
					if (CommonUtils.isBlank(key)) {
						continue;
					}

					JSONObject value = nonConsumables.optJSONObject(key);
					Guide line = new Guide(key, value, 10, context);

					if (GuideFilter.accepts(context, line.name)) {
						filteredGuides.add(line);
					}

				}
			}

			Collections.sort(filteredGuides, new DestinationComparator());

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		return filteredGuides;
	}

	public static Guide loadGuide(String guideName, String inAppConfigFileName, Context context, String appName) {

		Guide guide = null;

		try {

			JSONObject nonConsumables = loadConfig(1, true, inAppConfigFileName, context, appName);

			// Returns null when the config cannot be loaded or has no entry with exactly this
			// name.
			if (nonConsumables != null && nonConsumables.has(guideName)) {

				JSONObject value = nonConsumables.getJSONObject(guideName);
				guide = new Guide(guideName, value);
			}

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		return guide;

	}

}
