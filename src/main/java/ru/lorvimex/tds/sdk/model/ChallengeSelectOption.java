package ru.lorvimex.tds.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * One option of a select challenge. On the wire each option is a one-pair object such as
 * {"mobile":"**** 1234"}: the key is the name sent back, the value the text shown.
 */
public class ChallengeSelectOption implements Parcelable {
    public String name;
    public String value;

    public ChallengeSelectOption() {
    }

    @JsonAnySetter
    public void set(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<ChallengeSelectOption> CREATOR = new Creator<ChallengeSelectOption>() {
        @Override
        public ChallengeSelectOption createFromParcel(Parcel in) {
            ChallengeSelectOption option = new ChallengeSelectOption();
            option.set(in.readString(), in.readString());
            return option;
        }

        @Override
        public ChallengeSelectOption[] newArray(int size) {
            return new ChallengeSelectOption[size];
        }
    };
}
