package com.velranor.android.SakuraKaika.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;

public class NewsLookSaveDB {
  static final String TABLE_NEWS_LOOK_SAVE = "news_look_save";
  static final String COL_INFO_ID = "info_id";
  static final String COL_SAVE_DATETIME = "save_datetime";
  public static final Boolean READ = true;  //取得用
  public static final Boolean WRITE  = false;  //更新用

  static final String CREATE_NEWS_LOOK_SAVE_TABLE = "CREATE TABLE " + TABLE_NEWS_LOOK_SAVE + "(" + COL_INFO_ID + " STRING, " + COL_SAVE_DATETIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + ")";
  static final String DROP_NEWS_LOOK_SAVE_TABLE  = "DROP TABLE " + TABLE_NEWS_LOOK_SAVE;

  final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");

  static final String DB = "news_look_save.db";
  static final int DB_VERSION = 1; //DBバージョン
  Context mContext; //親のコンテキスト
  /**
   * Static, so every instance shares one connection: a new instance reuses it while it is open,
   * and close() on any instance closes it for all.
   */
  static SQLiteDatabase mydb;
  /**
   * コンストラクタ 引数DBを作成するコンテキスト
   * 
   * @param context
   */
  public NewsLookSaveDB(Context context, Boolean mode) {
    //SQLiteOpenHelper を継承して共通で使用するデータベースヘルパー
    CustomSQLiteOpenHelper cdb = new CustomSQLiteOpenHelper(context, DB, DB_VERSION, CREATE_NEWS_LOOK_SAVE_TABLE, DROP_NEWS_LOOK_SAVE_TABLE);
    mContext = context; //親のコンテキストを作業用に複製
    // READ (true) opens read-only and WRITE (false) opens writable, so construct with WRITE before
    // calling insertNewLookSave.
    // An open connection to this database is reused rather than replaced by a second one.
    if(mydb != null && mydb.isOpen() && mydb.getPath().equals(context.getDatabasePath(DB).getPath())
        && (mode || !mydb.isReadOnly())){
      return;
    }
    if(mode){
      mydb = cdb.getReadableDatabase(); // DBを読み込み
    }else{
      mydb = cdb.getWritableDatabase(); //DBに書き込み
    }
  }

  /**
   * 渡された値で挿入
   * @param id ID
   */
  public void insertNewLookSave(String id){
    // Null or empty ids are never stored.
    if(id == null || id.length() <= 0){
      return;
    }
    //まずはinfoIDにあるデータを取得
    // An existing row for the id ends the call, so each info_id is stored at most once.
    // save_datetime takes the column default.
    if (readedInfoNews(id)){
      return;
    }

    ContentValues cv = new ContentValues();  // ContentValues型のcvを宣言
    cv.put(COL_INFO_ID, id);
    mydb.insert(TABLE_NEWS_LOOK_SAVE, null, cv);
  }

  /**
   * info_idのデータをselect文で取得
   * @param info_id ID
   * @return cursor to dbdata
   */
  public Cursor selectNewLookSave(String info_id){
    if(info_id == null){
      // "= NULL" is never true in SQLite, so a null id always gives an empty cursor and
      // readedInfoNews(null) returns false.
      return mydb.query(TABLE_NEWS_LOOK_SAVE, new String[]{COL_INFO_ID},  COL_INFO_ID + " = NULL", null, null, null, null);
    }
    return mydb.query(TABLE_NEWS_LOOK_SAVE, new String[]{COL_INFO_ID},  COL_INFO_ID + " = ?", new String[]{info_id}, null, null, null);
  }
  /**
   * 読んでいるなら結果をブールを返す
   * @param info_id ID
   * @return 読んでいる（true）か読んでいない（false）
   */
  public boolean readedInfoNews(String info_id){
    Cursor c = null;
    try{
      c = selectNewLookSave(info_id);
      if (c.moveToFirst()) {
        return true;
      }
    }finally{
      if(c != null){
        c.close();
      }
    }
    return false;
  }

  /**
   * データベースを閉じる。
   */
  public void close(){
    // Nulling the shared field lets a later constructor open the database again.
    if(mydb != null){
      mydb.close();
      mydb = null;
    }
  }
}
