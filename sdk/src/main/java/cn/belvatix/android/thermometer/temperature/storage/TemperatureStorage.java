/*
 * Reassembles a series of raw temperature samples that arrives as numbered BLE packets, and stores
 * temperature records through TemperatureModelDao and ActiveAndroid. analyzeOriginalData needs a
 * sequence-0 header packet first, which resets the shared buffer fields and records the packet
 * count and sample interval. Later packets append their payload, and the packet whose sequence
 * equals the count minus one attaches the bytes to the member's latest stored record. Readings
 * from the device, manual entries and server lists are saved with an upload flag of false (still
 * to send) or true (already on the server), and two converters map between the local model and the
 * server Temperature.
 */
package cn.belvatix.android.thermometer.temperature.storage;

import android.content.Context;

import cn.belvatix.android.thermometer.ble.BelvatixBLE;
import cn.belvatix.be.model.AppFlag;
import cn.belvatix.be.model.Temperature;

import com.activeandroid.ActiveAndroid;
import com.basic.util.ByteUtil;
import com.basic.util.CommonUtil;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.Arrays;
import java.util.List;

public class TemperatureStorage {

    public interface Callback {
        void doCallback(Context context,
                        int status);
    }

    /**
     * Set only when the last packet of a series arrives; the next header packet clears it again.
     */
    private boolean receiveSampleFinish = false;
    /**
     * Fixed 1024-byte reassembly buffer; a packet that would run past its end is rejected, and the
     * buffer never grows.
     */
    private byte[] sampleData = new byte[1024];
    /**
     * Number of payload bytes copied so far, which is also the write offset for the next packet.
     */
    private int sampleIndex;
    /**
     * Packet count from the header, including the header itself, so the final data packet has
     * sequence packageNum - 1.
     */
    private int packageNum;
    /**
     * Sample interval byte from the header, multiplied by 1000 when it is stored as milliseconds.
     */
    private int sampleInterval;

    public void analyzeOriginalData(int familyMemberId, byte[] data) {
        if (data == null || data.length < 2) {
            Logger.e("ble receive sample data package too short");
            return;
        }
        // Byte 0 is the sequence; byte 1 is the total packet count in a header and the payload
        // length in a data packet. Java bytes are signed, so values above 127 come out negative
        // here.
        int sequence = data[0];
        int packageNum = data[1];
        Logger.d("ble receive sample data package sequence = " + sequence + ", package data length = " + packageNum + ", receive data length = " + sampleIndex + ", original data = " + Arrays.toString(data));
        // Header packet, e.g. [0, 5, 2]: five packets (sequences 0 to 4) and an interval of 2. It
        // discards any partly received series.
        if (sequence == 0) {
            if (data.length < 3) {
                Logger.e("ble receive sample data header package too short");
                return;
            }
            receiveSampleFinish = false;
            this.packageNum = packageNum;
            this.sampleInterval = data[2];
            sampleIndex = 0;
            sampleData = new byte[1024];
            Logger.i("ble receive sample data packageNum : " + this.packageNum + ", sampleInterval : " + sampleInterval);
        } else {
            // The payload must fit after the 2-byte prefix and in the remaining buffer space; e.g.
            // a 10-byte packet can carry at most 8 bytes, and a negative length is refused.
            if (packageNum < 0 || packageNum > data.length - 2
                    || sampleIndex < 0 || sampleIndex > sampleData.length - packageNum) {
                Logger.e("ble receive sample data package length invalid : " + packageNum);
                return;
            }
            System.arraycopy(data, 2, sampleData, sampleIndex, packageNum);
            sampleIndex+=packageNum;

            // Completion is decided by the sequence number alone, not by how many data packets
            // were counted.
            if (sequence == this.packageNum - 1) {
                receiveSampleFinish = true;
                // The samples go to the member's most recent record. If there is none, nothing is
                // saved, but the bytes stay readable through getOriginalData.
                TemperatureModel bbt = TemperatureModelDao.getLast(familyMemberId);
                if (bbt == null) {
                    return;
                }
                // Trimmed copy, so only the bytes actually received are stored, not the whole
                // 1024-byte buffer.
                byte[] originalResult = new byte[sampleIndex];
                System.arraycopy(sampleData,0,originalResult,0,sampleIndex);
                bbt.setOriginalResult(originalResult);

                /* 采样的interval单位变成ms */
                bbt.setSampleIntervalMs(sampleInterval * 1000);
                // Marks the record as not yet uploaded, so the new sample data is sent again.
                bbt.setUpload(false);
                bbt.save();
                Logger.i("ble receive last bbt : " + bbt.toString());
            }
        }
    }

    public boolean isReceiveSampleFinish() {
        return receiveSampleFinish;
    }

    /**
     * Copies the received bytes and lets CommonUtil turn them into shorts; how bytes are paired is
     * decided there. The result reflects the current or last completed series.
     */
    public short[] getOriginalData() {
        byte[] originalResult = new byte[sampleIndex];
        System.arraycopy(sampleData, 0, originalResult, 0, sampleIndex);
        Logger.d("ble receive sample num = " + sampleIndex + ";sampleData = " + Arrays.toString(sampleData));
        return CommonUtil.convertByteArray2ShortArray(originalResult);
    }

    /**
     * Insert or update keyed by family member and timestamp. isAccurate chooses whether the value
     * goes into the accurate result or the real result; the other field is left unchanged.
     */
    public TemperatureModel saveTemperatureFromDevice(int userId, int familyMemberId, int result, int timestamp, boolean isAccurate, AppFlag appFlag) {
        if (TemperatureModelDao.count(familyMemberId, timestamp) > 0) {
            Logger.i("ble " + TimeUtil.getTimeInMillisShow(TimeUtil.getTimeInMillis(timestamp)) + " already exist");

            // count returned more than zero, so this lookup is expected to find the record.
            TemperatureModel temperatureModel = TemperatureModelDao.get(familyMemberId, timestamp);

            if (isAccurate)
                temperatureModel.setAccurateResult(result);
            else
                temperatureModel.setRealResult(result);

            // An existing record is flagged for upload again after each update.
            temperatureModel.setAppFlag(appFlag.getValue());
            temperatureModel.setUpload(false);
            temperatureModel.save();

            return temperatureModel;
        }

        TemperatureModel temperatureModel = new TemperatureModel(userId, familyMemberId, timestamp, 0, 0);

        if (isAccurate)
            temperatureModel.setAccurateResult(result);
        else
            temperatureModel.setRealResult(result);

        // A reading timestamped at or before the BLE connection time is marked offline and gets
        // the connection time as its create time. A later reading gets the current time from
        // TimeUtil.
        if (temperatureModel.getTimestamp() <= BelvatixBLE.getInstance().getConnectTime()) {
            temperatureModel.setOffline(true);
            temperatureModel.setCreateTime(BelvatixBLE.getInstance().getConnectTime());
        } else {
            temperatureModel.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        }


        temperatureModel.setAppFlag(appFlag.getValue());
        temperatureModel.save();

        return temperatureModel;
    }

    /**
     * Builds the server object. Result fields are narrowed from int to short, so values outside
     * -32768..32767 wrap.
     */
    public Temperature createServerTemperature(TemperatureModel bbt) {
        Temperature temperature = new Temperature();

        temperature.setAccurateResult((short) (bbt.getAccurateResult()));
        temperature.setRealResult((short) (bbt.getRealResult()));
        temperature.setEstimatedResult((short) (bbt.getEstimatedResult()));
        temperature.setRapidEstimatedResult((short) (bbt.getRapidEstimatedResult()));
        temperature.setTimestamp(bbt.getTimestamp());
        temperature.setCreateTime(bbt.getCreateTime());
        temperature.setSpecialDayStatus((short) (bbt.getSpecialDayStatus()));
        temperature.setFlag(bbt.getFlag());
        // The server id is copied only when it is positive, so a record that never got a server id
        // is sent without one.
        if (bbt.getTemperatureId() > 0) {
            temperature.setId(bbt.getTemperatureId());
        }

        // The stored raw sample bytes are sent as shorts converted by ByteUtil.
        temperature.setOriginalResult(ByteUtil.toShorts(bbt.getOriginalResult()));
        // E.g. 2000 ms fits in a short, but intervals above 32767 ms wrap to negative values.
        temperature.setSampleIntervalMs((short) (bbt.getSampleIntervalMs()));
        temperature.setTimeZone(bbt.getTimeZone());
        temperature.setFamilyMemberId(bbt.getFamilyMemberId());
        temperature.setUserId(bbt.getUserId());
        temperature.setAppFlag(bbt.getAppFlag());

        return temperature;
    }

    /**
     * Marks the record as already uploaded because it comes from the server. The raw
     * originalResult samples are not copied over.
     */
    private TemperatureModel createTemperatureModel(Temperature temperature) {
        TemperatureModel temperatureModel = new TemperatureModel();

        temperatureModel.setAccurateResult(temperature.getAccurateResult());
        temperatureModel.setRealResult(temperature.getRealResult());
        temperatureModel.setEstimatedResult(temperature.getEstimatedResult());
        temperatureModel.setRapidEstimatedResult(temperature.getRapidEstimatedResult());
        temperatureModel.setTimestamp(temperature.getTimestamp());
        temperatureModel.setCreateTime(temperature.getCreateTime());
        temperatureModel.setSpecialDayStatus(temperature.getSpecialDayStatus());
        temperatureModel.setFlag(temperature.getFlag());
        if (temperature.getId() > 0) {
            temperatureModel.setTemperatureId(temperature.getId());
        }
        temperatureModel.setSampleIntervalMs(temperature.getSampleIntervalMs());
        temperatureModel.setTimeZone(temperature.getTimeZone());
        temperatureModel.setFamilyMemberId(temperature.getFamilyMemberId());
        temperatureModel.setUserId(temperature.getUserId());
        temperatureModel.setUpload(true);
        temperatureModel.setAppFlag(temperature.getAppFlag());

        return temperatureModel;
    }

    /**
     * Records that the model has been uploaded and persists it at once.
     */
    public void updateTemperatureFlag(TemperatureModel temperatureModel) {
        temperatureModel.setUpload(true);
        temperatureModel.save();
    }

    /**
     * Replaces the whole local table with the server list in one transaction. If an exception
     * skips setTransactionSuccessful, endTransaction in finally rolls back, which also restores
     * the deleted rows. A single save returning -1 is only logged and does not abort the others.
     */
    public void saveTemperaturesFromServer(List<Temperature> temperatures) {
        ActiveAndroid.beginTransaction();
        try {
            TemperatureModelDao.deleteAll();
            for (Temperature temperature : temperatures) {
                TemperatureModel temperatureModel = createTemperatureModel(temperature);
                if (temperatureModel.save() == -1) {
                    Logger.e("error save temperature from server");
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * This and the lookups below pass straight through to TemperatureModelDao and add no logic.
     */
    public TemperatureModel getNeedUploadData() {
        return TemperatureModelDao.getNeedUploadData();
    }

    public TemperatureModel getTodayLastTemperatureModel(int familyMemberId) {
        return TemperatureModelDao.getTodayLastTemperatureModel(familyMemberId);
    }

    public List<TemperatureModel> findNormalFromLocale(int startTime, int endTime, int familyMemberId) {
        return TemperatureModelDao.findNormal(startTime, endTime, familyMemberId);
    }

    /**
     * Matches by family member and calculated timestamp. With no match, the given object is saved
     * and gets the current time if its create time is 0 or less. With a match, only the existing
     * record is changed: it takes the new real result, loses its flags, is marked manual and still
     * to upload, and the given object is not saved.
     */
    public void saveManualInput(final TemperatureModel temperature) {

        TemperatureModel bbt = TemperatureModelDao.getByCalTime(temperature.getFamilyMemberId(), temperature.getCalTimeStamp());

        if (bbt == null) {
            if (temperature.getCreateTime() <= 0) {
                temperature.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
            }
            temperature.save();
        } else {
            bbt.setRealResult(temperature.getRealResult());
            bbt.clearFlag();
            bbt.setManualInput(true);
            bbt.setUpload(false);
            bbt.save();
        }
    }

    /**
     * Only persists the object, so the caller must have set the new family id beforehand.
     */
    public void updateFamilyId(TemperatureModel temperature) {

        temperature.save();
    }

    public void updateTemperature(TemperatureModel bbt) {
        bbt.save();
    }

    /**
     * Saves all models in one transaction. A failed save (-1) is logged and does not roll back the
     * rest.
     */
    public void updateTemperatures(final List<TemperatureModel> bbts) {
        ActiveAndroid.beginTransaction();
        try {
            for (TemperatureModel bbt : bbts) {
                if (bbt.save() == -1) {
                    Logger.i("error save temperature");
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public TemperatureModel getTemperature(int familyMemberId, int timeStamp) {
        return TemperatureModelDao.get(familyMemberId, timeStamp);
    }

    public List<TemperatureModel> findNeedUploadData() {
        return TemperatureModelDao.findNeedUploadData();
    }

    public List<TemperatureModel> findAllData(int userId) {
        return TemperatureModelDao.findAllData(userId);
    }

    public int getUnUploadedDays(int familyMemberId) {
        return TemperatureModelDao.getUnUploadedDays(familyMemberId);
    }

    /**
     * The where and sort strings are passed to the DAO unchanged.
     */
    public List<TemperatureModel> getCustomList(String where, String sort) {
        return TemperatureModelDao.getCustomList(where, sort);
    }

    public List<TemperatureModel> getCustomList(String where, String sort, int size) {
        return TemperatureModelDao.getCustomList(where, sort, size);
    }

    public TemperatureModel getCustom(String where, String sort) {
        return TemperatureModelDao.getCustom(where, sort);
    }

    /**
     * Deletes every record that matches the given where clause.
     */
    public void deleteCustom(String where) {
        TemperatureModelDao.deleteCustom(where);
    }


}
