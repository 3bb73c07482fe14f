/*
 * Turns GPS fixes into text lines for the tracking server: one "#SD#" line per stored GpsEntity,
 * or many rows merged into one "#B#" line joined by '|'. Coordinates are written as degrees plus
 * decimal minutes with a hemisphere letter. The Location overloads copy an Android fix into a
 * GpsPointEntity, taking the satellite count from the fix extras.
 */
package com.prineren.gps.tracker.library.gps;

import android.location.Location;
import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.utils.UtilDate;

import java.text.DecimalFormat;
import java.util.List;

public class GpsPointConvertor {

    /**
     * Example: latitude -33.5 gives sign S, 33 whole degrees and 0.5 * 60 = 30 minutes, so "33" +
     * "30.0000" + ";S" = "3330.0000;S". Latitudes get two degree digits, longitudes three.
     */
    public static String convert(double coord, boolean latitude) {
        if (coord < -180.0 || coord > 180.0 || Double.isNaN(coord))
            throw new IllegalArgumentException("coordinate=" + coord);

        StringBuilder sb = new StringBuilder();
        String sign = latitude ? "N" : "E";
        if (coord < 0) {
            sign = latitude ? "S" : "W";
            coord = -coord;
        }

        DecimalFormat df = new DecimalFormat("00.0000##");
        DecimalFormat predf = new DecimalFormat(latitude ? "00" : "000");
        int coordInt = (int) coord;
        // Minutes stay below 60, so df always yields two integer digits and the separator sits at
        // index 2, which the append below relies on.
        String minute = df.format((coord - coordInt) * 60);

        // the decimal separator is locale dependent, force '.'
        sb.append(predf.format(coordInt))
                .append(minute.replace(minute.charAt(2), '.'))
                .append(";")
                .append(sign);

        return sb.toString();
    }

    private static String convertZeroNA(double v) {
        // Truncates toward zero, so 12.9 becomes "12" and -0.5 becomes "0".
        return String.valueOf((int) v);
    }

    /**
     * Field order is time, latitude, longitude, speed, bearing, altitude, satellites, battery and
     * GSM signal, joined by ';' and ended with CRLF; each coordinate already holds a ';' before
     * its hemisphere letter.
     */
    public static String convertToStringShortPacket(GpsEntity entity) {
        StringBuilder sb = new StringBuilder();
        sb
                .append("#SD#")
                .append(UtilDate.FORMAT.ddMMyyHHmmss(entity.time))
                .append(";")
                .append(convert(entity.latitude, true))
                .append(";")
                .append(convert(entity.longitude, false))
                .append(";")
                .append(convertZeroNA(entity.speed))
                .append(";")
                .append(convertZeroNA(entity.bearing))
                .append(";")
                .append(convertZeroNA(entity.altitude))
                .append(";")
                .append(convertZeroNA(entity.satCount))
                .append(";")
                .append(convertZeroNA(entity.battery))
                .append(";")
                .append(convertZeroNA(entity.gsmSignal))
                .append("\r\n");

        return sb.toString();
    }

    public static String convertToBlackBoxStringShortPackets(List<GpsEntity> entities) {
        StringBuilder sb = new StringBuilder();
        sb.append("#B#");

        // Each row is built as a short packet, then stripped of "#SD#" and CRLF, so two rows give
        // "#B#row1|row2" plus CRLF; an empty list gives "#B#" plus CRLF.
        String join = Stream.of(entities)
                .map(GpsPointConvertor::convertToStringShortPacket)
                .map(s -> s.replace("#SD#", ""))
                .map(s -> s.replace("\r\n", ""))
                .collect(Collectors.joining("|"));

        sb
                .append(join)
                .append("\r\n");

        return sb.toString();
    }

    public static GpsPointEntity convert(Location location) {
        Bundle extras = location.getExtras();

        int sats = 0;

        if (extras != null) {
            // Without extras, or without the "satellites" key, the count stays 0.
            sats = extras.getInt("satellites", 0);
        }

        return convert(location, sats);
    }

    public static GpsPointEntity convert(Location location, int sats) {
        GpsPointEntity point = new GpsPointEntity();

        point.setAccuracy(location.getAccuracy());
        point.setAltitude(location.getAltitude());
        point.setBearing(location.getBearing());
        point.setSpeed(location.getSpeed());
        point.setTime(location.getTime());
        point.setLatitude(location.getLatitude());
        point.setLongitude(location.getLongitude());
        // Counts of 4 or less are reported as 4, so a fix with no satellite extra also reports 4.
        point.setSatCount(sats <= 4 ? 4 : sats);

        return point;
    }

}
