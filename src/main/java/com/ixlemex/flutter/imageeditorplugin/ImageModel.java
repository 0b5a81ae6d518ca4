/*
 * Describes one page image with four strings: id, file path, thumbnail path and name. It moves in
 * three forms: a JSON object from the channel (fromMap), a map sent back to Flutter (toMap) and a
 * Parcel for passing between activities. Equality and hashing cover all four fields and accept
 * nulls.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageModel implements Parcelable {

    private final String mId;
    private final String mPath;
    private final String mThumbnailPath;
    private final String mName;

    /**
     * Only id is marked nullable; a null id is what isUnsaved reports.
     */
    public ImageModel(@Nullable String id, String path, String thumbnailPath, String name) {
        mId = id;
        mPath = path;
        mThumbnailPath = thumbnailPath;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public String getName() {
        return mName;
    }

    /**
     * True when there is no id.
     */
    public boolean isUnsaved() {
        return mId == null;
    }

    /**
     * Keys match those fromMap reads, so a map sent to Flutter can be read back after JSON
     * encoding.
     */
    public Map<Object, Object> toMap() {
        Map<Object, Object> map = new HashMap<>(4);
        map.put("id", mId);
        map.put("path", mPath);
        map.put("thumbnailPath", mThumbnailPath);
        map.put("name", mName);
        return map;
    }

    /**
     * Each of the four keys must be present; a missing one makes getString throw.
     */
    public static ImageModel fromMap(JSONObject object) throws JSONException {
        return new ImageModel(object.getString("id"), object.getString("path"),
                object.getString("thumbnailPath"), object.getString("name"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageModel that = (ImageModel) o;

        // Each field compares null-safely: two nulls are equal, and null against a value is not.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mPath != null ? !mPath.equals(that.mPath) : that.mPath != null) return false;
        if (mThumbnailPath != null ? !mThumbnailPath.equals(that.mThumbnailPath) : that.mThumbnailPath != null)
            return false;
        return mName != null ? mName.equals(that.mName) : that.mName == null;
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        result = 31 * result + (mThumbnailPath != null ? mThumbnailPath.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ImageModel{" +
                "mId='" + mId + '\'' +
                ", mPath='" + mPath + '\'' +
                ", mThumbnailPath='" + mThumbnailPath + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }

    @SuppressWarnings("unused")
    protected ImageModel(Parcel in) {
        mId = in.readString();
        mPath = in.readString();
        mThumbnailPath = in.readString();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPath);
        dest.writeString(mThumbnailPath);
        dest.writeString(mName);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ImageModel> CREATOR = new Parcelable.Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
