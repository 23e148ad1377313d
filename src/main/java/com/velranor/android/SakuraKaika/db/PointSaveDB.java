/*
 * Keeps one row per spot in a local SQLite table, holding name, prefecture, stage, my-spot and
 * visited flags and several saved times, and answers lookups on those rows. Every point_id is
 * written and queried with a leading "_" and handed back to callers without it. Writes go through
 * insertPointSave, which inserts when no row exists and otherwise updates through updatePointSave.
 * Reads funnel through getSpotList and the getSelect overloads into getDatabase. All instances
 * share one static connection: the constructor reuses it while it is open, and getDatabase reopens
 * it as writable after close().
 */
package com.velranor.android.SakuraKaika.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.DLog;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PointSaveDB {
  static final String TABLE_POINT_SAVE = "point_save";
  /**
   * dateformat turns "yyyyMMdd" text into epoch millis for the TIMESTAMP columns, and dateformat2
   * turns stored millis back into display text in getClearDate; both are static and shared by
   * every instance.
   */
  static final SimpleDateFormat dateformat  = new SimpleDateFormat("yyyyMMdd");
  static final SimpleDateFormat dateformat2  = new SimpleDateFormat("yyyy年MM月dd日");
  public static final String COL_POINT_ID = "point_id";
  public static final String COL_NAME = "name";
  public static final String COL_MY_SAVE_DATETIME = "my_save_datetime";
  public static final String COL_MY_FLAG = "my_flag";
  public static final String COL_CLEAR_FLAG = "clear_flag";
  public static final String COL_CLEAR_SAVE_DATETIME = "clear_save_datetime";
  public static final String COL_GEO_SAVE_DATETIME = "geo_save_datetime";
  public static final String COL_GEO_NEXT_DATETIME_INT = "geo_next_datetime";
  public static final String COL_STAGE = "stage";
  public static final String COL_ADDRESS = "address_pref";
  public static final String COL_SPOT_INFO = "spot_info";
  public static final Boolean READ = true;  //取得用
  public static final Boolean WRITE  = false;  //更新用

  /**
   * The table has no key or unique constraint, so one row per point_id holds only because
   * insertPointSave checks selectPointSave first; both flags default to 0 until updatePointSave
   * sets them.
   */
  final static String CREATE_POINT_SAVE_TABLE = "CREATE TABLE " + TABLE_POINT_SAVE + "(" + COL_POINT_ID + " STRING, " + COL_NAME + " STRING, " + COL_ADDRESS + " STRING, " +  COL_STAGE + " INTEGER DEFAULT 0, " + COL_MY_FLAG + " INTEGER DEFAULT 0, " + COL_CLEAR_FLAG + " INTEGER DEFAULT 0, " + COL_MY_SAVE_DATETIME + " TIMESTAMP, " + COL_CLEAR_SAVE_DATETIME + " TIMESTAMP, " + COL_GEO_SAVE_DATETIME + " TIMESTAMP, " + COL_GEO_NEXT_DATETIME_INT + " INTEGER DEFAULT 0, " + COL_SPOT_INFO +" STRING" +")";
  final static String DROP_POINT_SAVE_TABLE = "DROP TABLE " + TABLE_POINT_SAVE;

  static final String DB = "point_save.db";
  static final int DB_VERSION = 3; //DBバージョン
  Context mContext; //親のコンテキスト
  /**
   * Static, so all instances share one connection. A new instance reuses it while it is open, and
   * close() on any instance nulls it for all. getDatabase reopens it as writable when it is null.
   */
  static SQLiteDatabase mydb;
  /**
   * コンストラクタ 引数DBを作成するコンテキスト
   * 
   * @param context
   */
  public PointSaveDB(Context context, Boolean mode) {
    //SQLiteOpenHelper を継承して共通で使用するデータベースヘルパー
    CustomSQLiteOpenHelper cdb = new CustomSQLiteOpenHelper(context, DB, DB_VERSION, CREATE_POINT_SAVE_TABLE, DROP_POINT_SAVE_TABLE);
    // The context is kept because getDatabase needs it to reopen the connection and getClearDate
    // needs it to read a string resource.
    mContext = context; //親のコンテキストを作業用に複製
    // An open connection to this database is reused rather than replaced by a second one.
    if(mydb != null && mydb.isOpen() && mydb.getPath().equals(context.getDatabasePath(DB).getPath())
        && (mode || !mydb.isReadOnly())){
      return;
    }
    // Reached when no usable connection exists; the new connection replaces the shared field for
    // every instance, and a later WRITE construction replaces a read-only one opened here.
    if(mode){
      mydb = cdb.getReadableDatabase(); // DBを読み込み
    }else{
      mydb = cdb.getWritableDatabase(); //DBに書き込み
    }
  }

  /**
   * 渡された値で挿入・またはすでにある場合は更新
   * @param point_id スポットポイント
   * @param name 名前
   * @param address 都道府県
   * @param geo_next_datetime_int 次回位置情報取得日
   * @param stage ステージ
   * @param spot_info スポット情報
   */
  public void insertPointSave(String point_id, String name, String address, String geo_next_datetime_int, String stage, String spot_info){
    // Passes a null geo_save_datetime, so an insert leaves that column null and an update leaves
    // it unchanged.
    insertPointSave(point_id, name, address, geo_next_datetime_int, stage, spot_info,null);
  }
  public void insertPointSaveOnly(String point_id, String name, String address, String geo_next_datetime_int, String stage, String spot_info){
    // insert_only set to true skips the selectPointSave check, so a row is added even when the
    // point_id is already stored.
    insertPointSave(point_id, name, address, geo_next_datetime_int, stage, spot_info, null, true);
  }
  /**
   * 渡された値で挿入・またはすでにある場合は更新 (位置保存日付あり)
   * @param point_id スポットポイント
   * @param name 名前
   * @param address 都道府県
   * @param geo_next_datetime_int 次回位置情報取得日
   * @param stage ステージ
   * @param spot_info スポット情報
   * @param geo_save_datetime 位置保存日付
   */
  public void insertPointSave(String point_id, String name, String address, String geo_next_datetime_int, String stage, String spot_info, String geo_save_datetime){
    // insert_only is false here, so an existing point_id is routed to updatePointSave.
    insertPointSave(point_id, name, address, geo_next_datetime_int, stage, spot_info, geo_save_datetime, false );
  }

  /**
   * 渡された値で挿入・またはすでにある場合は更新 (位置保存日付あり)
   * @param point_id スポットポイント
   * @param name 名前
   * @param address 都道府県
   * @param geo_next_datetime_int 次回位置情報取得日
   * @param stage ステージ
   * @param spot_info スポット情報
   * @param geo_save_datetime 位置保存日付
   * @param insert_only 挿入のみ
   */
  public void insertPointSave(String point_id, String name, String address, String geo_next_datetime_int, String stage, String spot_info, String geo_save_datetime, Boolean insert_only){
    try{
      // The existence check runs before any validation, and selectPointSave returns false when its
      // query throws, so a failed lookup sends the call down the insert path. On that path
      // point_id, name, geo_next_datetime_int, address and stage must all be non-empty or nothing
      // is written; spot_info may be null.
      if(insert_only || !selectPointSave(point_id)) {
        //場所チェック
        if(point_id == null || point_id.length() <= 0){
          return;
        }
        if(name == null || name.length() <= 0){
          return;
        }
        //次回位置情報取得日付チェック
        if(geo_next_datetime_int == null || geo_next_datetime_int.length() <= 0){
          return;
        }
        //住所記録
        if(address == null || address.length() <= 0){
          return;
        }
        //ステージチェック
        if(stage == null || stage.length() <= 0){
          return;
        }
        //カラム成形
        ContentValues cv = new ContentValues();  // ContentValues型のcvを宣言
        // The stored id carries a "_" prefix; every query here adds the same prefix, and
        // getSpotList strips it again.
        cv.put(COL_POINT_ID, "_" + point_id);//先頭に"_"付加
        cv.put(COL_NAME, name);
        cv.put(COL_ADDRESS, address);
        // Integer.parseInt throws on non-numeric text such as "abc"; the outer catch only prints
        // it, so no row is inserted.
        cv.put(COL_GEO_NEXT_DATETIME_INT, Integer.parseInt(geo_next_datetime_int));
        cv.put(COL_STAGE, Integer.parseInt(stage));
        cv.put(COL_SPOT_INFO, spot_info);

        // Parsed with the "yyyyMMdd" pattern into millis at local midnight. Text that fails to
        // parse is printed and the column stays null, and checkVisit then returns 0 or 1 without
        // the located state.
        if(geo_save_datetime != null && geo_save_datetime.length() > 0){//Dateに変換(ミリ秒以外)して保持
          try {
            Timestamp ts = new Timestamp(dateformat.parse(geo_save_datetime).getTime());
            cv.put(COL_GEO_SAVE_DATETIME, ts.getTime());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // getDatabase reopens the connection as writable if close() has nulled it since
        // construction.
        getDatabase().insert(TABLE_POINT_SAVE, null, cv);
      }else{

        // On the update path my_flag, clear_flag and their dates are never passed and so stay
        // unchanged.
        updatePointSave(point_id, name, address, null, null, null, null, geo_save_datetime, geo_next_datetime_int, stage, spot_info);

      }
    } catch(Exception e ) {
      // Exceptions from either path, including bad numbers on update, end here and are only
      // printed.
      e.printStackTrace();
    }
  }

  /**
   * SpotIDが訪問されたスポットか存在するかチェック
   * 訪問されている場合2:した場合は1:未訪問なら0
   * @param spot_id スポットポイントのID
   * @return int SpotIDが訪問されたかどうかの判定
   */
  public int checkVisit(String spot_id){
    //スポットが登録されているか確認
    int visit = 0;
    if(spot_id == null){
      return visit;
    }
    // Only the first matching row is read; an unknown or empty id yields an empty list and a
    // result of 0.
    ArrayList<HashMap<String, String>> pointInfo = getSpotList(spot_id, null, null, null);//本当に一人のはず・・
    if(pointInfo.size() > 0){
      HashMap<String, String> d = pointInfo.get(0);
      DLog.e("clearFlag",d.get("clear_flag"));
      // Flags come back from getString as text, so an INTEGER 1 reads as "1". Visited wins over
      // located: a row with clear_flag "1" and a geo date gives 2, and a row with only a geo date
      // gives 1.
      if(d.get("clear_flag") != null && d.get("clear_flag").equals("1")){
        //訪問済みスポット
        visit = 2;
      }else{
        // Only null is tested here, unlike isGeoDetectionSpotDate, which also rejects an empty
        // string.
        if(d.get("geo_save_datetime") != null){
        //位置確認済みスポット
          visit = 1;
        }
      }
    }
    return visit;
  }
  /**
   * マイスポットチェック
   * @param spot_id SpotID
   * @return int マイスポットのチェック
   */
  public int checkMySpot(String spot_id){
    int result = 0;
    //マイスポットか
    if(spot_id != null){
      // Returns 1 only when the first row's my_flag reads "1", and 0 for a null id, no row or any
      // other flag value.
      ArrayList<HashMap<String, String>> pointInfo = getSpotList(spot_id, null, null, null);//本当に一人のはず・・
      if(pointInfo.size() > 0){
        if(pointInfo.get(0).get("my_flag") != null &&
            pointInfo.get(0).get("my_flag").equalsIgnoreCase("1")){
          result = 1;
        }
      }
    }
    return result;
  }
  /**
   * SpotIDが見つかれば登録されていることを返す
   * @param id スポットのID
   * @return 存在するならtrue
   */
  public Boolean selectPointSave(String id){
    Cursor c = null;
    try{
      // A null id is concatenated into the text "_null". Any query exception is swallowed and
      // reported as false.
      c = getDatabase().query(TABLE_POINT_SAVE, new String[] {COL_POINT_ID}, COL_POINT_ID + " = ?", new String[]{"_" + id}, null, null, null);
      if (c.moveToFirst()) {
        return true;
      }
    }catch(Exception e ){
    } finally {
      if(c != null){
        c.close();
      }
    }
    return false;
  }

  /**
   * マイスポットだけを返す
   * @return マイスポットだけのデータ
   */
  public ArrayList<HashMap<String, String>> getMySpotList(){
    // Filters on my_flag = "1"; SQLite's numeric affinity on the INTEGER column lets the text "1"
    // match a stored 1.
    return getSpotList(null, null, "1");
  }
  /**
   * 全スポットを返す
   * @return 全スポットのデータ
   */
  public ArrayList<HashMap<String, String>> getSpotList(){
    // Resolves to getSpotList with every filter null, which returns all rows ordered by point_id.
    return getSpotList(null);
  }
  /**
   * 名前によるスポット取得
   * @param name 名前
   * @return スポットデータ
   */
  public ArrayList<HashMap<String, String>> getSpotList(String name){
    return getSpotList(null, name, null);
  }
  public Boolean isMySpotSearchPointID(String point_id){
    return isMySpotSearch(point_id, null);
  }
  public Boolean isMySpotSearchName(String name){
    return isMySpotSearch(null, name);
  }

  /**
   * マイスポット検索チェック（名前かIDで）
   * @param point_id 名前のID
   * @param name 名前
   * @return 存在するならtrue
   */
  public Boolean isMySpotSearch(String point_id, String name){
    Cursor cr = null;
    Boolean is_mySpot = false;
    // point_id takes precedence when both are given; if both are null or empty the result is false
    // and no query runs.
    if(point_id != null && point_id.length() > 0){
      // my_flag values written from text by updatePointSave are stored as integers by column
      // affinity, so "= 1" matches them.
      cr = getSelect(TABLE_POINT_SAVE, COL_POINT_ID + " = ? AND " + COL_MY_FLAG + " = 1", new String[]{"_" + point_id}, null);
    }else if(name != null && name.length() > 0){

      cr = getSelect(TABLE_POINT_SAVE, COL_NAME + " = ? AND " + COL_MY_FLAG + " = 1", new String[]{name}, null);
    }else{
      return is_mySpot;
    }
    try{
      if(cr != null){
        if (cr.moveToFirst()) {
          is_mySpot = true;
        }
      }
    }catch(Exception e ){
    }finally{
      if(cr != null){
        cr.close();
      }
    }

    return is_mySpot;
  }
  /**
   * SpotIDがスポット位置確認済み日付チェック（成功するとtrue）
   * @param spot_id SpotID
   * @return 位置確認済み日付
   */
  public Boolean isGeoDetectionSpotDate(String spot_id){
    Boolean flag = false;
    if(spot_id != null && spot_id.length() > 0){
      // True only when the first row for the id has a non-empty geo_save_datetime.
      ArrayList<HashMap<String, String>> pointInfo = getSpotList(spot_id, null, null);
      if(pointInfo != null && pointInfo.size() > 0){
        String date = pointInfo.get(0).get(COL_GEO_SAVE_DATETIME);
        if(date != null && date.length() > 0){
          flag = true;
        }
      }
    }
    return flag;
  }



  /**
   * スポット訪問済み日付を返す
   * @param spot_id SpotID
   * @return 訪問済み日付
   */
  public String getClearDate(String spot_id){
    String nextDate = null;
    if(spot_id != null && spot_id.length() > 0){
      ArrayList<HashMap<String, String>> pointInfo = getSpotList(spot_id, null, null);
      if(pointInfo != null && pointInfo.size() > 0){
        String date = pointInfo.get(0).get(COL_CLEAR_SAVE_DATETIME);
        if(date != null && date.length() > 0){
          // The column holds epoch millis written by insertPointSave or updatePointSave, so
          // Long.parseLong recovers the instant; it is formatted with dateformat2 and followed by
          // a string resource, with a space between.
          nextDate = dateformat2.format(new Date(Long.parseLong(date)))+ " " + mContext.getString(R.string.visit_point);
        }
      }
    }
    return nextDate;
  }
  /**
   * スポットが訪問時をチェック trueなら合格
   * @param spot_id SpotID
   * @return 訪問済みならtrue
   */
  public Boolean isClearSpot(String spot_id){
    Cursor c = null;
    Boolean isClearSpot = false;
    if(spot_id != null && spot_id.length() > 0){
      // True only when a row with the prefixed id has clear_flag = 1; a null or empty id returns
      // false without a query.
      c = getSelect(TABLE_POINT_SAVE, COL_POINT_ID + " = ? AND " + COL_CLEAR_FLAG + " = 1", new String[]{"_" + spot_id}, null);
      try{
        if(c != null){
          if (c.moveToFirst()) {//見つかったことをチェック
            isClearSpot = true;
          }
        }
      }catch(Exception e ){
      }finally{
        if(c != null){
          c.close();
        }
      }
    }
    return isClearSpot;
  }


  /**
   * 訪問済みスポットだけを返す
   * @return 訪問済みスポットのデータ
   */
  public ArrayList<HashMap<String, String>> getClearSpotList(){
    // Filters on clear_flag = "1" with all other filters null.
    return getSpotList(null,null,null,"1");
  }
  /**
   * スポットデータ取得
   * @param point_id SpotID
   * @param name スポット名前
   * @param my_flag マイスポットフラグ
   * @return データ配列
   */
  public ArrayList<HashMap<String, String>> getSpotList(String point_id, String name, String my_flag){
    // Passes a null clear_flag, so this overload can filter only by id, name or my_flag.
    return getSpotList(point_id, name, my_flag, null);
  }
  /**
   * カーソルを作って、更にデータを詰めたものを渡す
   * @param point_id SpotID
   * @param name スポットの名前
   * @param my_flag マイスポットのフラッグ
   * @param clear_flag クリアフラッグ
   * @return スポットデータ
   */
  public ArrayList<HashMap<String, String>> getSpotList(String point_id, String name, String my_flag, String clear_flag){

    Cursor c = null;
    ArrayList<HashMap<String, String>> spotInfo = new ArrayList<HashMap<String, String>>();
    //SpotInfoArrayList

    if(point_id != null && point_id.length() > 0){
      // Only the first non-empty argument is used, in the order point_id, name, my_flag,
      // clear_flag; for example (null, "x", "1", null) filters by name alone and ignores my_flag.
      DLog.e("SpotIdから取得", "取得");
      c = getSelect(TABLE_POINT_SAVE, COL_POINT_ID + " = ?", new String[]{"_" + point_id}, null);
    }else if(name != null && name.length() > 0){
      DLog.e("名前から取得", "取得");
      c = getSelect(TABLE_POINT_SAVE, COL_NAME + " = ?", new String[]{name}, null);
    }else if(my_flag != null && my_flag.length() > 0){
      DLog.e("マイスポット取得", "取得");
      c = getSelect(TABLE_POINT_SAVE, COL_MY_FLAG + " = ?", new String[]{my_flag}, null);
    }else if(clear_flag != null && clear_flag.length() > 0){
      DLog.e("訪問済み取得", "取得");
      c = getSelect(TABLE_POINT_SAVE, COL_CLEAR_FLAG + " = ?", new String[]{clear_flag}, null);
    }else{
      DLog.e("all", "all");
      // With no filter every row is returned, sorted by the stored point_id text including its "_"
      // prefix.
      c = getSelect(TABLE_POINT_SAVE, null, null, COL_POINT_ID);
    }
    try{
      // Each row becomes a map keyed by column name. spot_info is not copied, integers arrive as
      // text such as "0" or "1", and saved times as millis text or null.
      if (c.moveToFirst()){
        do {
          HashMap<String, String> spotData = new HashMap<String, String>();
          String pid = c.getString(c.getColumnIndex(COL_POINT_ID));
          if(pid != null && pid.startsWith("_")) {
            // Only the leading "_" is removed, which undoes the prefix added in insertPointSave.
            // Callers get the id without the prefix.
            pid = pid.substring(1);//付加した"_"を排除
          }
          spotData.put(COL_POINT_ID, pid);
          spotData.put(COL_NAME, c.getString(c.getColumnIndex(COL_NAME)));
          spotData.put(COL_ADDRESS, c.getString(c.getColumnIndex(COL_ADDRESS)));
          spotData.put(COL_MY_FLAG, c.getString(c.getColumnIndex(COL_MY_FLAG)));
          spotData.put(COL_CLEAR_FLAG, c.getString(c.getColumnIndex(COL_CLEAR_FLAG)));
          spotData.put(COL_GEO_SAVE_DATETIME, c.getString(c.getColumnIndex(COL_GEO_SAVE_DATETIME)));
          spotData.put(COL_GEO_NEXT_DATETIME_INT, c.getString(c.getColumnIndex(COL_GEO_NEXT_DATETIME_INT)));
          spotData.put(COL_STAGE, c.getString(c.getColumnIndex(COL_STAGE)));
          spotData.put(COL_CLEAR_SAVE_DATETIME, c.getString(c.getColumnIndex(COL_CLEAR_SAVE_DATETIME)));

          spotInfo.add(spotData);

        } while (c.moveToNext());
      }else{
        // No rows gives an empty list, never null, so callers can test size() directly.
        DLog.e("カーソール", "faild movetofirst");
      }
      }catch(Exception e ){
      }finally{
    // Exceptions while reading rows are swallowed, so the list may hold only the rows read before
    // the failure.
    c.close();
    }
    return spotInfo;
  }

  /**
   * updateする
   * @param point_id SpotID
   * @param name スポット名
   * @param address 都道府県
   * @param my_flag マイスポットかどうか
   * @param clear_flag クリアしているかどうか
   * @param my_save_datetime マイスポットにした時間
   * @param clear_save_datetime クリアした時間
   * @param geo_save_datetime 位置保存日付
   * @param geo_next_datetime_int 次回位置情報取得日
   * @param stage ステージ
   * @param spot_info スポットの情報
   */
  public void updatePointSave(String point_id, String name, String address, String my_flag, String clear_flag, String my_save_datetime, String clear_save_datetime, String geo_save_datetime, String geo_next_datetime_int, String stage, String spot_info){
    // Only non-empty arguments are put into the values, so a null or empty argument leaves that
    // column as it was.
    ContentValues cv = new ContentValues();
    if(point_id != null && point_id.length() > 0){
      if(name != null && name.length() > 0){
        cv.put(COL_NAME, name);
      }
      if(address != null && address.length() > 0){
        cv.put(COL_ADDRESS, address);
      }
      if(my_flag != null && my_flag.length() > 0){
        cv.put(COL_MY_FLAG, my_flag);
      }
      if(clear_flag != null && clear_flag.length() > 0){
        cv.put(COL_CLEAR_FLAG, clear_flag);
      }
      if(stage != null && stage.length() > 0){
        // Integer.parseInt throws on non-numeric stage text; nothing here catches it, so the
        // caller sees the exception.
        cv.put(COL_STAGE, Integer.parseInt(stage));
      }
      if(spot_info != null && spot_info.length() > 0){
        cv.put(COL_SPOT_INFO, spot_info);
      }
      // Each date is parsed with the "yyyyMMdd" pattern into millis; text that fails to parse is
      // skipped silently and that column keeps its old value.
      if(my_save_datetime != null && my_save_datetime.length() > 0){//Dateに変換(ミリ秒以外)して保持
        try {
          Timestamp ts = new Timestamp(dateformat.parse(my_save_datetime).getTime());
          cv.put(COL_MY_SAVE_DATETIME, ts.getTime());
        } catch (ParseException e) {
        }
      }
      if(clear_save_datetime != null && clear_save_datetime.length() > 0){//Dateに変換(ミリ秒以外)して保持
        try {
          Timestamp ts = new Timestamp(dateformat.parse(clear_save_datetime).getTime());
          cv.put(COL_CLEAR_SAVE_DATETIME, ts.getTime());
        } catch (ParseException e) {
        }
      }
      if(geo_save_datetime != null && geo_save_datetime.length() > 0){//Dateに変換(ミリ秒以外)して保持
        try {
          Timestamp ts = new Timestamp(dateformat.parse(geo_save_datetime).getTime());
          cv.put(COL_GEO_SAVE_DATETIME, ts.getTime());
        } catch (ParseException e) {
        }
      }
      if(geo_next_datetime_int != null && geo_next_datetime_int.length() > 0){
        cv.put(COL_GEO_NEXT_DATETIME_INT, Integer.parseInt(geo_next_datetime_int));
      }
      // The where clause uses the prefixed id and updates every matching row, including duplicates
      // added through insertPointSaveOnly.
      getDatabase().update(TABLE_POINT_SAVE, cv, COL_POINT_ID + " = ?", new String[]{"_" + point_id});
    }else{
      // An empty point_id only logs and writes nothing.
      Log.e("ポイントなし", "なし");
    }
  }

  /**
   * The overloads fill limit, then groupBy and columns, with null.
   */
  public Cursor getSelect(String table, String selection, String[] selectionArgs, String orderBy){
    return getSelect(table, selection, selectionArgs, orderBy, null);
  }
  public Cursor getSelect(String table, String selection, String[] selectionArgs, String orderBy, String limit){
    return getSelect(table, selection, selectionArgs, orderBy, limit, null, null);
  }

  /**
   * mydbがnullかチェックしてnullならmydb作成・そのあとselectする
   * @param table テーブル名
   * @param selection 選択
   * @param selectionArgs 選択引数
   * @param orderBy 並び順
   * @param limit 件数制限
   * @param groupBy グループ化
   * @param columns 取得カラム
   * @return 検索結果のカーソル
   */
  public Cursor getSelect(String table, String selection, String[] selectionArgs, String orderBy, String limit, String groupBy, String[] columns){
    // A null columns array selects every column, which getSpotList relies on; having is always
    // null.
    return getDatabase().query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
  }

  private SQLiteDatabase getDatabase(){
    // After close() has nulled the shared field, the connection is reopened as writable whatever
    // mode the instance was built with.
    if(mydb  == null){
      CustomSQLiteOpenHelper cdb = new CustomSQLiteOpenHelper(mContext, DB, DB_VERSION, CREATE_POINT_SAVE_TABLE, DROP_POINT_SAVE_TABLE);
      mydb = cdb.getWritableDatabase(); //書き込めるものとして取得
    }
    return mydb;
  }

  /**
   * The connection is shared, so closing it here affects every instance until getDatabase or a
   * constructor reopens it.
   */
  public void close() {
    if(mydb != null){
      mydb.close();
      mydb = null;
    }
  }

}
