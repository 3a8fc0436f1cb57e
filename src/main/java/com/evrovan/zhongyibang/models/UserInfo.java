/*
 * Carries one user's profile (nickname, age, gender, avatar url, birthday, a main-user flag,
 * person id and constitution name, text and time) between Android components as a Parcelable.
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an object through the
 * Parcel constructor, which reads them back in that same order. Instances have only getters, so
 * the values given to either constructor are not changed afterwards by this class.
 */
package com.evrovan.zhongyibang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 用户信息
 **/
public class UserInfo implements Parcelable {
    private String nickname;
    private String age;
    private String gender;//0:male;1:female
    private String head_url;
    /**
     * The 0 default is always overwritten, since both constructors assign isMain.
     */
    private int isMain=0;
    private String personId;
    private String birthday;
    private String constitution_name;
    private String constitution_info;
    private long constitution_time;

    /**
     * Must read exactly the types and order used by writeToParcel; adding or moving a field on
     * only one side makes every later read pick up the wrong value.
     */
    public UserInfo(Parcel in){
        nickname=in.readString();
        age=in.readString();
        gender=in.readString();
        head_url=in.readString();
        isMain=in.readInt();
        personId=in.readString();
        birthday=in.readString();
        constitution_name=in.readString();
        constitution_info=in.readString();
        constitution_time=in.readLong();
    }

    public UserInfo(String nickname, String age, String gender, String head_url, int isMain, String personId, String birthday, String constitution_name, String constitution_info, long constitution_time) {
        this.nickname = nickname;
        this.age = age;
        this.gender = gender;
        this.head_url = head_url;
        this.isMain = isMain;
        this.personId = personId;
        this.birthday = birthday;
        this.constitution_name = constitution_name;
        this.constitution_info = constitution_info;
        this.constitution_time = constitution_time;

    }

    public String getBirthday() {
        return birthday;
    }

    public String getHead_url() {
        return head_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public int getIsMain() {
        return isMain;
    }

    public String getPersonId() {
        return personId;
    }

    public String getConstitution_name() {
        return constitution_name;
    }

    public String getConstitution_info() {
        return constitution_info;
    }

    public long getConstitution_time() {
        return constitution_time;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeString(age);
        dest.writeString(gender);
        dest.writeString(head_url);
        dest.writeInt(isMain);
        dest.writeString(personId);
        dest.writeString(birthday);
        dest.writeString(constitution_name);
        dest.writeString(constitution_info);
        dest.writeLong(constitution_time);
    }

    /**
     * Android looks up this public static field by the name CREATOR when unparcelling; newArray
     * serves typed array creation.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR=new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
