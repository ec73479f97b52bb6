/*
 * Keeps one Doctor in memory and mirrors it as JSON in the private preferences file "doctor",
 * stored under a key of the same name. getDoctor loads the cache lazily from preferences.
 * saveDoctor replaces the value, and updateDoctor merges into it before saving. clearDoctor
 * empties both the cache and the stored entry.
 */
package cn.belvatix.android.thermometer.user.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.belvatix.be.model.Doctor;

import com.google.gson.Gson;

public class DoctorStorage {
    /**
     * Null means the doctor has not been loaded yet, or has been cleared.
     */
    private static Doctor singleDoctor = null;
    private static Gson gson = new Gson();
    private final static String DOCTOR_SHARED = "doctor";

    /**
     * 存储Doctor对象
     *
     * @param context
     * @param doctor
     */
    public static void saveDoctor(Context context, Doctor doctor) {
        // The caller's own object becomes the cached value, so later changes to it show up in
        // getDoctor until the next load.
        singleDoctor = doctor;
        SharedPreferences sharedPreferences = context.getSharedPreferences(DOCTOR_SHARED, Context.MODE_PRIVATE);
        String doctorString = gson.toJson(doctor);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DOCTOR_SHARED, doctorString);

        // commit writes to disk synchronously before returning.
        editor.commit();
    }

    /**
     * 更新Doctor的属性值
     *
     * @param context
     * @param newDoctor
     */
    public static void updateDoctor(Context context, Doctor newDoctor) {
        // Load first so the merge starts from the stored values. getDoctor never leaves this null,
        // so the setters below always have a target.
        if (singleDoctor == null) {
            singleDoctor = getDoctor(context);
        }

        // Zero, null or empty counts as "no change", so these merges can set fields but never
        // blank them. For example, a newDoctor that has only a title changes just the title, and
        // then the whole doctor is saved again.
        if (newDoctor.getId() != 0) {
            singleDoctor.setId(newDoctor.getId());
        }

        if (!TextUtils.isEmpty(newDoctor.getName())) {
            singleDoctor.setName(newDoctor.getName());
        }

        if (newDoctor.getGender() != null) {
            singleDoctor.setGender(newDoctor.getGender());
        }

        if (newDoctor.getPhoneNo() != 0l) {
            singleDoctor.setPhoneNo(newDoctor.getPhoneNo());
        }

        if (!TextUtils.isEmpty(newDoctor.getOrganization())) {
            singleDoctor.setOrganization(newDoctor.getOrganization());
        }

        if (!TextUtils.isEmpty(newDoctor.getTitle())) {
            singleDoctor.setTitle(newDoctor.getTitle());
        }

        if (!TextUtils.isEmpty(newDoctor.getIntroduction())) {
            singleDoctor.setIntroduction(newDoctor.getIntroduction());
        }

        if (newDoctor.getUserId() != 0) {
            singleDoctor.setUserId(newDoctor.getUserId());
        }

        if (!TextUtils.isEmpty(newDoctor.getDepartment())) {
            singleDoctor.setDepartment(newDoctor.getDepartment());
        }

        if (newDoctor.getLevel() != 0) {
            singleDoctor.setLevel(newDoctor.getLevel());
        }

        saveDoctor(context, singleDoctor);
    }

    /**
     * 获取服务器的Doctor
     *
     * @param context
     * @return
     */
    public static Doctor getDoctor(Context context) {
        if (singleDoctor == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DOCTOR_SHARED, Context.MODE_PRIVATE);
            String doctorString = sharedPreferences.getString(DOCTOR_SHARED, null);

            singleDoctor = gson.fromJson(doctorString, Doctor.class);
        }

        // When nothing is stored or nothing parses, a blank Doctor is cached and returned, so
        // callers never get null. This blank Doctor is not written to preferences.
        if (singleDoctor == null) {
            singleDoctor = new Doctor();
        }

        return singleDoctor;
    }

    /**
     * 清除Doctor信息
     *
     * @param context
     */

    public static void clearDoctor(Context context) {
        singleDoctor = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(DOCTOR_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing writes an empty string rather than removing the key.
        editor.putString(DOCTOR_SHARED, "");
        editor.commit();

    }


}
