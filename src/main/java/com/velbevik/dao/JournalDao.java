/*
 * Keeps a travel journal in a local SQLite file. ZJOURNAL rows are journals, one of them flagged
 * main; ZJOURNALENTRY rows are picture (type 1) and note (type 2) entries linked to a journal;
 * ZSUBJECT rows give each subject id a color and a label; entry images live as files in the
 * journal pictures folder. The constructor opens or creates the file, lets the inner helper build
 * or upgrade the tables, then runs a one-time migration chain picked by boolean settings that each
 * step switches off. Main-journal queries are scoped to the current user and app package by
 * getUserFilter, cursor-returning methods hand an open cursor to the caller, and single entries
 * are read through cursorToEntry. Most failures are caught and logged and come back as null,
 * false, -1 or an empty result.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.media.ExifInterface;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.DatedRecord;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.StringChecker;
import com.velbevik.view.fragment.journal.JournalSettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Deprecated

public final class JournalDao implements BaseDao {

	

	/**
	 * Open handle to the journal file; set by the constructor, replaced when an upgrade reopens
	 * it, and set to null by close.
	 */
	private SQLiteDatabase database;
	/**
	 * Source of settings, storage paths, the package name and string resources; close sets it to
	 * null, so the object is not used again after that.
	 */
	private Context context;
	/**
	 * One map shared by every write method; each clears it before filling and again in finally, so
	 * a column left from one write never rides into the next update or insert.
	 */
	private final ContentValues values = new ContentValues();
	/**
	 * Current user id from the settings, read once at construction; new journals store it and
	 * getUserFilter matches on it. Stays 0 if setup fails before it is read.
	 */
	private int userId;
	/**
	 * Absolute path of the journal file; JournalDbHelper passes it as its database name, so helper
	 * opens and direct opens reach the same file.
	 */
	private String dbPath;

	/**
	 * All setup sits in one try: a failure is logged and leaves only the fields set so far, for
	 * example a null database when opening fails.
	 */
	public JournalDao(Context context, MtripDao dao) {
		try {
			this.context = context;
			dbPath = StoragePaths.getInstance(context).getDataPath()
					+ "/users_article";
			// Creates the folder above the file, which both the helper and openOrCreateDatabase
			// need before they can create it.
			CommonUtils.ensureParentDir(new File(dbPath));
			AppSettings appSettings = AppSettings.getInstance(context);

			// A missing file means the journal is built straight at the current layout.
			if (!new File(dbPath).exists()) {
				//新建数据库,用最新的表结构，所以不需要升级脚本，
				JournalDbHelper journalDbHelper = new JournalDbHelper(context);
				database = journalDbHelper.getWritableDatabase();
				// With the tables already current, all four migration flags are switched off, so
				// none of the chain steps below ever runs for this file.
				AppSettings.getInstance(this.context).setBoolean("IS_FREE_MTRIP_GUIDES", false);
				appSettings.setBoolean("IS_PAID_COUPON_PERIOD", false);
				appSettings.setBoolean("IS_FREE_MTRIP_GUIDES_V2", false);
				appSettings.setBoolean("IS_FREE_MTRIP_GUIDES_V22", false);
			} else {
				// An existing file is opened directly first, only to read its stored schema
				// version.
				database = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
				//升级数据库
				if (database.getVersion() != 31) {
					database.close();
					JournalDbHelper journalDbHelper = new JournalDbHelper(context);
					database = journalDbHelper.getWritableDatabase();
					database.setVersion(31);
					appSettings.setBoolean("IS_PAID_COUPON_PERIOD", true);
				}
				
				// Only one branch runs per construction: IS_PAID_COUPON_PERIOD starts the full
				// chain (subject ids, image folder, unplaced pictures, subjects import), the next
				// flag runs only the subjects import, and the V2 flag only drops thumbnail rows.
				// Each flag is cleared by the step that finishes it, so an interrupted chain
				// starts again at the next construction.
				if(appSettings.getBoolean("IS_PAID_COUPON_PERIOD", false)){
					fixSubjectIds(dao);
				}else  if (appSettings.getBoolean("IS_FREE_MTRIP_GUIDES", false)) {
					importSubjects(dao);
				}else if (appSettings.getBoolean("IS_FREE_MTRIP_GUIDES_V2", false)) {
					deleteThumbnailEntries();
				}
				// Checked on its own, so the picture move can run in the same construction as any
				// branch above; its flag is cleared even when the move fails.
				if (appSettings.getBoolean("IS_FREE_MTRIP_GUIDES_V22", false)) {
					moveUserArticles();
				}

				
			}

			// Read after the database is ready; later queries and new journal rows depend on it.
			this.userId = appSettings.getUser(this.context).id;

			// Without a dao the stored city name is left as it was; createDefaultHeader builds the
			// default journal title from the same key name.
			if (dao != null) {
				String appCity = com.velbevik.model.CityQueries.selectedCityName(dao);
				appSettings.setSecureString2("HACK_ZCITY_ZNAME_VALUE",
						appCity);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
	
	// Migration chain: subject ids, image folder, unplaced entries, subjects import
	private boolean fixSubjectIds(MtripDao dao) {
		Cursor cursor = null;
		try {
			// With no dao the chain stops here, before the image, unplaced-picture and subject
			// steps, and IS_PAID_COUPON_PERIOD stays set, so the whole chain is tried again at the
			// next construction.
			if (dao == null) {
				return false;
			}
			try {
		  		// For each note (type 2) tied to a POI id, copies its subject id onto every entry
		  		// with that POI id, pictures included; when several notes share a POI id, the last
		  		// one read sets the value.
		  		cursor=database.rawQuery("SELECT ZPOIIDMTRIP,ZSUBJECTIDMTRIP  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2",null);
		  		while(cursor!=null&&cursor.moveToNext()){
		  			// The quoted number is stored as an integer through the column's INTEGER
		  			// affinity.
		  			database.execSQL("UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='"+ cursor.getInt(1)+"' WHERE ZPOIIDMTRIP ="+ cursor.getInt(0));
		  		} 
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}  
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// Runs whether or not the update above failed, continuing the chain.
		return migrateImageFolder(dao);
	
	}
	

	private boolean importSubjects(MtripDao dao) {
		Cursor cursor = null;
		try {
			ContentValues iContentValues = new ContentValues();
			// Each String[] holds the subject id, the ZSBJMC value and the ZSBJSMB value at
			// indexes 0, 1 and 2. A null dao throws here; the outer catch logs it and both flags
			// stay set.
			for (String[] sub : dao.getSubjects()) {
				// The per-row try lets one bad subject be logged and skipped while the rest are
				// still imported.
				try {
					iContentValues.put("ZIDMTRIP", sub[0]);
					iContentValues.put("ZSBJMC", sub[1]);
					iContentValues.put("ZSBJSMB", sub[2]);
					// Deleting first keeps exactly one row per id: REPLACE below only collapses
					// duplicates where ZIDMTRIP is UNIQUE, which the table made by onUpgrade has
					// and the one made by onCreate does not.
					database.execSQL("delete from  ZSUBJECT where ZIDMTRIP = "+ sub[0]);
					// Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE.
					database.insertWithOnConflict("ZSUBJECT", null, iContentValues,5);
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
			}
			// Clearing these two flags ends the chain; they are reached only when the subject loop
			// completes without an outer exception.
			AppSettings.getInstance(context)
			.setBoolean("IS_FREE_MTRIP_GUIDES", false);
			AppSettings.getInstance(context)
			.setBoolean("IS_PAID_COUPON_PERIOD", false);
			
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// The result is not read by the constructor.
		return false;
	}

	private boolean deleteThumbnailEntries() {
		Cursor cursor = null;
		try {
			// LIKE 'thb%' matches any name beginning with thb, in either ASCII case, so every
			// thumbnail row goes.
			database.execSQL("delete from  ZJOURNALENTRY where ZIMAGEFILENAME like 'thb%'");
			// Cleared only after the delete succeeded, so a failed delete is tried again at the
			// next construction.
			AppSettings.getInstance(context)
			.setBoolean("IS_FREE_MTRIP_GUIDES_V2", false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}




	private boolean moveUserArticles() {

		try {
			// Names come from every entry of every journal, including an empty name if any row has
			// one.
			ArrayList<String> imageFileNames = getImageFileNames();
			if (!imageFileNames.isEmpty()) {
				for (String fileName : imageFileNames) {
					// Each file is renamed from its getJournalPicPath location to getJournalPicDir
					// plus the name; the renameTo result is not checked, so a file that cannot
					// move stays where it was.
					File sourceFile = new File(
							StoragePaths.getInstance(context)
							.getJournalPicPath(fileName));
					sourceFile
					.renameTo(new File(
							StoragePaths.getInstance(context)
							.getJournalPicDir()
							+ "/"
							+ fileName));
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(null);
			// In finally, so this step runs at most once even when it throws.
			AppSettings.getInstance(context).setBoolean(
					"IS_FREE_MTRIP_GUIDES_V22", false);
		}
		return true;
	}

	private boolean migrateImageFolder(MtripDao dao) {
		Cursor cursor = null;
		try {
			ArrayList<String> imageFileNames = getImageFileNames();
			// With no entries at all there is nothing to move and the chain goes straight on.
			if (!imageFileNames.isEmpty()) {
				// The loop body never reads the city, so the file pass repeats once per distinct
				// ZCITY value, a null city counting as one; files moved in the first pass are gone
				// for the later ones.
				cursor = database.rawQuery(
						"SELECT distinct(ZCITY)  FROM ZJOURNAL", null);
				while (cursor != null && cursor.moveToNext()) {
					String imgPath = StoragePaths.getInstance(context)
							.getPicturesPath();
					// Skips the pass when the old pictures folder does not exist.
					if (new File(imgPath).exists()) {
						for (String fileName : imageFileNames) {
							// Old files carry the stored name without its extension, as the
							// version-11 upgrade step wrote them: entry name photo.jpg is looked
							// up as photo and copied to the journal path as photo.jpg.
							File file = new File(imgPath + "/"
									+ stripExtension(fileName));
							if (file.exists()) {
								// The old picture moves into the journal folder under its
								// stored name; only then is the old copy removed.
								String journalPath = StoragePaths
										.getInstance(context)
										.getJournalPicPath(
												fileName);
								if (CommonUtils.copyFile(file, journalPath)) {
									file.delete();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// Runs after any error above, continuing the chain.
		return fixUnplacedEntries(dao);
	}

	private ArrayList<String> getImageFileNames() {
		// Empty when the table has no rows or the query fails.
		ArrayList<String> filenames = new ArrayList<String>();
		Cursor c = null;
		try {
			c = database
					.rawQuery(
							"SELECT distinct(ZIMAGEFILENAME)  FROM ZJOURNALENTRY ",
							null);
			while (c != null && c.moveToNext()) {
				filenames.add(c.getString(0));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return filenames;
	}

	/**
	 * Cuts at the last dot only when it is not the first character: a.b.jpg gives a.b, while
	 * .hidden and noext come back unchanged, and null gives null.
	 */
	private static String stripExtension(String str) {
		if (str == null)
			return null;
		int pos = str.lastIndexOf(".");
		if (pos > 0)
			str = str.substring(0, pos);
		return str;
	}

	private boolean fixUnplacedEntries(MtripDao dao) {
		Cursor cursor = null;
		try {
			try {
		  		// Pictures (type 1) with no POI id above 0 get subject 900002, the same value
		  		// storeJournalEntry gives a new picture that has no subject.
		  		cursor=database.rawQuery("SELECT Z_PK  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP<1 and zjournalentry.ztype=1",null);
		  		while(cursor!=null&&cursor.moveToNext()){
		  			int userEntryId=cursor.getInt(0);
		  			database.execSQL("UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='900002' WHERE z_pk ="+ userEntryId);
		  		} 
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}  
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// Last step of the chain; it clears IS_PAID_COUPON_PERIOD when it completes.
		return importSubjects(dao);
	}

	public static boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
		// A null bitmap writes nothing and reports false, which lets entries without an image pass
		// through storeJournalEntry.
		if (bitmap == null) {
			return false;
		}
		FileOutputStream stream = null;
		try {
			if (!file.exists()) {
				CommonUtils.createFile(file);
			}
			stream = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			// On failure the stream is closed if it was opened, any close error is ignored, and
			// the result is false.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Throwable closeError) {
			}
			return false;
		}
		// Reports true only when the stream also closes without error.
		try {
			stream.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The where clause is raw SQL with no bound arguments, and any exception reaches the caller
	 * instead of being logged here.
	 */
	public final int updateRows(String table, String whereClause,
			ContentValues argValues) throws Throwable {
		return database.update(table, argValues, whereClause, null);
	}

	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		context = null;
		// Process-wide static call asking SQLite to drop memory it does not need.
		SQLiteDatabase.releaseMemory();
	}

	public final int getUserId() {
		return userId;
	}

	public final MapMarker saveJournalEntryWithImage(MapMarker iJournalEntry, Bitmap imageData, StringChecker checker,
			MtripDao dao) {
		resetValues();
		try {
			// The bitmap travels on the entry so storeJournalEntry writes it to the file named by
			// sourceId.
			iJournalEntry.icon = imageData;
			return storeJournalEntry(iJournalEntry,checker,dao);
		} catch (Throwable e) {
		} finally {
			resetValues();
		}
		// Also the result after a failure, with whatever fields storeJournalEntry had already
		// changed.
		return iJournalEntry;
	}

	private MapMarker storeJournalEntry(MapMarker iJournalEntry,StringChecker checker ,MtripDao dao) {
		// Cleared before the header work below, which itself fills and clears the shared map; that
		// is why the entry's columns are only put after it.
		resetValues();
		try {

			// A pending new-journal request first saves a fresh default journal as main, which
			// unflags every other main journal, and then drops the request.
			if (AppSettings.getInstance(context).getBoolean(
					"PREF_IS_NEW_JOURNAL")) {
				saveMainJournal(createDefaultHeader(), checker);
				AppSettings.getInstance(context).setBoolean(
						"PREF_IS_NEW_JOURNAL", false);
			}
			// An entry with no journal id joins the main journal, which is created on the spot if
			// none exists; if that fails the entry gets the id of the unsaved default header.
			if (iJournalEntry.remoteId <= 0) {
				DatedRecord head = getMainJournalHeader(true,checker);
				iJournalEntry.remoteId = head.localId;
			}


			// The image file is written before the row, under the name kept in sourceId.
			Bitmap imageData = iJournalEntry.icon;
			String imageFileName = iJournalEntry.sourceId;
			// dao.context is read here, so a null dao throws; the catch below swallows it and the
			// entry returns unsaved.
			saveBitmapAsJpeg(imageData, new File(StoragePaths.getInstance(dao.context).getJournalPicPath(
					imageFileName)));
			values.put("ZISFULLPICTURE", 1);
			values.put("ZPOINAME", iJournalEntry.label);
			values.put("ZTEXT", iJournalEntry.comment);
			values.put("ZIMAGEFILENAME", CommonUtils.nullToEmpty(iJournalEntry.sourceId));
			values.put("ZTYPE", iJournalEntry.kind);
			values.put("ZPOIIDMTRIP", iJournalEntry.categoryId);
			// A picture (type 1) without a subject gets 900002, the same value the
			// unplaced-picture migration step writes; the change is also left on the caller's
			// entry.
			if(iJournalEntry.sequence<=0&&iJournalEntry.kind==1){
				iJournalEntry.sequence=900002;
			}
			try {
				// For a subject id whose subject has a non-blank note, the ZSUBJECT row is
				// refreshed from the dao so entry reads and map items can join its color and
				// label.
				if(iJournalEntry.sequence>0){
					SubjectInfo act = CityAreaModel.findActivity(dao, iJournalEntry.sequence);
					String sbj= act.note;
					if(!CommonUtils.isBlank(sbj)){
						ContentValues iContentValues = new ContentValues();
						iContentValues.put("ZIDMTRIP", iJournalEntry.sequence);
						// The rank's low 24 bits become a hex color: rank 0xFF336699 gives
						// #336699, rank 255 gives #0000FF.
						iContentValues.put("ZSBJMC", String.format("#%06X", (0xFFFFFF & act.rank)));
						iContentValues.put("ZSBJSMB", sbj);
						// Same delete-then-replace pair as the subjects import, keeping one row
						// per id.
						database.execSQL("delete from  ZSUBJECT where ZIDMTRIP = "+ iJournalEntry.sequence);
						database.insertWithOnConflict("ZSUBJECT", null, iContentValues,5);
					}
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
			} 
			values.put("ZPOIIDSHARE", iJournalEntry.duration);
			values.put("ZSUBJECTIDMTRIP", iJournalEntry.sequence);
			values.put("ZIDSHARE", iJournalEntry.flags);
			values.put("ZCATEGORYNAME", iJournalEntry.description);
			values.put("ZCATEGORYIDMTRIP", iJournalEntry.categoryId);
			values.put("ZSHOULDSHAREONFACEBOOK",
					iJournalEntry.selected);
			values.put("ZJOURNAL", iJournalEntry.remoteId);
			// ZDATE and ZCREATEDAT below both take the entry's date; the day queries filter on
			// ZCREATEDAT.
			values.put("ZDATE", iJournalEntry.getDateMillis());
			values.put("ZLATITUDE", iJournalEntry.getLatitude());
			values.put("ZLONGITUDE", iJournalEntry.getLongitude());
			if (iJournalEntry.date != null) {
				values.put("ZSHAREDAT", iJournalEntry.date.getTime());
			}
			// The update time is always now, whatever the entry holds.
			long now = CommonUtils.localTimeNow();
			values.put("ZUPDATEDAT", now);

			// Existing local ids are kept so a re-save keeps the same identity; a null or empty
			// one gets a freshly generated id.
			values.put("ZPOIIDLOCAL",
					(iJournalEntry.uuid != null && iJournalEntry.uuid.length() > 0) ? iJournalEntry.uuid
							: CommonUtils.newApoiId());
			values.put("ZIDLOCAL",
					(iJournalEntry.token != null && iJournalEntry.token.length() > 0) ? iJournalEntry.token
							: CommonUtils.newAaPrefixedLocalId());
			values.put("ZCREATEDAT", iJournalEntry.getDateMillis());
			boolean updated = false;
			// A positive groupId is a row key; the update is tried first, and when it matches no
			// row the entry is inserted as new.
			if (iJournalEntry.groupId > 0
					&& database.update("ZJOURNALENTRY", values, "z_pk="
							+ iJournalEntry.groupId, null) > 0) {

				updated = true;
			}
			// Sync prompting is enabled for both updates and inserts.
			AppSettings.enableUserAskSyncJ(context);
			if (!updated) {
				database.insert("ZJOURNALENTRY", null, values);
				// The checker event and the auto sync happen only for new rows, and only when a
				// checker was given.
				if (checker != null) {
					String eventType="";
					switch (iJournalEntry.kind) {
					case 1:
						eventType="Picture";
						break;
					case 2:
						eventType="Note";
						break;
					default:
						break;
					}

					// An entry with categoryId above 0 reports Check-in; otherwise type 1 reports
					// Picture, type 2 Note, and any other type an empty label.
					checker.matches("add", iJournalEntry.categoryId > 0 ? "Check-in"
							: eventType, null, true);
					SyncLauncher.startAutoSync(context);
				}
			}

		} catch (Throwable e) {
		} finally {
			resetValues();
		}
		// Returned after success and failure alike; callers cannot tell the two apart from the
		// result.
		return iJournalEntry;
	}

	public final boolean updateLocationByImage(String entryImageName, double lat,
			double lng) {
		resetValues();
		try {
			AppSettings.enableUserAskSyncJ(context);
			values.put("ZLATITUDE", lat);
			values.put("ZLONGITUDE", lng);
			// Both prefixes are stripped and quotes doubled so the contains match hits every
			// variant: thb_abc.jpg becomes abc.jpg, which matches local_abc.jpg and thb_abc.jpg
			// rows alike.
			String filteredImageName = entryImageName.replace("thb_", "").replace("local_", "").replace("'", "''");
			// True when at least one row changed; a null name throws inside the try and gives
			// false.
			return database.update("ZJOURNALENTRY", values,
					" ZIMAGEFILENAME like '%" + filteredImageName + "%'", null) > 0;
		} catch (Throwable e) {
		} finally {
			resetValues();
		}
		return false;
	}

	private void resetValues() {
		if (values != null && values.size() > 0) {
			values.clear();
		}
	}

	public final int getMainJournalId() {
		Cursor cursor = null;
		try {
			// The empty args array suits the selection, which has no placeholders; -1 comes back
			// when no main journal matches or the query fails.
			cursor = database.query(true, "ZJOURNAL",
					new String[] { "Z_PK" }, "ZISMAIN=1" + getUserFilter(), new String[]{}, null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Throwable e) {
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}

	public final String getUserFilter() {
		// The returned text begins with and, so it must follow another condition. With userId 42
		// it matches rows of user 42 or with zuserid null, 0 or -1, then adds the package
		// condition.
		return " and (ZJOURNAL.zuserid="
				+ userId
				+ " or ZJOURNAL.zuserid is null or ZJOURNAL.zuserid =0 or ZJOURNAL.zuserid =-1 )  "
				 +getPackageFilter();
	}
	
	private String getPackageFilter(){
		// Keeps journals whose zpkg contains this app's package name, is null, or is empty, so
		// journals saved under another package name stay hidden.
		return " and (ZJOURNAL.zpkg like '%"
				+ context.getPackageName()
				+ "%' or ZJOURNAL.zpkg is null or ZJOURNAL.zpkg like '' )";
	}

	public final Cursor getJournalListCursor() {
		try {
			// One row per journal of this user and package. ZJOURNALENTRY.z_pk>0 drops journals
			// with no entries, since the left join leaves z_pk null there and null>0 is not true.
			// The group and order clauses travel in the selection text because queryTable has no
			// group-by slot. Columns: note count (type 2 with text), picture count, first and last
			// entry dates, newest picture's file name and count of notes with a POI id; _id is the
			// key name CursorAdapter expects.
			return queryTable(
					"ZJOURNAL",
					"left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk",
					new String[] {
							"distinct(ZJOURNAL.Z_PK)  as _id",
							"ZJOURNAL.zname",
							"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=2  and zjournalentry.ztext not null and zjournalentry.ztext not like ''  ) as numberNote",
							"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1) as numberNotePicture",
							"(select min(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as minDate",
							"(select  max(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as maxDate",
							"(select zjournalentry.ZIMAGEFILENAME from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1 order by zjournalentry.zdate desc limit 1) as picture",
							"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2     ) as numberNotePlace" },
							"ZJOURNALENTRY.z_pk>0  " + getUserFilter() + " group by ZJOURNAL.Z_PK ORDER BY zjournal.zcreatedat desc", null);
		} catch (Throwable e) {
		}
		return null;
	}

	public final Cursor queryTable(String table, String join,
			String[] columns, String selection, String orderBy) {
		try {
			// Builds select columns from table, then the join, where selection and ORDER BY
			// orderBy; columns {a, b} on T with selection x=1 give select a,b from T followed by
			// the join and where x=1.
			StringBuilder query = new StringBuilder();
			query.append("select ");
			int columnCount = columns.length;
			for (int i = 0; i < columnCount; i++) {
				query.append(columns[i]);
				if (i != columnCount - 1) {
					query.append(",");
				}
			}
			query.append(" from ");
			query.append(table);

			// The join is appended as given, so callers pass a clause, as every caller here does.
			query.append(" " + join);

			// A null selection or orderBy leaves its clause out; a selection may carry its own
			// group by and order by text.
			if (selection != null) {
				query.append(" where ");
				query.append(selection);
			}

			if (orderBy != null) {
				query.append(" ORDER BY ");
				query.append(orderBy);
			}
			String queryString = query.toString();

			// The cursor is returned open and closing it is the caller's job; any failure gives
			// null.
			return database.rawQuery(queryString, null);
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final int[] getDayStats(long day) {
		Cursor cursor = null;
		try {
			int numberNote = 0;
			int numberNotePicture = 0;
			int numberNotePlace = 0;
			// The day runs from local midnight to 23:59:00: a day value at 14:30 gives 00:00 to
			// 23:59:00 of that date, both ends included by BETWEEN, so entries later in the last
			// minute fall outside.
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(day);
			CommonUtils.clearTimeOfDay(c);
			long dateFrom = c.getTimeInMillis();
			c.add(java.util.Calendar.HOUR, 23);
			c.add(java.util.Calendar.MINUTE, 59);
			// Starts with and, so it is appended inside each subquery after its type condition.
			// Unlike getEntriesForDay, these bounds are not passed through gmtToLocal.
			String filter = "  and ZJOURNALENTRY.z_pk>0 and ZJOURNALENTRY.ZCREATEDAT BETWEEN "
					+ dateFrom + " AND " + c.getTimeInMillis();
			// Coordinates of -500.0 are left out of all three counts. Only the main journal is
			// counted, and the first row is enough, since every joined row carries the same
			// subquery values.
			cursor = queryTable(
					"ZJOURNAL",
					"left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk",
					new String[] {
							"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP >0  and zjournalentry.ztype=2"
									+ filter
									+ " and  zjournalentry.ztext not null and zjournalentry.zpoiname not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePlace",
									"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=1"
											+ filter
											+ " and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePicture",
											"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=2"
													+ filter
													+ " and  zjournalentry.ztext not null and zjournalentry.ztext not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNote" },
													" ZJOURNAL.zismain=1" + getUserFilter(), "zjournal.zcreatedat");
			// Returned in the order place, picture, note, the column order above.
			if (cursor != null && cursor.moveToFirst()) {
				numberNotePlace = cursor.getInt(0);
				numberNotePicture = cursor.getInt(1);
				numberNote = cursor.getInt(2);
				return new int[] { numberNotePlace, numberNotePicture,
						numberNote };
			}

		} catch (Throwable e) {
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// All zeros when there is no main journal or the query fails.
		return new int[] { 0, 0, 0 };
	}

	private DatedRecord createDefaultHeader() {
		DatedRecord result = new DatedRecord();
		// Flagged headers become the main journal when saved, which unflags the current one.
		result.flagged = true;
		String cityName = AppSettings.getInstance(context).getString("HACK_ZCITY_ZNAME_VALUE");
		// The title is the string resource filled with the city name the constructor stored.
		result.label = context.getString(R.string.My_Trip_Journal___STRING, cityName);
		// state carries the user id; saveMainJournal writes zuserid from the field, not from here.
		result.state = userId;
		return result;
	}

	public final DatedRecord getMainJournalHeader(boolean autoCreate, StringChecker checker) {
		DatedRecord head = createDefaultHeader();
		Cursor cursor = null;
		try {
			cursor = database.query(true, "ZJOURNAL", new String[] { "Z_PK",
					"ZNAME" }, "zismain=1" + getUserFilter(), new String[]{}, null, null, null,
					null);
			// When found, the stored id and name replace the defaults; the rest stays as
			// createDefaultHeader built it.
			if (cursor != null && cursor.moveToFirst()) {
				head.localId = cursor.getInt(0);
				head.label = cursor.getString(1);
			} else if (autoCreate) {
				// Saves the default as main, then reads again once with creation off and no
				// checker, so a failed save cannot loop; in that case the default header, without
				// a stored id, comes back.
				saveMainJournal(head, checker);
				return getMainJournalHeader(false,null);
			}

			return head;
		} catch (Throwable e) {
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return head;
	}

	private boolean saveMainJournal(DatedRecord data, StringChecker checker) {
		boolean result = false;
		try {

			// Clears every main flag first, across all users and packages, so at most one journal
			// carries zismain=1 after the save.
			if (data.flagged) {
				clearMainJournalFlag();
			}

			resetValues();
			values.put("ZNAME", data.label);
			values.put("ZIDSHARE", data.serverId);
			values.put("zuserid", userId);
			values.put("zismain", data.flagged ? 1 : 0);
			if (data.date != null) {
				values.put("ZSHAREDAT", data.date.getTime());
			}
			long now = CommonUtils.localTimeNow();
			values.put("ZUPDATEDAT", now);
			values.put("ZCREATEDAT", data.getDateMillis());
			values.put("ZPKG", context.getPackageName());
			AppSession.getInstance(context);
			values.put("ZCITY", AppSession.getAppName());
			// A fresh zidlocal is written on every save, the update path included.
			values.put("zidlocal", CommonUtils.newPrefixedLocalId());
			// The update is tried only for a positive localId; zero rows changed falls through to
			// an insert.
			if (data.localId > 0
					&& database
							.update("ZJOURNAL", values, "z_pk=" + data.localId, null) > 0) {
				result = true;
			}
			if (!result) {
				long id = database.insert("ZJOURNAL", null, values);
				if (id > 0) {
					result = true;
				}
				// The checker hears of the insert path whether or not the insert returned a row
				// id.
				if (checker != null) {
					try {
						checker.matches("Journal", "create", "", true);
					} catch (Throwable t) {
					}
				}
			}
		} catch (Throwable t) {
		} finally {
			resetValues();
		}
		// True when a row was updated or an insert returned an id above 0.
		return result;
	}

	public final MapMarker saveJournalEntryFromUri(MapMarker iJournalEntry, Uri uri,
			Context ctx, StringChecker checker, MtripDao dao) {
		InputStream imageStream = null;
		try {
			// The EXIF data is read from a separate stream, before the two decode passes below.
			ExifInterface exif = new ExifInterface(AppUtils.openStream(uri, ctx));
			int exifOrientation = exif
					.getAttributeInt("Orientation", 0);
			int angle = 0;
			// EXIF orientation 6, 3 and 8 mean the stored image must turn 90, 180 and 270 degrees
			// clockwise to show upright; any other value leaves it as it is.
			if (exifOrientation == 6) {
				angle = 90;
			} else if (exifOrientation == 3) {
				angle = 180;
			} else if (exifOrientation == 8) {
				angle = 270;
			}
			Matrix mat = new Matrix();
			mat.postRotate(angle);
			// With a null uri no image is decoded here and the entry is stored with whatever icon
			// it already has.
			if (uri != null) {
				imageStream = ctx.getContentResolver().openInputStream(uri);
				if (imageStream != null) {
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// The first pass reads only the image bounds into o2 and consumes the stream.
					o2.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(imageStream, null, o2);
					o2.inTempStorage = new byte[16 * 1024];
					// A sample size of 2 halves each side: a 4000x3000 photo decodes to 2000x1500,
					// a quarter of the pixels.
					o2.inSampleSize = 2;
					o2.inPurgeable = true;
					o2.inInputShareable = true;
					o2.inJustDecodeBounds = false;
					o2.inDither = true;
					if (imageStream != null) {
						imageStream.close();
					}

					// Reopened because the bounds pass consumed the first stream.
					imageStream = ctx.getContentResolver().openInputStream(uri);

					iJournalEntry.icon = BitmapFactory.decodeStream(
							imageStream, null, o2);
					// A new bitmap is built through the rotation matrix with filtering; for a 90
					// or 270 degree turn its width and height swap.
					iJournalEntry.icon = Bitmap.createBitmap(iJournalEntry.icon,
							0, 0, iJournalEntry.icon.getWidth(),
							iJournalEntry.icon.getHeight(), mat, true);
					if (imageStream != null) {
						imageStream.close();
						imageStream = null;
					}
				} else {
					// A stream that cannot be opened returns the entry without saving it.
					return iJournalEntry;
				}
			}
			// From here the save follows the same path as saveJournalEntry.
			return storeJournalEntry(iJournalEntry, checker, dao);
		} catch (Throwable e) {
		} finally {
			resetValues();
		}
		return iJournalEntry;
	}

	public final MapMarker saveJournalEntry(MapMarker iJournalEntry, StringChecker checker,MtripDao dao) {
		resetValues();
		try {
			// Stores the entry as it is; an icon already on it is still written to disk.
			return storeJournalEntry(iJournalEntry,checker,dao);
		} catch (Throwable e) {
		} finally {
			resetValues();
		}
		return iJournalEntry;
	}

	public final boolean hasMainJournalShare() {
		Cursor cursor = null;
		try {
			cursor = database.query("ZJOURNAL", new String[] { "ZIDSHARE" },
					"zjournal.zismain=1"
							+ getUserFilter(), null,
							null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				// True when the main journal has a ZIDSHARE above 0; false when none exists or on
				// error.
				return cursor.getInt(0) > 0;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public final JournalSettingsFragment.JournalSettings getMainJournalInfo() {
		Cursor cursor = null;
		try {
			JournalSettingsFragment.JournalSettings result = new JournalSettingsFragment.JournalSettings();
			cursor = database
					.rawQuery(
							"select ZNAME,ZIDSHARE,ZTRIPJOURNALPRIVACY from ZJOURNAL where zjournal.zismain=1 "
									+ getUserFilter() + " limit 1 ", null);
			if (cursor != null && cursor.moveToFirst()) {
				result.name = cursor.getString(0);
				// linkedCount is filled from ZIDSHARE and entryCount from ZTRIPJOURNALPRIVACY, by
				// column positions 1 and 2.
				result.linkedCount = cursor.getInt(1);
				result.entryCount = cursor.getInt(2);
				return result;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// null when no main journal matches or the query fails.
		return null;
	}

	public final int getMainJournalShareId() {
		Cursor cursor = null;
		try {
			// The limit sits inside the selection, after the where text, because the limit
			// argument is null.
			cursor = database.query(true, "ZJOURNAL",
					new String[] { "ZIDSHARE" }, "ZISMAIN=1" + getUserFilter() + " limit 1 ",
					new String[]{}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Throwable e) {
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}

	public final int getMainJournalPrivacy() {
		Cursor cursor = null;
		try {
			cursor = database.query(true, "ZJOURNAL",
					new String[] { "ZTRIPJOURNALPRIVACY" },
					"ZISMAIN=1" + getUserFilter() + " limit 1 ",
					new String[]{}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Throwable e) {
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// 0 when no main journal matches, while a stored row defaults to 2 by the schema.
		return 0;
	}

	public final boolean renameMainJournal(String title) {
		// A null or empty title is refused without touching the table.
		if (title == null || title.length() <= 0) {
			return false;
		}
		try {
			resetValues();
			// zuserid is rewritten too, so a matched journal with null, 0 or -1 as its user
			// becomes owned by the current user.
			values.put("zuserid", userId);
			values.put("zname", title);
			AppSettings.enableUserAskSyncJ(context);
			if (database.update("ZJOURNAL", values,
					"zismain=1" + getUserFilter(), null) > 0) {
				return true;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			resetValues();
			AppUtils.closeCursor(null);
		}
		return false;
	}

	public final boolean setMainJournalPrivacy(int privacy) {
		try {
			resetValues();
			values.put("ZTRIPJOURNALPRIVACY", privacy);
			// The value is stored as given, without a range check, on each main journal the filter
			// matches.
			if (database.update("ZJOURNAL", values,
					"zismain=1" + getUserFilter(), null) > 0) {
				return true;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			resetValues();
			AppUtils.closeCursor(null);
		}
		return false;
	}

	public final boolean updateEntryText(String imageFileName, String text,
			long date) {
		// Both the name and the text must be non-empty; otherwise nothing is written.
		if (imageFileName == null || imageFileName.length() <= 0 || text == null
				|| text.length() <= 0) {
			return false;
		}
		try {
			resetValues();
			// ZCREATEDAT is what the day and date queries filter and sort by, so a new date can
			// move the entry to another day.
			values.put("ZCREATEDAT", date);
			values.put("ztext", text);
			// Same prefix stripping and quote doubling as updateLocationByImage, so full and
			// thumbnail rows both change.
			String filteredImageFileName = imageFileName.replace("thb_", "").replace("local_", "").replace("'", "''");
			if (database.update("ZJOURNALENTRY", values,
					"ZIMAGEFILENAME like '%" + filteredImageFileName + "%'",
					null) > 0) {
				return true;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			resetValues();
			AppUtils.closeCursor(null);
		}
		return false;
	}

	public final ArrayList<Date> getJournalDates() {
		ArrayList<Date> dates = new ArrayList<Date>();
		Cursor cursor = null;
		try {
			cursor = queryTable("ZJOURNALENTRY",
					"left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",
					new String[] { "ZJOURNALENTRY.Z_PK",
							"ZJOURNALENTRY.zcreatedat" },
							"zjournal.zismain=1" + getUserFilter(),
							"ZJOURNALENTRY.ZCREATEDAT asc");
			// One entry object is reused for every row, only to turn the stored millis into a
			// Date.
			MapMarker entry = new MapMarker(0);
			Calendar c = Calendar.getInstance();
			while (cursor != null && cursor.moveToNext()) {
				entry.setDateMillis(cursor.getLong(1));
				c.setTimeInMillis(entry.getDate().getTime());
				// Cut to midnight so entries of one day collapse: 09:00 and 18:00 on the same date
				// both give that date's 00:00, which contains finds once it is in the list.
				CommonUtils.clearTimeOfDay(c);
				Date date = c.getTime();
				if (!dates.contains(date)) {
					dates.add(date);
				}
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// Ascending, since rows arrive by ZCREATEDAT; empty when there are none or on error.
		return dates;
	}

	public final Cursor getEntryDatesCursor() {
		try {
			// Open cursor over the same rows getJournalDates reads; the caller walks and closes
			// it.
			return queryTable("ZJOURNALENTRY",
					"left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",
					new String[] { "ZJOURNALENTRY.Z_PK",
							"ZJOURNALENTRY.zcreatedat" },
							"zjournal.zismain=1" + getUserFilter(),
							"ZJOURNALENTRY.ZCREATEDAT asc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final boolean hasEntries() {
		Cursor cursor = null;
		try {
			// Any entry whose journal is main for this user and package counts; the first row
			// found is enough.
			cursor = queryTable("ZJOURNALENTRY",
					"left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",
					new String[] { "ZJOURNALENTRY.Z_PK" },
					"zjournal.zismain=1" + getUserFilter(),
					"ZJOURNALENTRY.ZCREATEDAT asc");
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public final Boolean[] getFirstEntryInfo() {
		Cursor cursor = null;
		try {
			cursor = queryTable("ZJOURNALENTRY",
					"left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",
					new String[] { "ZJOURNALENTRY.Z_PK", "ZJOURNAL.zpkg",
							"ZJOURNAL.ZIDSHARE" },
							"zjournal.zismain=1 " + getUserFilter(),
							"ZJOURNALENTRY.ZCREATEDAT asc");
			if (cursor != null && cursor.moveToFirst()) {

				// Only returned when an entry exists, so the first element is always true; the
				// others tell whether the journal has a non-blank zpkg and a ZIDSHARE above 0.
				// null otherwise.
				return new Boolean[] { true, !CommonUtils.isBlank(cursor.getString(1)),
						cursor.getInt(2) > 0 };
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public final Cursor getEntriesForDay(long day) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(day);
			CommonUtils.clearTimeOfDay(c);
			// Both bounds pass through gmtToLocal, unlike getDayStats; the range is midnight to
			// 23:59:00 of the given day.
			long dateFrom = CommonUtils.gmtToLocal(c.getTimeInMillis());
			c.add(java.util.Calendar.HOUR, 23);
			c.add(java.util.Calendar.MINUTE, 59);
			long dateTo = CommonUtils.gmtToLocal(c.getTimeInMillis());
			// Adds the main journal's ZIDSHARE as ZJOURNAL_ZIDSHARE to the journalColumns set,
			// joined with ZSUBJECT for each entry's subject color and label.
			return queryTable(
					"ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk "
							+ " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
							PoiQueries.concatColumns(PoiQueries.journalColumns, "ZJOURNAL.ZIDSHARE as ZJOURNAL_ZIDSHARE"),
							"ZJOURNAL.zismain=1  and ZJOURNALENTRY.ZCREATEDAT BETWEEN "
									+ dateFrom + " AND " + dateTo + getUserFilter(),
									"ZJOURNALENTRY.ZCREATEDAT asc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	/**
	 * Reads a row built from PoiQueries.journalColumns by its alias names. A cursor without those
	 * aliases makes getColumnIndex return -1, and the read then fails.
	 */
	private static MapMarker cursorToEntry(Cursor c) {
		MapMarker entry = new MapMarker(c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE")));
		// groupId holds the row key, which storeJournalEntry uses to update this row instead of
		// inserting a new one.
		entry.groupId = c.getInt(c.getColumnIndex("_id"));
		entry.sourceId = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
		entry.comment = c
				.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"));
		entry.label = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZPOINAME"));
		entry.categoryId = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP"));
		
		
		entry.flags = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"));
		entry.duration = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE"));
		// Only the stored value 1 counts as selected.
		entry.selected = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")) == 1;
		// remoteId is the owning journal's key, the same field storeJournalEntry fills from the
		// main journal.
		entry.remoteId = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZJOURNAL"));
		entry.setDateMillis(c.getLong(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")));
		entry.setLatitude(c.getDouble(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE")));
		entry.setLongitude(c.getDouble(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE")));
		entry.date = new Date(
				c.getLong(c
						.getColumnIndex("ZTRIPJOURNALENTRY_ZSHAREDAT")));

		entry.uuid = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));

		// sequence is the subject id; title and visitIndex below take the joined subject's label
		// and parsed color.
		entry.sequence = c.getInt(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"));
		entry.title = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJSMB"));
		entry.visitIndex = AppUtils.parseColor(c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJMC")));

		entry.description = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZCATEGORYNAME"));
		entry.token = c.getString(c
				.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL"));
		
		return entry;
	}

	public final Cursor getEntriesByJournal(int journalId) {
		try {
			// No user or package filter here: any journal id is read, newest first, and rows whose
			// names match 'thb_%' are left out.
			return queryTable(
					"ZJOURNALENTRY",
					"left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
					PoiQueries.journalColumns, "zjournalentry.ZIMAGEFILENAME not like 'thb_%' and zjournal.z_pk="
							+ journalId, "ZJOURNALENTRY.ZCREATEDAT desc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final Cursor getMainJournalCursor() {
		try {
			// Open cursor over this user's main journal rows; the caller closes it.
			return database.query(
					true,
					"ZJOURNAL",
					new String[] { "Z_PK", "ZIDSHARE", "ZCREATEDAT",
							"ZSHAREDAT", "ZUPDATEDAT", "ZNAME", "ZISMAIN",
							"ZTRIPJOURNALPRIVACY", "ZIDLOCAL" },
							"zismain=1" + getUserFilter(), new String[]{}, null, null,
							null, null);
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final Cursor getEntriesByPoi(int poiId) {
		try {
			// Open cursor of the main journal's entries for one POI id, newest first; three
			// columns carry aliases while the rest keep their plain column names.
			return queryTable(
					"ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk",
							new String[] { "ZJOURNALENTRY.Z_PK as _id",
									"ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE",
									"ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME",
									"ZJOURNALENTRY.ZTEXT",
									"ZJOURNALENTRY.ZPOINAME",
									"ZJOURNALENTRY.ZPOIIDMTRIP",
									"ZJOURNALENTRY.ZIDSHARE",
									"ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK",
									"ZJOURNALENTRY.ZJOURNAL",
									"ZJOURNALENTRY.ZLATITUDE",
									"ZJOURNALENTRY.ZLONGITUDE",
									"ZJOURNALENTRY.ZSHAREDAT",
									"ZJOURNALENTRY.ZUPDATEDAT",
									"ZJOURNALENTRY.ZPOIIDLOCAL",
									"ZJOURNALENTRY.ZSUBJECTIDMTRIP",
									"ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL" },
									"ZJOURNAL.zismain=1  and zjournalentry.ZPOIIDMTRIP= "
											+ poiId + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final Cursor searchEntriesByName(String filter) {
		try {
			// Same columns as getEntriesByPoi, matching entries whose POI name contains the
			// filter; quotes are doubled, and a null filter throws and gives null.
			return queryTable(
					"ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk",
							new String[] { "ZJOURNALENTRY.Z_PK as _id",
									"ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE",
									"ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME",
									"ZJOURNALENTRY.ZTEXT",
									"ZJOURNALENTRY.ZPOINAME",
									"ZJOURNALENTRY.ZPOIIDMTRIP",
									"ZJOURNALENTRY.ZIDSHARE",
									"ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK",
									"ZJOURNALENTRY.ZJOURNAL",
									"ZJOURNALENTRY.ZLATITUDE",
									"ZJOURNALENTRY.ZLONGITUDE",
									"ZJOURNALENTRY.ZSHAREDAT",
									"ZJOURNALENTRY.ZUPDATEDAT",
									"ZJOURNALENTRY.ZPOIIDLOCAL",
									"ZJOURNALENTRY.ZSUBJECTIDMTRIP",
									"ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL" },
									"ZJOURNAL.zismain=1  and zjournalentry.ZPOINAME like '%"
											+ filter.replaceAll("'", "''") + "%'" + getUserFilter(),
											"ZJOURNALENTRY.ZCREATEDAT desc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final List<org.mapsforge.android.maps.c.f> addMapItemsForDay(long day, List<org.mapsforge.android.maps.c.f> items,
			PoiMapView mapView) {
		Cursor cursor = null;
		try {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(day);
			CommonUtils.clearTimeOfDay(c);
			// Same gmtToLocal day range as getEntriesForDay, with -500.0 coordinates left out.
			long dateFrom = CommonUtils.gmtToLocal(c.getTimeInMillis());
			c.add(java.util.Calendar.HOUR, 23);
			c.add(java.util.Calendar.MINUTE, 59);
			long dateTo = CommonUtils.gmtToLocal(c.getTimeInMillis());
			// Values are read by position below, so this order must hold: 0 key, 2 type, 3 image
			// name, 5 POI name, 10 and 11 latitude and longitude, 15 subject id, 17 color, 18
			// subject label.
			cursor = queryTable(
					"ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk"
							+ " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
							new String[] { "ZJOURNALENTRY.Z_PK",
									"ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE",
									"ZJOURNALENTRY.ZIMAGEFILENAME",
									"ZJOURNALENTRY.ZTEXT",
									"ZJOURNALENTRY.ZPOINAME",
									"ZJOURNALENTRY.ZPOIIDMTRIP",
									"ZJOURNALENTRY.ZIDSHARE",
									"ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK",
									"ZJOURNALENTRY.ZJOURNAL",
									"ZJOURNALENTRY.ZLATITUDE",
									"ZJOURNALENTRY.ZLONGITUDE",
									"ZJOURNALENTRY.ZSHAREDAT",
									"ZJOURNALENTRY.ZUPDATEDAT",
									"ZJOURNALENTRY.ZPOIIDLOCAL",
									"ZJOURNALENTRY.ZSUBJECTIDMTRIP",
									"ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL",
									"zsubject.ZSBJMC",
									"zsubject.ZSBJSMB" },
									" ZJOURNAL.ZISMAIN=1 and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0 and ZJOURNALENTRY.ZCREATEDAT BETWEEN "
											+ dateFrom + " AND " + dateTo + getUserFilter() + getPackageFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
			String pName;
			while (cursor != null && cursor.moveToNext()) {
				AirportPoint item = new AirportPoint(
						cursor.getDouble(10), cursor.getDouble(11));
				item.poiId = cursor.getInt(0);
				// radius carries the entry type and picks how the label is built.
				item.radius = cursor.getInt(2);
				switch (item.radius) {
				// Pictures show their image file name.
				case 1:
					item.subjectId = cursor.getInt(15);
					item.color = AppUtils.parseColor(cursor.getString(17));
					pName = cursor.getString(18);
					item.symbol = pName;
					pName = cursor.getString(3);
					item.label = pName;
					break;
				// Notes show their POI name, except subject 900002, which shows the image file
				// name instead.
				case 2:
					item.subjectId = cursor.getInt(15);
					item.color = AppUtils.parseColor(cursor.getString(17));
					pName = cursor.getString(18);
					item.symbol = pName;
					pName = cursor.getString(5);
					item.label = pName;
					if (item.subjectId == 900002) {
						pName = cursor.getString(3);
						item.label = pName;
					}
					break;

				// Any other type ends with the same label a note would get.
				default:
					item.subjectId = cursor.getInt(15);
					item.color = AppUtils.parseColor(cursor.getString(17));
					pName = cursor.getString(18);
					item.symbol = pName;
					item.subjectId = cursor.getInt(15);
					if (item.subjectId == 900002) {
						pName = cursor.getString(3);
						item.label = pName;
					} else {
						pName = cursor.getString(5);
						item.label = pName;
					}
					break;
				}

				// The map view turns each point into its own item type; the passed list is filled
				// in place and also returned.
				items.add(mapView.createPoiItem(item));
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return items;
	}

	public final Picture getEntryByImage(String iString) {
		Cursor cursor = null;
		try {
			// LIKE without wildcards matches the whole name, ignoring ASCII case; quotes are
			// doubled, a null name searches for the text null, and the newest row wins.
			cursor = database.query("ZJOURNALENTRY", new String[] { "Z_PK",
					"ZLONGITUDE", "ZLATITUDE", "ZCREATEDAT", "ZIMAGEFILENAME",
					"ZTEXT AS ZCAPTION", "ZDATE", "ZIDSHARE" },
					"ZIMAGEFILENAME like '" + String.valueOf(iString).replace("'", "''") + "'", null, null, null,
					"ZCREATEDAT desc ");
			if (cursor != null && cursor.moveToFirst()) {
				Picture picture = new Picture();
				picture.poiRowId = cursor.getInt(cursor
						.getColumnIndex("Z_PK"));
				picture.imageFileName = cursor.getString(cursor
						.getColumnIndex("ZIMAGEFILENAME"));

				picture.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("ZLONGITUDE")));
				picture.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("ZLATITUDE")));
				// The date comes from ZDATE; the caption is ZTEXT under its alias.
				picture.setDateMillis(cursor.getLong(cursor
						.getColumnIndex("ZDATE")));
				picture.caption = cursor.getString(cursor
						.getColumnIndex("ZCAPTION"));
				picture.shareId = cursor.getInt(cursor
						.getColumnIndex("ZIDSHARE"));
				return picture;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public final MapMarker getEntryByPoi(int poiId) {
		Cursor cursor = null;
		try {
			// Notes (type 2) of the main journal only, newest first.
			cursor = queryTable("ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk"
							+ " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
							PoiQueries.journalColumns,
							"ZJOURNAL.ZISMAIN=1 and ZJOURNALENTRY.ZPOIIDMTRIP = " + poiId
							+ " and ZJOURNALENTRY.ZTYPE = 2" + getUserFilter(),
							"ZJOURNALENTRY.ZCREATEDAT desc");
			if (cursor != null && cursor.moveToFirst()) {
				return cursorToEntry(cursor);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public final MapMarker getEntryByPoiName(String name) {
		Cursor cursor = null;
		try {
			// Contains match on the POI name, notes only; a null name throws and gives null.
			cursor = queryTable("ZJOURNALENTRY",
					"left join ZJOURNAL "
							+ "on ZJOURNALENTRY.zjournal=zjournal.z_pk"
							+ " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip ",
							PoiQueries.journalColumns,
							"ZJOURNAL.ZISMAIN=1 and ZJOURNALENTRY.ZPOINAME like '%"
									+ name.replaceAll("'", "''") + "%' and ZJOURNALENTRY.ZTYPE = 2"
									+ getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
			if (cursor != null && cursor.moveToFirst()) {
				return cursorToEntry(cursor);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public final boolean deleteEntry(int id) {
		MapMarker entry = getEntryById(id);
		// Only names holding local_ or thb_ take this path: both files of the pair are removed,
		// then every row sharing the name after the first underscore.
		if (entry != null && !CommonUtils.isBlank(entry.sourceId)
				&& (entry.sourceId.contains("local_") || entry.sourceId.contains("thb_"))) {
			deleteImageFile(entry.sourceId);
			try {
				// For local_abc.jpg the pattern is %abc.jpg%, removing the local_ and thb_ rows of
				// that picture.
				deleteRows(
						"ZJOURNALENTRY",

						" ZIMAGEFILENAME like '%"
								+ entry.sourceId.substring(entry.sourceId.indexOf("_") + 1,
										entry.sourceId.length()) + "%'");
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
		}
		// When the pass above already removed this row, this delete matches nothing and the result
		// is false.
		return deleteRows("ZJOURNALENTRY", " z_pk=" + id);
	}

	public final MapMarker getEntryById(int id) {
		Cursor cursor = null;
		try {
			// Looks up the row by key alone, with no journal, user or package filter.
			cursor = queryTable("ZJOURNALENTRY",
					"left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
					PoiQueries.journalColumns, "ZJOURNALENTRY.Z_PK = " + id, "ZJOURNALENTRY.ZCREATEDAT desc");
			if (cursor != null && cursor.moveToFirst()) {
				return cursorToEntry(cursor);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public final boolean deleteImageFile(String iFileName) {
		if (iFileName == null || iFileName.trim().isEmpty()) {
			return false;
		}
		try {

			// The given file goes first; its result is not what the method returns.
			removeImageFile(iFileName);

			// Then the partner: local_x becomes thb_x; any other name has thb_ swapped for local_,
			// so thb_x becomes local_x, and a name with neither prefix is tried again unchanged,
			// is already gone, and gives true.
			if (iFileName.startsWith("local_")) {
				return removeImageFile(iFileName.replace("local_", "thb_"));

			} else {
				return removeImageFile(iFileName.replace("thb_", "local_"));

			}

		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	private boolean deleteRows(String table, String whereClause) {
		try {
			return database.delete(table, whereClause, null) > 0;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	private boolean removeImageFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			File imageFile = new File(
					StoragePaths.getInstance(context).getJournalPicPath(
							fileName));
			// A missing file counts as removed.
			return imageFile.exists() ? imageFile.delete() : true;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	public final boolean deleteEntryByImage(String iString) {
		MapMarker entry = getEntryByImageName(iString);
		if (entry != null) {
			// Only pictures (type 1) have their files removed; the row goes either way.
			if (entry.kind == 1) {
				deleteImageFile(entry.sourceId);
			}
			return deleteRows("ZJOURNALENTRY", " z_pk=" + entry.groupId);
		}
		return false;
	}

	public final MapMarker getEntryByImageName(String name) {
		Cursor cursor = null;
		try {
			// Whole-name match ignoring ASCII case, newest first, with no journal filter.
			cursor = queryTable("ZJOURNALENTRY",
					"left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
					PoiQueries.journalColumns, "ZJOURNALENTRY.ZIMAGEFILENAME like '" + String.valueOf(name).replace("'", "''") + "'",
					"ZJOURNALENTRY.ZCREATEDAT desc");
			if (cursor != null && cursor.moveToFirst()) {
				return cursorToEntry(cursor);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}

		return null;
	}

	public final boolean deleteJournal(int journalId) {
		// Negative ids are refused.
		if (journalId < 0) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = database.query("ZJOURNALENTRY",
					new String[] { "ZIMAGEFILENAME" }, "ZJOURNAL=" + journalId,
					null, null, null, null);

			// Every entry's image files go first, pairs included, before the rows that name them.
			while (cursor != null && cursor.moveToNext()) {
				String imageName = cursor.getString(0);
				deleteImageFile(imageName);
			}

		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		deleteRows("ZJOURNALENTRY", " ZJOURNAL=" + journalId);
		// The result reports only the journal row; entry rows are removed either way.
		return deleteRows("ZJOURNAL", " z_pk=" + journalId);
	}

	public final Cursor getEntriesByIds(int[] ids) {
		// No try here: a failure throws to the caller. Ids enter the SQL as plain numbers.
		return database.query("ZJOURNALENTRY", new String[] {
				"Z_PK as _id", "ZIMAGEFILENAME" }, "Z_PK in ("
				+ joinIds(ids) + ")", null, null, null,
				"ZJOURNALENTRY.ZCREATEDAT asc");
	}

	private static String joinIds(int[] ids) {
		// For {4, 7} the builder holds 4,7, and CommonUtils.truncateAfterLast is handed that text
		// with the comma as marker.
		StringBuilder idsCondition = new StringBuilder();
		try {
			for (int i : ids) {
				idsCondition.append(i);
				idsCondition.append(",");
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return CommonUtils.truncateAfterLast(",", idsCondition.toString());
	}

	/**
	 * A journal tapped in the journal list becomes the main journal, the one the journal screen
	 * opens.
	 */
	public final boolean removeJournal(int journalId) {
		// No rows or files are removed; deleteJournal does that.
		return setMainJournal(journalId);
	}

	public final boolean setMainJournal(int journalId) {
		boolean result = false;
		try {
			// All main flags are cleared first; if journalId matches no row, no journal is main
			// afterward and the result is false.
			clearMainJournalFlag();
			resetValues();
			values.put("zismain", 1);
			if (database.update("ZJOURNAL", values, "z_pk="
					+ journalId, null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			resetValues();
		}
		return result;
	}

	private boolean clearMainJournalFlag() {
		try {
			resetValues();
			values.put("zismain", 0);
			// No user or package filter: the flag goes off on every journal in the file.
			database.update("ZJOURNAL", values, "zismain=1", null);
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			resetValues();
		}
		return true;
	}

	public final boolean markSharedOnFacebook(int poiId) {
		boolean result = false;
		try {
			resetValues();
			values.put("ZALREADYSHAREONFACEBOOK", 1);
			// Marks every entry with this POI id, in any journal, as already shared.
			if (database.update("ZJOURNALENTRY", values, "ZPOIIDMTRIP="
					+ poiId, null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			resetValues();
		}
		return result;
	}

	public final boolean isSharedOnFacebook(int poiId) {
		// POI ids of 0 or below never count as shared.
		if (poiId <= 0) {
			return false;
		}
		boolean result = false;
		Cursor cursor = null;
		try {
			resetValues();
			cursor = database.query("ZJOURNALENTRY",
					new String[] { "ZALREADYSHAREONFACEBOOK" },
					"ZPOIIDMTRIP=" + poiId + " limit 1 ", null, null, null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				// Reads the first matching row only; the column defaults to 0.
				result = cursor.getInt(0) == 1;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
			resetValues();
		}
		return result;
	}

	/**
	 * Decodes the image with a power-of-two sample size so the image shrinks toward 200 px. For
	 * example, 1600 px gives log2(8)=3, so the factor is 2^3=8.
	 */
	public static Bitmap loadThumbnail(String imageFileName, Context ctx) {
		if (imageFileName != null && imageFileName.length() > 0) {
			try {
				String path = StoragePaths.getInstance(ctx).getJournalPicPath(
						imageFileName);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);

				// Exactly 200 px on the longer side keeps factor 1.
				boolean tooLarge = (options.outHeight > 200 || options.outWidth > 200);
				// log(200/max)/log(0.5) equals log2(max/200), rounded up: a 300 px side gives
				// about 0.58, so 1, a factor of 2 and a 150 px decode.
				int scaleFactor = !tooLarge ? 1 : (1 << (int) Math.ceil(Math
						.log(200. / (double) Math.max(options.outHeight,
								options.outWidth)) / Math.log(0.5)));

						options = new BitmapFactory.Options();
						options.inSampleSize = scaleFactor;
						options.inTempStorage = new byte[16 * 1024];
						options.inPurgeable = true;
						options.inInputShareable = true;
						options.inJustDecodeBounds = false;
						options.inDither = true;
						// null when the file cannot be decoded.
						return BitmapFactory.decodeFile(path, options);
			} catch (Throwable e) {
				AppUtils.logError(e, false);
			}
		}
		return null;
	}

	@Override
	public final Bitmap loadBitmap(String imageFileName, Context ctx) {
		// The BaseDao image load is the thumbnail decode.
		return loadThumbnail(imageFileName, ctx);
	}

	/**
	 * Non-static so it can pass the outer dbPath; 31 is the version the constructor checks for.
	 */
	private final class JournalDbHelper extends SQLiteOpenHelper {

		JournalDbHelper(Context context) {
			super(context, dbPath, null, 31);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// Builds all three tables at the current layout; IF NOT EXISTS keeps it harmless on a
			// file that already has them.
			try {
				db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNALENTRY ( "
						+ "Z_PK INTEGER PRIMARY KEY NOT NULL,  "
						+ " ZIDSHARE INTEGER  "
						+ ", ZPOIIDMTRIP INTEGER, "
						+ " ZSUBJECTIDMTRIP INTEGER, "
						+ " ZSHOULDSHAREONFACEBOOK INTEGER, "
						+ "ZALREADYSHAREONFACEBOOK INTEGER DEFAULT 0, "
						+ "ZJOURNAL INTEGER, ZCREATEDAT TIMESTAMP, ZDATE TIMESTAMP, "
						+ "ZLATITUDE FLOAT, ZLONGITUDE FLOAT, ZSHAREDAT TIMESTAMP, "
						+ "ZUPDATEDAT TIMESTAMP, ZIMAGEFILENAME VARCHAR, ZPOIIDLOCAL VARCHAR, "
						+ "ZPOINAME VARCHAR, ZTEXT VARCHAR, " + "ZTYPE VARCHAR , "
						+ "ZPICTURE BLOB, " + "ZISFULLPICTURE INTEGER DEFAULT 0, "
						+ "ZCATEGORYNAME VARCHAR, "
						+ "ZCATEGORYIDMTRIP INTEGER ,  "
						+ " ZIDLOCAL VARCHAR, " + "ZPOIIDSHARE INTEGER " + ")");

				db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNAL ( "
						+ "Z_PK INTEGER PRIMARY KEY,  " + " ZIDSHARE INTEGER , "
						+ "ZCREATEDAT TIMESTAMP, ZSHAREDAT TIMESTAMP, "
						+ "ZUPDATEDAT TIMESTAMP, ZNAME VARCHAR,ZISMAIN INTEGER,"
						+ "ZTRIPJOURNALPRIVACY INTEGER DEFAULT 2,"
						+ "ZUSERID INTEGER ," + "ZIDLOCAL VARCHAR,"
						+ "ZPKG VARCHAR," + "ZCITY VARCHAR "

						+ ")");
				// Here ZIDMTRIP is not UNIQUE, unlike the table onUpgrade creates, which is why
				// writers delete before inserting.
				db.execSQL("CREATE TABLE  IF NOT EXISTS ZSUBJECT ( "
						+ "Z_PK INTEGER PRIMARY KEY NOT NULL, " 
						+ "ZIDMTRIP INTEGER NOT NULL , "
						+ " ZSBJMC VARCHAR, ZSBJSMB VARCHAR)");
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Steps are cumulative by threshold: a file at version 9 runs every step from the one
			// at 9 up to the one at 30. Most steps have their own try, so an ALTER that fails, for
			// example on a column that already exists, is logged and later steps still run.
			try {

				if (oldVersion <= 1) {
					if (oldVersion < 2) {
						try {
							db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN "
									+ "\"ZTRIPJOURNALPRIVACY\" INTEGER DEFAULT 2");
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
					}
				}
				if (oldVersion <= 2) {
					try {
						db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN "
								+ "\"ZCATEGORYNAME\" VARCHAR ");
						db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN "
								+ "\"ZCATEGORYIDMTRIP\" INTEGER ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				if (oldVersion <= 4) {
					try {
						db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN "
								+ "\"ZALREADYSHAREONFACEBOOK\" INTEGER DEFAULT 0 ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				if (oldVersion <= 8) {
					try {
						db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN "
								+ "\"ZIDLOCAL\"  VARCHAR ");
						db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN "
								+ "\"ZPOIIDSHARE\"  INTEGER ");
						db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN "
								+ "\"ZIDLOCAL\"  VARCHAR ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				if (oldVersion <= 9) {
					try {
						db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN "
								+ "\"ZPKG\"  VARCHAR ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				// For each share id held by more than one journal, one row of that group has its
				// zidshare reset to 0; the repeated ZPKG add then fails when the column exists and
				// is logged.
				if (oldVersion <= 10) {
					Cursor cursor = null;
					try {
						try {
							cursor = db
									.rawQuery(
											"SELECT z_pk FROM ZJOURNAL where zidshare>0 GROUP BY zidshare HAVING COUNT(*) > 1 order by z_pk asc",
											null);
							while (cursor != null && cursor.moveToNext()) {
								db.execSQL("update ZJOURNAL set zidshare=0 where z_pk="
										+ cursor.getInt(0));
							}
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
						db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN "
								+ "\"ZPKG\"  VARCHAR ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					} finally {
						AppUtils.closeCursor(cursor);
					}
				}
				// Moves picture blobs out of the table: each is written to the pictures folder
				// under its name without the extension, then the blob is nulled;
				// migrateImageFolder later copies these files into the journal folder.
				if (oldVersion <= 11) {

					Cursor cursor = null;
					try {
						try {
							cursor = db
									.rawQuery(
											"SELECT ZIMAGEFILENAME,ZPICTURE,z_pk FROM ZJOURNALENTRY where ZPICTURE is not null and ZIMAGEFILENAME is not null",
											null);
							while (cursor != null && cursor.moveToNext()) {
								try {
									String imageName = cursor.getString(0);
									if (imageName != null
											&& imageName.lastIndexOf(".") > 0) {
										imageName = imageName.substring(0,
												imageName.lastIndexOf("."));
									}
									CommonUtils.writeBytes(
											cursor.getBlob(1),
											StoragePaths.getInstance(context)
											.getPicturesPath()
											+ "/"
											+ imageName);
									db.execSQL("UPDATE ZJOURNALENTRY SET  ZPICTURE =null WHERE z_pk ="
											+ cursor.getInt(2));
								} catch (OutOfMemoryError e) {
									break;
								}

							}
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}

					} finally {
						AppUtils.closeCursor(cursor);
					}
				}
				if (oldVersion <= 14) {
					try {
						// Null names become empty so later string reads of ZIMAGEFILENAME get
						// text.
						db.execSQL("UPDATE ZJOURNALENTRY SET  ZIMAGEFILENAME ='' WHERE ZIMAGEFILENAME is null ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					} finally {
						AppUtils.closeCursor(null);
					}
				}
				if (oldVersion <= 21) {
					try {
						// No IF NOT EXISTS: on a file that already has ZSUBJECT this throws and
						// the flag below is not set.
						db.execSQL("CREATE TABLE ZSUBJECT ( Z_PK INTEGER PRIMARY KEY NOT NULL, "
								+ "    ZIDMTRIP INTEGER NOT NULL  UNIQUE , "
								+ "ZSBJMC VARCHAR, ZSBJSMB VARCHAR)");
						
						AppSettings.getInstance(context).setBoolean("KY_NEED_MIGRATION", true);
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}

				if (oldVersion <= 22) {
					try {
						db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN "
								+ "\"ZCITY\"  VARCHAR ");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}

				if (oldVersion <= 30) {
			 		// A name that is only the prefix local_ is emptied too. This step has no try
			 		// of its own, so a failure reaches the outer catch.
			 		db.execSQL("UPDATE ZJOURNALENTRY SET  ZIMAGEFILENAME ='' WHERE ZIMAGEFILENAME = 'local_' ");
				} 
				

			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		}
	}
}
