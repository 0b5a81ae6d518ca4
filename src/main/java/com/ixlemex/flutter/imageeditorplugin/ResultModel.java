/*
 * Holds the answer sent back over the channel: a plugin-level result code and a list of images.
 * toMap turns it into a map with "result_code" and "data" keys, the data entries being ImageModel
 * maps. It can also travel in a Parcel, with the list written and read as typed ImageModel
 * entries.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultModel implements Parcelable {

    /**
     * Plugin codes, separate from the Activity result codes; 1 means OK and 2 means cancelled.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCELED = 2;

    private final int mResultCode;
    private final List<ImageModel> mData;

    public ResultModel(int resultCode) {
        mResultCode = resultCode;
        // Without data the list is empty, so toMap still sends "data" as an empty list.
        mData = Collections.emptyList();
    }

    public ResultModel(int resultCode, List<ImageModel> data) {
        mResultCode = resultCode;
        mData = data;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public List<ImageModel> getData() {
        return mData;
    }

    /**
     * Each image is converted with ImageModel.toMap, e.g. two pages give {"result_code": 1,
     * "data": [map, map]}.
     */
    public Map<Object, Object> toMap() {
        Map<Object, Object> map = new HashMap<>(4);
        map.put("result_code", mResultCode);
        int size = mData.size();
        List<Map<Object, Object>> data = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            data.add(mData.get(i).toMap());
        }
        map.put("data", data);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultModel that = (ResultModel) o;

        if (mResultCode != that.mResultCode) return false;
        return mData != null ? mData.equals(that.mData) : that.mData == null;
    }

    @Override
    public int hashCode() {
        int result = mResultCode;
        result = 31 * result + (mData != null ? mData.hashCode() : 0);
        return result;
    }

    @SuppressWarnings("unused")
    protected ResultModel(Parcel in) {
        mResultCode = in.readInt();
        // Matches writeToParcel: the code first, then the typed list built with
        // ImageModel.CREATOR.
        mData = in.createTypedArrayList(ImageModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
        dest.writeTypedList(mData);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ResultModel> CREATOR = new Parcelable.Creator<ResultModel>() {
        @Override
        public ResultModel createFromParcel(Parcel in) {
            return new ResultModel(in);
        }

        @Override
        public ResultModel[] newArray(int size) {
            return new ResultModel[size];
        }
    };
}
