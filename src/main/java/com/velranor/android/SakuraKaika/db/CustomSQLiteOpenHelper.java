package com.velranor.android.SakuraKaika.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 共通で使用するデータベースヘルパー
 */
public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {
  String mCreateSql; //テーブル作成SQL
  String mDropSql; //テーブル削除SQL

  /**
   * コンストラクタ
   * @param context コンテキスト
   * @param fileName DBファイル名
   * @param version DBバージョン
   * @param createSql テーブル作成SQL
   * @param dropSql テーブル削除SQL
   */
  public CustomSQLiteOpenHelper(Context context, String fileName, int version, String createSql, String dropSql) {
    super(context, fileName, null, version);
    mCreateSql = createSql;
    mDropSql = dropSql;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(mCreateSql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(mDropSql);
    onCreate(db);
  }
}
