package com.velranor.android.SakuraKaika.utils;

/**
 * 座標計算
 */
public class Coords {
    static final double WGS84_A = 6378137.0; //長半径
    static final double WGS84_E2 = 0.00669437999019758; //第一離心率の二乗
    static final double WGS84_MNUM = WGS84_A * (1 - WGS84_E2); //子午線曲率半径の分子

    /**
     * ヒュベニの公式による2点間の距離（メートル）
     * @param lat1 緯度1（度）
     * @param lng1 経度1（度）
     * @param lat2 緯度2（度）
     * @param lng2 経度2（度）
     * @return 距離（メートル）
     */
    public static double calcDistHubeny(double lat1, double lng1, double lat2, double lng2) {
        double dy = Math.toRadians(lat1 - lat2);
        double dx = Math.toRadians(lng1 - lng2);
        double p = Math.toRadians((lat1 + lat2) / 2);
        double sin = Math.sin(p);
        double w = Math.sqrt(1 - WGS84_E2 * sin * sin);
        double m = WGS84_MNUM / (w * w * w);
        double n = WGS84_A / w;
        double dym = dy * m;
        double dxn = dx * n * Math.cos(p);
        return Math.sqrt(dym * dym + dxn * dxn);
    }
}
