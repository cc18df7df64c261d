/*
 * Keeps the app's local SQLite store of post drafts, media files, per-platform post options and
 * covers, and one publication job per draft, and builds or migrates the schema to version 7.
 * Scheduling, archiving, deleting and starting a job first read the draft's job and refuse while
 * it is not terminal. Changes to text, media, options, date or archiving reset the draft's
 * facebook_manual row through invalidateManual. Multi-step writes run in transactions, some
 * nested, so an inner failure also rolls back the outer work. Deleting media leaves a tombstone in
 * deleted_media, so the directory scan deletes that file instead of registering it again.
 */
package app.talterel.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DraftStore extends SQLiteOpenHelper {
	/**
	 * Application context, kept so that invalidateManual and deletePublication can cancel
	 * reminders without holding an Activity.
	 */
	private final Context context;
	public DraftStore(Context context){
		this(context,"talterel-local.db");
	}
	DraftStore(Context context,String name){
		// The version 7 passed here must match the newVersion check in onUpgrade.
		super(context, name, null, 7);
		this.context=context.getApplicationContext();
	}
	/**
	 * Enforces the REFERENCES clauses, which is why deletePublication removes jobs and options
	 * before the draft row.
	 */
	@Override public void onConfigure(SQLiteDatabase db){db.setForeignKeyConstraintsEnabled(true);}

	/**
	 * Builds the version 7 schema from the same helpers that onUpgrade uses, so fresh and upgraded
	 * databases end up with the same tables.
	 */
	@Override public void onCreate(SQLiteDatabase db){
		db.execSQL("CREATE TABLE media(id TEXT PRIMARY KEY, name TEXT NOT NULL, size INTEGER NOT NULL,mime TEXT NOT NULL DEFAULT 'video/mp4')");
		db.execSQL("CREATE TABLE drafts(id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', caption TEXT NOT NULL DEFAULT '', targets TEXT NOT NULL DEFAULT '', media_id TEXT REFERENCES media(id), archived INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX draft_list ON drafts(archived,updated)");
		addPlanning(db);
		addPostOptions(db);addMediaDeletion(db);addPublicationJobs(db);FacebookManual.create(db);
	}
	private static void addPlanning(SQLiteDatabase db){
		db.execSQL("ALTER TABLE drafts ADD COLUMN stage TEXT NOT NULL DEFAULT 'idea' CHECK(stage IN ('idea','working','ready'))");
		db.execSQL("ALTER TABLE drafts ADD COLUMN planned_at INTEGER");
		db.execSQL("CREATE INDEX draft_plan ON drafts(archived,planned_at)");
	}
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Refuses downgrades or unknown targets with an exception rather than touching existing
		// tables.
		if(oldVersion<1||newVersion!=7)throw new IllegalStateException("Unsupported database upgrade; original data retained");
		// Every older version gets the facebook_manual setup and the mime column before the
		// stepwise migrations below run.
		if(oldVersion<7){FacebookManual.create(db);db.execSQL("ALTER TABLE media ADD COLUMN mime TEXT NOT NULL DEFAULT 'video/mp4'");}
		if(oldVersion<2)addPlanning(db);
		if(oldVersion<3)addPostOptions(db);
		if(oldVersion<4)addMediaDeletion(db);
		if(oldVersion<5)addPublicationJobs(db);
		// Recreate post_options with the current definition, keeping its rows
		if(oldVersion>=3&&oldVersion<6){
			db.execSQL("ALTER TABLE post_options RENAME TO post_options_v5");
			addPostOptions(db);
			db.execSQL("INSERT INTO post_options SELECT * FROM post_options_v5");
			db.execSQL("DROP TABLE post_options_v5");
		}
	}
	private static void addPublicationJobs(SQLiteDatabase db){db.execSQL("CREATE TABLE publication_jobs(draft_id TEXT PRIMARY KEY REFERENCES drafts(id),id TEXT NOT NULL UNIQUE,media_id TEXT NOT NULL REFERENCES media(id),payload TEXT NOT NULL,state TEXT NOT NULL,response TEXT)");}
	/**
	 * Reads columns by position, so the indexes follow the CREATE TABLE order: 0 draft_id, 1 id, 2
	 * media_id, 3 payload, 4 state, 5 response. Returns null when the draft has no job.
	 */
	public Job job(String draftId){
		try(Cursor c=getReadableDatabase().query("publication_jobs",null,"draft_id=?",new String[]{draftId},null,null,null)){
			return c.moveToFirst()?new Job(c.getString(1),c.getString(0),c.getString(2),c.getString(3),c.getString(4),c.getString(5)):null;
		}
	}
	/**
	 * Only these three states end a job; any other state, such as the "uploading" written by
	 * beginJob, counts as still pending.
	 */
	public static boolean jobTerminal(String state){return state.equals("published")||state.equals("failed")||state.equals("cancelled");}
	/**
	 * A draft may start a job only when it has none, or when its job failed or was cancelled; a
	 * published job also blocks. The read and the insert share one transaction. CONFLICT_REPLACE
	 * overwrites the old row because draft_id is the key, and each attempt gets a fresh UUID.
	 */
	public Job beginJob(String draftId,String mediaId,String payload){
		SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
		try{Job previous=job(draftId);if(previous!=null&&!previous.state().equals("failed")&&!previous.state().equals("cancelled"))throw new IllegalStateException(AppLanguage.text(R.string.text_a032b5223e,"Сначала проверьте отправленную публикацию."));ContentValues v=new ContentValues();String id=UUID.randomUUID().toString();v.put("draft_id",draftId);v.put("id",id);v.put("media_id",mediaId);v.put("payload",payload);v.put("state","uploading");db.insertWithOnConflict("publication_jobs",null,v,SQLiteDatabase.CONFLICT_REPLACE);db.setTransactionSuccessful();return job(draftId);}finally{db.endTransaction();}
	}
	/**
	 * Matches by job id rather than draft id, and does not check whether a row was updated.
	 */
	public void updateJob(String id,String state,String response){ContentValues v=new ContentValues();v.put("state",state);v.put("response",response);getWritableDatabase().update("publication_jobs",v,"id=?",new String[]{id});}
	/**
	 * Published jobs stay, so they keep blocking beginJob.
	 */
	public void clearTerminalJob(String draftId){getWritableDatabase().delete("publication_jobs","draft_id=? AND state IN ('failed','cancelled')",new String[]{draftId});}
	private static void addMediaDeletion(SQLiteDatabase db){db.execSQL("CREATE TABLE deleted_media(id TEXT PRIMARY KEY)");}
	private static void addPostOptions(SQLiteDatabase db){
		db.execSQL("CREATE TABLE post_options(draft_id TEXT NOT NULL REFERENCES drafts(id),platform TEXT NOT NULL CHECK(platform IN ('youtube','instagram','facebook','threads')),title TEXT,caption TEXT,visibility TEXT NOT NULL DEFAULT 'private',audience TEXT NOT NULL DEFAULT 'unset',synthetic INTEGER NOT NULL DEFAULT 0,share_feed INTEGER NOT NULL DEFAULT 1,cover_id TEXT,cover_video_id TEXT,frame_ms INTEGER,crop TEXT NOT NULL DEFAULT 'original',PRIMARY KEY(draft_id,platform))");
	}

	/**
	 * Returns PostOptions.defaults when the draft has no row for this platform. Cover fields are
	 * left to cover().
	 */
	public PostOptions options(String id,String platform){
		PostOptions defaults=PostOptions.defaults(platform);
		try(Cursor c=getReadableDatabase().query("post_options",null,"draft_id=? AND platform=?",new String[]{id,platform},null,null,null)){
			if(!c.moveToFirst())return defaults;
			return new PostOptions(platform,c.getString(c.getColumnIndexOrThrow("title")),
				c.getString(c.getColumnIndexOrThrow("caption")),c.getString(c.getColumnIndexOrThrow("visibility")),
				c.getString(c.getColumnIndexOrThrow("audience")),c.getInt(c.getColumnIndexOrThrow("synthetic"))!=0,
				c.getInt(c.getColumnIndexOrThrow("share_feed"))!=0);
		}
	}

	public record Job(String id,String draftId,String mediaId,String payload,String state,String response){}

	public record Cover(String id,String videoId,Long frameMs,String crop){}

	/**
	 * Returns null when there is no row or cover_id is null; frame_ms stays null for covers that
	 * are not taken from a video frame.
	 */
	public Cover cover(String id,String platform){
		try(Cursor c=getReadableDatabase().query("post_options",new String[]{"cover_id","cover_video_id","frame_ms","crop"},
			"draft_id=? AND platform=?",new String[]{id,platform},null,null,null)){
			return !c.moveToFirst()||c.isNull(0)?null:new Cover(c.getString(0),c.getString(1),
				c.isNull(2)?null:c.getLong(2),c.getString(3));
		}
	}

	public void saveOptions(String id,PostOptions options){
		ContentValues v=new ContentValues();v.put("title",options.title());v.put("caption",options.caption());
		v.put("visibility",options.visibility());v.put("audience",options.audience());
		v.put("synthetic",options.synthetic()?1:0);v.put("share_feed",options.shareToFeed()?1:0);
		updateOptions(id,options.platform(),v);
		// Only Facebook options reset the manual state, and they keep its reminder.
		if(options.platform().equals("facebook"))invalidateManual(id,false);
	}

	/**
	 * Ensures a row exists by inserting draft_id and platform with table defaults, ignoring an
	 * existing row, then applies the values; exactly one updated row is required. Passing empty
	 * values to updatePlan only bumps the draft's updated time.
	 */
	private void updateOptions(String id,String platform,ContentValues values){
		PostOptions.defaults(platform);SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
		try{if(get(id)==null)throw new IllegalStateException("Draft unavailable");ContentValues initial=new ContentValues();
			initial.put("draft_id",id);initial.put("platform",platform);
			db.insertWithOnConflict("post_options",null,initial,SQLiteDatabase.CONFLICT_IGNORE);
			if(db.update("post_options",values,"draft_id=? AND platform=?",new String[]{id,platform})!=1)
				throw new IllegalStateException("Settings unavailable");
			updatePlan(id,new ContentValues());db.setTransactionSuccessful();
		}finally{db.endTransaction();}
	}

	/**
	 * A null cover clears all cover fields and resets crop to 'original'. Otherwise the id must be
	 * 36 hex or dash characters, the crop one of the four names, and videoId and frameMs both set
	 * or both null; for example, videoId "x" with frameMs null gives false != true and is
	 * rejected. A frame cover must also name the draft's current media.
	 */
	public void saveCover(String id,String platform,Cover cover){
		SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
		try{if(cover!=null&&(!cover.id().matches("[0-9a-f-]{36}")||
			!Arrays.asList("original","wide","portrait","square").contains(cover.crop())||
			(cover.videoId()==null)!=(cover.frameMs()==null)||(cover.frameMs()!=null&&cover.frameMs()<0)))
				throw new IllegalArgumentException("Invalid cover");if(cover!=null&&cover.videoId()!=null&&(get(id)==null||!cover.videoId().equals(get(id).mediaId())))
				throw new IllegalStateException("Video changed; choose the frame again");ContentValues v=new ContentValues();v.put("cover_id",cover==null?null:cover.id());
			v.put("cover_video_id",cover==null?null:cover.videoId());v.put("frame_ms",cover==null?null:cover.frameMs());
			v.put("crop",cover==null?"original":cover.crop());updateOptions(id,platform,v);db.setTransactionSuccessful();
		}finally{db.endTransaction();}
	}

	public record Draft(String id,String title,String caption,String targets,String mediaId,boolean archived,long updated,String stage,Long plannedAt){}
	public record Media(String id,String name,long size,String mime){
		/**
		 * Defaults the mime to match the column default for rows without one.
		 */
		public Media(String id,String name,long size){this(id,name,size,"video/mp4");}
		public String suffix(){return MediaTypes.suffix(mime);}
		public boolean image(){return mime.startsWith("image/");}
	}
	/**
	 * Every other column takes its default, which is exactly the blank state discardUntouched
	 * looks for.
	 */
	public String create(){
		String id=UUID.randomUUID().toString();ContentValues v=new ContentValues();v.put("id",id);
		v.put("updated",System.currentTimeMillis());getWritableDatabase().insertOrThrow("drafts",null,v);return id;
	}
	public Draft get(String id){
		try(Cursor c=getReadableDatabase().query("drafts",null,"id=?",new String[]{id},null,null,null)){
			return c.moveToFirst()?read(c):null;
		}
	}
	/**
	 * Deletes only a draft still in its create() state with no post_options row; in any other case
	 * nothing happens.
	 */
	public void discardUntouched(String id){
		getWritableDatabase().delete("drafts","id=? AND title='' AND caption='' AND targets='' AND media_id IS NULL "
			+"AND planned_at IS NULL AND stage='idea' AND archived=0 "
			+"AND NOT EXISTS (SELECT 1 FROM post_options WHERE draft_id=drafts.id)",new String[]{id});
	}
	private static Draft read(Cursor c){return new Draft(c.getString(c.getColumnIndexOrThrow("id")),c.getString(c.getColumnIndexOrThrow("title")),c.getString(c.getColumnIndexOrThrow("caption")),c.getString(c.getColumnIndexOrThrow("targets")),c.getString(c.getColumnIndexOrThrow("media_id")),c.getInt(c.getColumnIndexOrThrow("archived"))!=0,c.getLong(c.getColumnIndexOrThrow("updated")),c.getString(c.getColumnIndexOrThrow("stage")),c.isNull(c.getColumnIndexOrThrow("planned_at"))?null:c.getLong(c.getColumnIndexOrThrow("planned_at")));}
	public List<Draft> list(boolean archived){
		List<Draft> result=new ArrayList<>();
		// Newest first, by last change time.
		try(Cursor c=getReadableDatabase().query("drafts",null,"archived=?",new String[]{archived?"1":"0"},null,null,"updated DESC")){
			while(c.moveToNext())result.add(read(c));
		}
		return result;
	}
	public void saveText(String id,String title,String caption,String targets){
		// Limits count Java chars: 200 for the title and 20000 for the caption.
		if(title.length()>200||caption.length()>20000)throw new IllegalArgumentException("Text limit");
		// Any text change resets the manual state, and only a targets change also cancels its
		// reminder. A missing draft skips this and fails at the update below.
		Draft before=get(id);if(before!=null&&(!before.title().equals(title)||!before.caption().equals(caption)||!before.targets().equals(targets)))invalidateManual(id,!before.targets().equals(targets));ContentValues v=new ContentValues();
		v.put("title",title);v.put("caption",caption);v.put("targets",targets);v.put("updated",System.currentTimeMillis());
		if(getWritableDatabase().update("drafts",v,"id=?",new String[]{id})!=1)throw new IllegalStateException("Draft unavailable");
	}
	/**
	 * Sets the draft's facebook_manual status to 'prepared'; with cancelReminder it also clears
	 * reminder_at and cancels the scheduled reminder.
	 */
	private void invalidateManual(String id,boolean cancelReminder){getWritableDatabase().execSQL("UPDATE facebook_manual SET status='prepared'"+(cancelReminder?",reminder_at=NULL":"")+" WHERE draft_id=?",new Object[]{id});if(cancelReminder)FacebookReminders.cancel(context,id);}
	public void setStage(String id,String stage){
		if(!stage.equals("idea")&&!stage.equals("working")&&!stage.equals("ready"))throw new IllegalArgumentException("Unknown stage");
		ContentValues v=new ContentValues();v.put("stage",stage);updatePlan(id,v);
	}
	/**
	 * Invalidates and cancels the reminder on every call, even when the date is unchanged. A null
	 * date unschedules the draft.
	 */
	public void schedule(String id,Long plannedAt){
		Job pending=job(id);if(pending!=null&&!jobTerminal(pending.state()))throw new IllegalStateException(AppLanguage.text(R.string.text_18f73772c9,"Сначала отмените отправку на сервере, затем измените дату."));invalidateManual(id,true);ContentValues v=new ContentValues();
		if(plannedAt==null)v.putNull("planned_at");else v.put("planned_at",plannedAt);
		updatePlan(id,v);
	}
	private void updatePlan(String id,ContentValues v){
		v.put("updated",System.currentTimeMillis());
		if(getWritableDatabase().update("drafts",v,"id=?",new String[]{id})!=1)throw new IllegalStateException("Draft unavailable");
	}
	/**
	 * Half-open range: a draft planned exactly at until is left out. Archived drafts are skipped.
	 */
	public List<Draft> planned(long from,long until){
		List<Draft> result=new ArrayList<>();
		try(Cursor c=getReadableDatabase().query("drafts",null,"archived=0 AND planned_at>=? AND planned_at<?",
			new String[]{Long.toString(from),Long.toString(until)},null,null,"planned_at ASC,updated DESC")){
			while(c.moveToNext())result.add(read(c));
		}
		return result;
	}
	public void attach(String draftId,String mediaId){
		SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
		// Reads run inside the transaction, so the comparison and the update see the same row.
		try{if(get(draftId)!=null&&!Objects.equals(get(draftId).mediaId(),mediaId))invalidateManual(draftId,false);ContentValues v=new ContentValues();
			if(mediaId==null)v.putNull("media_id");else v.put("media_id",mediaId);v.put("updated",System.currentTimeMillis());
			if(getWritableDatabase().update("drafts",v,"id=?",new String[]{draftId})!=1)
				throw new IllegalStateException("Draft unavailable");
			// Frame covers taken from a different video no longer apply
			db.execSQL("UPDATE post_options SET cover_id=NULL,cover_video_id=NULL,frame_ms=NULL,crop='original' WHERE draft_id=? AND cover_video_id IS NOT NULL AND (cover_video_id<>? OR ? IS NULL)",new Object[]{draftId,mediaId,mediaId});db.setTransactionSuccessful();}
		finally{db.endTransaction();}
	}
	/**
	 * The insert and attach share one transaction; a duplicate id or a missing draft leaves
	 * neither change.
	 */
	public void addMediaAndAttach(String draftId,Media media){
		SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
		try{ContentValues v=new ContentValues();v.put("id",media.id());v.put("name",media.name());
			v.put("size",media.size());v.put("mime",media.mime());db.insertOrThrow("media",null,v);
			attach(draftId,media.id());db.setTransactionSuccessful();}
		finally{db.endTransaction();}
	}
	/**
	 * Reads id, name and size by position and mime by name; newest insert first, by rowid.
	 */
	public List<Media> media(){
		List<Media> result=new ArrayList<>();
		try(Cursor c=getReadableDatabase().query("media",null,null,null,null,null,"rowid DESC")){
			while(c.moveToNext())result.add(new Media(c.getString(0),c.getString(1),c.getLong(2),c.getString(c.getColumnIndexOrThrow("mime"))));
		}
		return result;
	}

	public Media media(String id){
		if(id==null)return null;
		try(Cursor c=getReadableDatabase().query("media",null,"id=?",new String[]{id},null,null,null)){
			return c.moveToFirst()?new Media(c.getString(0),c.getString(1),c.getLong(2),
				c.getString(c.getColumnIndexOrThrow("mime"))):null;
		}
	}

	/**
	 * Registers files named as a UUID plus .mp4, .jpg or .png that have no media row.
	 * CONFLICT_IGNORE keeps existing rows. Tombstoned ids have their file deleted instead. For
	 * example, "<uuid>.png" gets mime image/png and the localized name prefix followed by ".png".
	 */
	public void recoverCompletedMedia(File directory){
		File[] files=directory.listFiles();if(files==null)return;
		for(File file:files){
			if(!file.isFile()||!file.getName().matches("[0-9a-f-]{36}\\.(mp4|jpg|png)"))continue;String id=file.getName().substring(0,36);
			if(isMediaDeleted(id)){file.delete();continue;}
			ContentValues v=new ContentValues();v.put("id",id);
			v.put("name",AppLanguage.text(R.string.text_35f703e293,"Восстановленный файл")+file.getName().substring(36));v.put("size",file.length());
			v.put("mime",file.getName().endsWith(".jpg")?"image/jpeg":file.getName().endsWith(".png")?"image/png":"video/mp4");
			getWritableDatabase().insertWithOnConflict("media",null,v,SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
	private boolean isMediaDeleted(String id){
		try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM deleted_media WHERE id=?",new String[]{id})){return c.moveToFirst();}
	}

	/**
	 * A draft uses media through its media_id, a frame cover in post_options, or a publication
	 * job; each draft is listed once, newest first.
	 */
	public List<Draft> mediaUsages(String id){List<Draft> result=new ArrayList<>();
		try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM drafts WHERE media_id=? OR id IN (SELECT draft_id FROM post_options WHERE cover_video_id=?) OR id IN (SELECT draft_id FROM publication_jobs WHERE media_id=?) ORDER BY updated DESC",new String[]{id,id,id})){
			while(c.moveToNext())result.add(read(c));}return result;}
	/**
	 * The suffix is read before the row is removed, with .mp4 when no row exists. An id that is
	 * already tombstoned passes the existence check, so a retry after a failed file delete still
	 * works. The file is removed after commit; the method returns true when the file is gone.
	 */
	public boolean deleteUnusedMedia(String id,File directory){Media original=media(id);String suffix=original==null?".mp4":original.suffix();if(id==null||!id.matches("[0-9a-f-]{36}"))throw new IllegalArgumentException("Invalid media id");SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{if(!mediaUsages(id).isEmpty())throw new IllegalStateException(AppLanguage.text(R.string.text_5ad0581f42,"Файл используется в публикациях"));if(media(id)==null&&!isMediaDeleted(id))throw new IllegalStateException(AppLanguage.text(R.string.text_c588b2778e,"Файл не найден"));ContentValues deleted=new ContentValues();deleted.put("id",id);db.insertWithOnConflict("deleted_media",null,deleted,SQLiteDatabase.CONFLICT_IGNORE);db.delete("media","id=?",new String[]{id});db.setTransactionSuccessful();}finally{db.endTransaction();}File file=new File(directory,id+suffix);return !file.exists()||file.delete();}
	/**
	 * Only archiving checks the job and cancels the reminder; unarchiving just flips the flag.
	 */
	public void archive(String id,boolean archived){Job pending=job(id);if(archived&&pending!=null&&!jobTerminal(pending.state()))throw new IllegalStateException(AppLanguage.text(R.string.text_3215355766,"Сначала отмените отправку на сервере."));if(archived)invalidateManual(id,true);ContentValues v=new ContentValues();v.put("archived",archived?1:0);v.put("updated",System.currentTimeMillis());if(getWritableDatabase().update("drafts",v,"id=?",new String[]{id})!=1)throw new IllegalStateException("Draft unavailable");}
	/**
	 * Child rows go first because foreign keys are enforced; if the draft row is missing, the
	 * exception rolls back the job and option deletes.
	 */
	public void deletePublication(String id){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{Job pending=job(id);if(pending!=null&&!jobTerminal(pending.state()))throw new IllegalStateException(AppLanguage.text(R.string.text_66df4b112d,"Сначала отмените отправку на экране «Перед публикацией» и дождитесь подтверждения сервера."));FacebookReminders.cancel(context,id);db.delete("publication_jobs","draft_id=?",new String[]{id});db.delete("post_options","draft_id=?",new String[]{id});if(db.delete("drafts","id=?",new String[]{id})!=1)throw new IllegalStateException("Draft unavailable");db.setTransactionSuccessful();}finally{db.endTransaction();}}
}
