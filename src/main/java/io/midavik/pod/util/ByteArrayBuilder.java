/*
 * Fills a fixed-size byte buffer from chunks passed to append, then decodes it into temperature
 * readings. There are two formats: 6-byte records that carry their own pod date, or bare 2-byte
 * values that take their timestamps from the shared PodData temperature list. Pod dates are
 * seconds since midnight UTC on 1 January 2000 and are turned into Unix seconds with a shared
 * static calendar. Call getReadings only after append has filled the buffer, because unfilled
 * bytes stay zero and are decoded like real data.
 */
package io.midavik.pod.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import io.midavik.pod.model.PodData;
import io.midavik.pod.model.Reading;
import io.midavik.pod.util.codec.BufferUtils;
import io.midavik.pod.util.codec.HexEncoder;

public class ByteArrayBuilder {

    /**
     * Every call to toUnixTimestamp reuses this calendar, and each call resets all its fields
     * before adding the offset, so no state carries over between calls.
     */
    private static Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private static long minValidTs = DateUtils.getReferenceEpochSeconds();

    private byte[] buffer;
    private int position;
    private int limit;

    public ByteArrayBuilder(int length) {
        buffer = new byte[length];
        position = 0;
        limit = buffer.length - 1;
    }

    /**
     * Example: podDate 86400 gives midnight UTC on 2 January 2000, which is 946771200 Unix
     * seconds.
     */
    public static long toUnixTimestamp (int podDate) {
        UTC_CALENDAR.set(Calendar.MILLISECOND, 0);
        UTC_CALENDAR.set(Calendar.SECOND, 0);
        UTC_CALENDAR.set(Calendar.MINUTE, 0);
        UTC_CALENDAR.set(Calendar.HOUR_OF_DAY, 0);
        UTC_CALENDAR.set(Calendar.DAY_OF_MONTH, 1);
        UTC_CALENDAR.set(Calendar.MONTH, Calendar.JANUARY);
        UTC_CALENDAR.set(Calendar.YEAR, 2000);
        UTC_CALENDAR.add(Calendar.SECOND, podDate);

        long ts = UTC_CALENDAR.getTimeInMillis() / 1000;

        // Timestamps earlier than the reference epoch are only logged; they are still returned.
        if (ts < minValidTs) {
            Logger.debug("ByteArrayBuilder", "getUnixTimestamp podDate=" + podDate + ", ts=" + ts + ", MIN_VALID_TS="+ minValidTs);
        }

        return ts;
    }

    public List<Reading> getReadings(boolean hasTimestamps){
        Logger.debug("ByteArrayBuilder", "getReadings len=" + buffer.length + ", byteArray="+ HexEncoder.toHexString(buffer));

        ByteBuffer LEBuffer = BufferUtils.toByteBuffer(buffer, 0, buffer.length);

        Logger.debug("ByteArrayBuilder", "getReadings len=" + LEBuffer.capacity() + ", LEBuffer="+HexEncoder.toHexString(LEBuffer.array()));

        List<Reading> readings;
        if (!hasTimestamps) {
            // only values are sent; timestamps come from the stored temperature readings
            List<Reading> tempReadings = PodData.getInstance().tempReadings;
            // Each value takes 2 bytes, so a 10-byte buffer yields 5 values.
            int len = LEBuffer.capacity()/2;
            int diff = tempReadings.size() - len;
            // The counts can differ. With more stored readings than values, the surplus is removed
            // from the end of the shared PodData list itself: 8 stored and 5 values gives diff 3,
            // and the last 3 entries are deleted. With fewer stored readings, only that many
            // values are read. An empty buffer leaves the list untouched.
            if (tempReadings.size() != len && len > 0){

                if (tempReadings.size() > len){
                    for (int i = 0; i < diff; i++){
                        tempReadings.remove(tempReadings.size()-1);
                    }
                } else {
                    len = tempReadings.size();
                }
                Logger.debug("ByteArrayBuilder", "getReadings diff="+diff);
            }

            readings = new ArrayList<>(len);
            // Values are paired with stored timestamps starting from the newest end. Because each
            // reading is inserted at index 0, the result ends up in the same order as the stored
            // list.
            int tempReadingsIndex = tempReadings.size() - 1;

            for(int i = 0; i < len; i++){
                // Values are hundredths of a degree, so 2150 becomes 21.5.
                float temp = LEBuffer.getShort()/100.0f;
                readings.add(0, new Reading(tempReadings.get(tempReadingsIndex - i).timestamp, temp));
            }
        } else {
            // each record: 2-byte value followed by a 4-byte pod date
            int len = LEBuffer.capacity() / 6;
            readings = new ArrayList<>(len);

            // Trailing bytes that do not fill a whole 6-byte record are ignored. Each record is
            // inserted at index 0, so the last record read comes first in the result.
            for(int i = 0; i < len; i++){
                float temp = LEBuffer.getShort()/100.0f;
                long ts = toUnixTimestamp(LEBuffer.getInt());
                readings.add(0, new Reading(ts, temp));
            }
        }

        return readings;
    }

    public void append(byte[] bytes){
        // A chunk that would overflow the buffer is dropped whole rather than truncated, and
        // position does not move.
        if (bytes == null || (position + bytes.length) > buffer.length) {
            System.err.print("ByteArrayBuilder can not append bytes");
            return;
        }
        for (int i = 0; i < bytes.length; i++){
            buffer[position] = bytes[i];
            position += 1;
        }

        Logger.debug("ByteArrayBuilder", "append pos=" + position);
    }
}
