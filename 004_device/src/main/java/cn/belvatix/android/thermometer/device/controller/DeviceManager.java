/*
 * Keeps one shared instance that links the thermometer's Bluetooth readings to the server and to
 * local storage. The public uploadDeviceInfo reads the serial number, versions, battery and alarm
 * through the BLE service helpers. It adds a bitmask of the user's active days, built from stored
 * DeviceActiveStatusModel rows, sends the record, then posts debug data and rewrites those rows
 * according to the result. Device addresses are looked up in the cache row first, then in the
 * DEVICE_MANAGER preferences, and saveAddress and clearAddress keep both in step. init must supply
 * both DAOs before any method that reads them, and isGC reports when either is still missing.
 */
package cn.belvatix.android.thermometer.device.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.ble.BelvatixBleDevice;
import cn.belvatix.android.thermometer.ble.model.AlarmTimeModel;
import cn.belvatix.android.thermometer.ble.utils.BatteryServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.CustomServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.DeviceInformationServiceUtil;
import cn.belvatix.android.thermometer.ble.utils.VoiceServiceUtil;
import cn.belvatix.android.thermometer.device.network.DeviceRestServerImpl;
import cn.belvatix.android.thermometer.device.network.IDeviceRestServer;
import cn.belvatix.android.thermometer.device.storage.DeviceActiveStatusModel;
import cn.belvatix.android.thermometer.device.storage.DeviceActiveStatusModelDao;
import cn.belvatix.android.thermometer.model.CacheModel;
import cn.belvatix.android.thermometer.model.dao.CacheModelDao;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.be.model.DeviceDebugInfo;
import cn.belvatix.be.model.DeviceInfo;
import cn.belvatix.be.model.DeviceType;
import cn.belvatix.be.model.FirmwareInfo;
import cn.belvatix.be.model.MobileDeviceInfo;
import cn.belvatix.be.model.device.ConnectDeviceInfo;
import cn.belvatix.be.model.device.PairDeviceInfo;
import cn.belvatix.be.model.device.UnpairDeviceInfo;
import cn.belvatix.be.model.device.UpgradeDeviceInfo;

import com.basic.util.Callback;
import com.basic.util.CommonUtil;
import com.basic.util.GsonUtil;
import com.basic.util.SharePrefsNoCacheUtil;
import com.basic.util.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class DeviceManager {
  private DeviceManager() {
  }

  /**
   * Stores the two DAOs on the shared instance; until this runs, the upload, address and
   * active-day methods that dereference them throw NullPointerException.
   */
  public void init(final DeviceActiveStatusModelDao dao, final CacheModelDao cacheModelDao) {
    this.deviceDao = dao;
    this.cacheModelDao = cacheModelDao;
  }

  /**
   * True while either DAO is unset, that is before init or after init was given a null.
   */
  public boolean isGC() {
    return this.deviceDao == null || this.cacheModelDao == null;
  }

  /**
   * Created eagerly when the class loads; with the private constructor this is the only instance.
   */
  private static DeviceManager instance = new DeviceManager();
  private final IDeviceRestServer deviceRestServer = new DeviceRestServerImpl();
  private DeviceActiveStatusModelDao deviceDao;
  private CacheModelDao cacheModelDao;
  /**
   * Name of the private SharedPreferences file for device addresses, keyed by user id plus device
   * type, or by user id alone for the two thermometer types.
   */
  private static final String DEVICE_MANAGER = "DEVICE_MANAGER";
  /**
   * Flag key recording that the server accepted the phone details, so uploadMobileDeviceInfo sends
   * them once.
   */
  private static final String CACHE_UPLOAD_MOBILE_DEVICE_INFO = "cache_upload_mobile_device_info";

  public static DeviceManager getInstance() {
    return DeviceManager.instance;
  }

  /**
   * 上传设备信息
   *
   * @param deviceInfo
   */
  private void uploadDeviceInfo(final Context context, final DeviceInfo deviceInfo, final Callback cb) {
    // Turns the REST outcome into the Callback pair: the response's success flag and message, or
    // false with the exception message when the request fails.
    this.deviceRestServer.uploadDeviceInfo(context, deviceInfo, new ICallback<Void>() {
      public void onResponse(final Void body, final Response response) {
        cb.doCallback(response.isSuccessful(), response.getMessage());
      }

      public void onFailure(final Throwable t) {
        cb.doCallback(false, t.getMessage());
      }
    });
  }

  /**
   * 上传设备调试信息
   *
   * @param deviceDebugInfo
   */
  private void putDeviceDebugInfo(final Context context, final String address, final DeviceDebugInfo deviceDebugInfo, final Callback cb) {
    // Same mapping as the private uploadDeviceInfo, for the debug-info endpoint keyed by the
    // device address.
    this.deviceRestServer.uploadDeviceDebugInfo(context, address, deviceDebugInfo, new ICallback<Void>() {
      public void onResponse(final Void body, final Response response) {
        cb.doCallback(response.isSuccessful(), response.getMessage());
      }

      public void onFailure(final Throwable t) {
        cb.doCallback(false, t.getMessage());
      }
    });
  }

  /**
   * 上传设备信息
   *
   * @param context
   * @param userId
   * @param device
   */
  public void uploadDeviceInfo(final Context context, final int userId, final BelvatixBleDevice device) {
    final String sn = DeviceInformationServiceUtil.getSN(context, device.getDeviceType());
    // Without a serial number no device record is built; only debug info is posted, and the
    // active-day rows stay unchanged.
    if (TextUtils.isEmpty(sn)) {
      this.putDeviceDebugInfo(context, this.getAddress(context, userId, device.getDeviceType()));
      return;
    }

    final DeviceInfo deviceInfo = new DeviceInfo();
    // Bitmask of active days from createData; 0 means today's status was already uploaded.
    deviceInfo.setActiveStatus(this.createData(userId));
    deviceInfo.setDeviceId(this.getAddress(context, userId, device.getDeviceType()));
    // The reported type is fixed to BASAL_THERMOMETER whatever device type was passed in.
    deviceInfo.setDeviceType(DeviceType.BASAL_THERMOMETER);
    deviceInfo.setFirmwareVersion(DeviceInformationServiceUtil.getFirmwareVersion(context, device.getDeviceType()));
    deviceInfo.setHardwareVersion(DeviceInformationServiceUtil.getHardwareVersion(context, device.getDeviceType()));
    deviceInfo.setSerialNum(sn);
    AlarmTimeModel alarmTimeModel = AlarmTimeModel.getSingle(context);
    // Alarm packed as hour * 100 + minute, so 7:05 becomes 705 and 22:30 becomes 2230.
    deviceInfo.setAlarm(alarmTimeModel.getAlarmHour() * 100 + alarmTimeModel.getAlarmMin());
    deviceInfo.setBatteryLevel(BatteryServiceUtil.getBatteryLevel(context, device.getDeviceType()));
    deviceInfo.setLastActiveTime(TimeUtil.getTimestamp(Calendar.getInstance().getTimeInMillis()));
    deviceInfo.setUserId(userId);
    this.uploadDeviceInfo(context, deviceInfo, new Callback() {
      public void doCallback(final Boolean result, final Object obj) {
        // Debug info is posted after every device upload, whatever its result.
        DeviceManager.this.putDeviceDebugInfo(context, deviceInfo.getDeviceId());
        // A zero status means today is already stored as uploaded, so the rows are not touched
        // again.
        if (deviceInfo.getActiveStatus() <= 0) {
          return;
        }

        if (result) {
          // Once the server holds the mask, stored history is dropped and only today's row is
          // kept, marked uploaded; tomorrow's mask then starts from it, giving (1 << 1) + 1 = 3.
          DeviceManager.this.deviceDao.deleteAll(userId);
          DeviceManager.this.saveDeviceActiveStatusModel(userId, true);
        } else {
          // On failure today's row is added as not uploaded unless one exists, so today stays in
          // the next mask and a later call sends it again.
          final DeviceActiveStatusModel todayModel = DeviceManager.this.deviceDao.getToday(userId, TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis())));
          if (todayModel == null) {
            DeviceManager.this.saveDeviceActiveStatusModel(userId, false);
          }
        }
      }
    });
  }

  /**
   * 上报日志
   *
   * @param context
   * @param address
   */
  private void putDeviceDebugInfo(final Context context, final String address) {
    // Parses the debug JSON held by CustomServiceUtil; a report is sent only when it counts at
    // least one restart.
    final DeviceDebugInfo deviceDebugInfo = GsonUtil.getGson().fromJson(CustomServiceUtil.getDeviceInfo(), DeviceDebugInfo.class);
    if (deviceDebugInfo.getRestartTimes() <= 0) {
      return;
    }
    deviceDebugInfo.setDeviceId(address);
    deviceDebugInfo.setInsertTime(TimeUtil.getTimestamp(Calendar.getInstance().getTimeInMillis()));
    // The send result is ignored; nothing is retried or stored.
    this.putDeviceDebugInfo(context, address, deviceDebugInfo, new Callback() {
      public void doCallback(final Boolean result, final Object obj) {

      }
    });
  }

  /**
   * 清空earmo计算后的室温
   */
  public void clearEarmoIndoorTemperature() {
    CustomServiceUtil.clearEarmoIndoorTemperature();
  }

  /**
   * 保存设备活动状态model
   *
   * @param userId
   * @param flag   服务器上传结果 true:成功，false:失败
   */
  private void saveDeviceActiveStatusModel(final int userId, final boolean flag) {
    final DeviceActiveStatusModel deviceActiveStatusModel = new DeviceActiveStatusModel();
    deviceActiveStatusModel.setUserId(userId);

    // Each row stands for one calendar day: its time is the start of today as a timestamp, the
    // same key getToday looks up.
    final long timeLong = TimeUtil.getDateBeginTimeInMillis(Calendar.getInstance().getTimeInMillis());
    final int time = TimeUtil.getTimestamp(timeLong);
    deviceActiveStatusModel.setActiveTime(time);
    deviceActiveStatusModel.setUpload(flag);
    this.deviceDao.insert(deviceActiveStatusModel);
  }


  /**
   * 获取连接地址
   *
   * @param context
   * @return
   */
  public String getAddress(final Context context, final int userId, final DeviceType deviceType) {
    // Lookup order: the cache row's device id, then the key of the user id followed by the device
    // type's string form, then, for the two thermometer types only, the key of the user id alone.
    // Returns an empty string when nothing is stored.
    final CacheModel cacheModel = this.cacheModelDao.get();
    String address = null;
    if (cacheModel != null) {
      address = cacheModel.getDeviceId();
    }
    if (TextUtils.isEmpty(address)) {
      final SharedPreferences prefs = context.getSharedPreferences(DeviceManager.DEVICE_MANAGER, Context.MODE_PRIVATE);
      address = prefs.getString(String.valueOf(userId) + deviceType, "");
    }
    if (TextUtils.isEmpty(address)) {
      if (deviceType == DeviceType.BASAL_THERMOMETER || deviceType == DeviceType.SMARTTHERMO) {
        final SharedPreferences prefs = context.getSharedPreferences(DeviceManager.DEVICE_MANAGER, Context.MODE_PRIVATE);
        address = prefs.getString(String.valueOf(userId), "");
      }
    }
    return address;
  }


  public void saveAddress(final Context context, final int userId, final String deviceAddress, final DeviceType deviceType) {
    final SharedPreferences prefs = context.getSharedPreferences(DeviceManager.DEVICE_MANAGER, Context.MODE_PRIVATE);
    final SharedPreferences.Editor edit = prefs.edit();
    // Writes the per-type key; for thermometer types the user-id-only key is removed, so
    // getAddress stops falling back to it.
    edit.putString(String.valueOf(userId) + deviceType, deviceAddress);
    if (deviceType == DeviceType.BASAL_THERMOMETER || deviceType == DeviceType.SMARTTHERMO) {
      edit.remove(String.valueOf(userId));
    }
    edit.apply();
  }

  public void clearAddress(final Context context, final int userId, final DeviceType deviceType) {
    // The cache row is blanked first because getAddress reads it before the preferences; otherwise
    // the cleared address would still be returned. This clears it for every device type.
    this.clearOldAddress();
    final SharedPreferences prefs = context.getSharedPreferences(DeviceManager.DEVICE_MANAGER, Context.MODE_PRIVATE);
    final SharedPreferences.Editor edit = prefs.edit();
    edit.remove(String.valueOf(userId) + deviceType);
    if (deviceType == DeviceType.BASAL_THERMOMETER || deviceType == DeviceType.SMARTTHERMO) {
      edit.remove(String.valueOf(userId));
    }
    edit.apply();
  }

  public void clearOldAddress() {
    final CacheModel cacheModel = this.cacheModelDao.get();
    if (cacheModel != null) {
      // Blanks only the device id and writes the row back; with no cache row nothing happens.
      cacheModel.setDeviceId("");
      this.cacheModelDao.update(cacheModel);
    }
  }

  /**
   * 获取设备固件版本号
   *
   * @param context
   * @return
   */
  public String getDeviceFirmwareVersion(final Context context, final DeviceType deviceType) {
    return DeviceInformationServiceUtil.getFirmwareVersion(context, deviceType);
  }

  /**
   * 设置音量
   *
   * @param context
   * @param gear
   */
  public void setVoiceLevel(final Context context, final int gear, final DeviceType deviceType) {
    VoiceServiceUtil.setVoiceLevel(context, gear, deviceType);
  }

  /**
   * 获取音量
   *
   * @param context
   * @return
   */
  public int getVoiceLevel(final Context context, final DeviceType deviceType) {
    return VoiceServiceUtil.getVoiceLevel(context, deviceType);
  }

  /**
   * 获取电量
   *
   * @param context
   * @return
   */
  public int getBatteryLevel(final Context context, final DeviceType deviceType) {
    return BatteryServiceUtil.getBatteryLevel(context, deviceType);
  }

  /**
   * 获取体重模块电量
   *
   * @param context
   * @return
   */
  public int getWeightBatteryLevel(final Context context) {
    return BatteryServiceUtil.getWeightBatteryLevel(context);
  }

  /**
   * 获取电量时间戳
   *
   * @param context
   * @return
   */
  public int getBatteryTime(final Context context, final DeviceType deviceType) {
    return BatteryServiceUtil.getBatteryTimestamp(context, deviceType);
  }

  /**
   * 从服务器上获取固件
   *
   * @param context
   * @param firmwareInfo
   * @param cb
   */
  public void getFirmwareFromServer(final Context context, final FirmwareInfo firmwareInfo, final Callback cb) {
    // An empty download address fails at once with a null result and no request; otherwise the
    // Callback goes straight to the REST layer.
    if (TextUtils.isEmpty(firmwareInfo.getDownloadAddress())) {
      cb.doCallback(false, null);
      return;
    }
    this.deviceRestServer.getFirmware(context, firmwareInfo.getDownloadAddress(), cb);
  }

  /**
   * Builds the active-days bitmask, where bit 0 is today and bit n is n days earlier. Returns 0 if
   * today's row is already uploaded, and 1 with no stored rows. Example, if getList yields rows
   * oldest first: rows for day 0 and day 2, today day 5; day 2 gives (1 << 2) + 1 = 5, today gives
   * (5 << 3) + 1 = 41, binary 101001, setting bits 0, 3 and 5.
   */
  private int createData(final int userId) {
    final DeviceActiveStatusModel todayModel = this.deviceDao.getToday(userId, TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis())));
    if (todayModel != null && todayModel.getUpload()) {
      return 0;
    }

    DeviceActiveStatusModel lastActive = this.deviceDao.getFirst(userId);
    int data = 1;
    if (lastActive != null) {
      final List<DeviceActiveStatusModel> deviceActiveStatusModelList = this.deviceDao.getList(userId);
      if (deviceActiveStatusModelList != null) {
        for (final DeviceActiveStatusModel deviceActiveStatusModel : deviceActiveStatusModelList) {
          // The starting row is skipped so it is not counted twice, since a zero-day shift would
          // just add 1.
          if (deviceActiveStatusModel.getModelId() != lastActive.getModelId()) {
            final int currentTime = deviceActiveStatusModel.getActiveTime();
            data = this.leftMove(currentTime, lastActive.getActiveTime(), data);
          }
          lastActive = deviceActiveStatusModel;
        }
        // The final shift measures from the last stored day to the start of today, so today always
        // sets bit 0; a record of today's, left by a failed upload, has set it already.
        if (todayModel == null) {
          final int currentTime = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(Calendar.getInstance().getTimeInMillis()));
          data = this.leftMove(currentTime, lastActive.getActiveTime(), data);
        }
      }
    }
    return data;
  }

  private int leftMove(final int current, final int last, final int data) {
    // Shifts the mask left by the days between the two timestamps and sets the new lowest bit for
    // current; from 1 with a 2-day gap the result is 5.
    final int dis = TimeUtil.daysBetween(current, last);
    return (data << dis) + 1;
  }

  public void uploadMobileDeviceInfo(final Context context, final int appFlag) {
    // Runs only until the server has accepted the phone details once; the flag is set just on a
    // successful response, so a failed upload is tried again on the next call.
    final boolean flag = SharePrefsNoCacheUtil.getInstance().getBoolean(DeviceManager.CACHE_UPLOAD_MOBILE_DEVICE_INFO, false);
    if (flag) {
      return;
    }

    final MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
    mobileDeviceInfo.setAppFlag(appFlag);
    mobileDeviceInfo.setAppChannel(CommonUtil.getAppChannel(context));
    mobileDeviceInfo.setAppVersion(CommonUtil.getVersionName(context));
    mobileDeviceInfo.setCarrier(CommonUtil.getProvidersName(context));
    mobileDeviceInfo.setInsertTimestamp(TimeUtil.getTimestamp(System.currentTimeMillis()));
    mobileDeviceInfo.setPhoneId(CommonUtil.getInstanceID(context));
    mobileDeviceInfo.setPhoneOSVersion(CommonUtil.getPhoneOSVersion());
    mobileDeviceInfo.setPhoneType(CommonUtil.getPhoneType());
    this.deviceRestServer.uploadMobileDeviceInfo(context, mobileDeviceInfo, new ICallback<Void>() {
      public void onResponse(final Void body, final Response response) {
        if (response.isSuccessful()) {
          SharePrefsNoCacheUtil.getInstance().setBoolean(DeviceManager.CACHE_UPLOAD_MOBILE_DEVICE_INFO, true);
        }
      }

      public void onFailure(final Throwable t) {
      }
    });
  }

  /**
   * Reports pairing to the server; success and failure are both ignored, so callers get no result.
   */
  public void pair(final Context context, final String deviceId, final PairDeviceInfo deviceInfo) {
    this.deviceRestServer.pair(context, deviceId, deviceInfo, new ICallback<Void>() {
      public void onResponse(final Void result, final Response response) {
      }

      public void onFailure(final Throwable t) {
      }
    });
  }

  /**
   * Same fire-and-forget report as pair, for a connection.
   */
  public void connect(final Context context, final String deviceId, final ConnectDeviceInfo deviceInfo) {
    this.deviceRestServer.connect(context, deviceId, deviceInfo, new ICallback<Void>() {
      public void onResponse(final Void result, final Response response) {
      }

      public void onFailure(final Throwable t) {
      }
    });
  }

  /**
   * Same fire-and-forget report as pair, for an unpairing.
   */
  public void unpair(final Context context, final String deviceId, final UnpairDeviceInfo deviceInfo) {
    this.deviceRestServer.unpair(context, deviceId, deviceInfo, new ICallback<Void>() {
      public void onResponse(final Void result, final Response response) {
      }

      public void onFailure(final Throwable t) {
      }
    });
  }

  /**
   * Same fire-and-forget report as pair, for a firmware upgrade.
   */
  public void upgrade(final Context context, final String deviceId, final UpgradeDeviceInfo deviceInfo) {
    this.deviceRestServer.upgrade(context, deviceId, deviceInfo, new ICallback<Void>() {
      public void onResponse(final Void result, final Response response) {
      }

      public void onFailure(final Throwable t) {
      }
    });
  }
}
