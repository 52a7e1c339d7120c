/*
 * An id paired with a name, filled from JSON by Gson and passed through a Parcel as an int
 * followed by a string. The constructor and writeToParcel must use the same order. SupportConfig
 * uses it as one of the possible element types of its early programs list.
 */
package app.support.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.json.GsonHolder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NamedItem implements Parcelable {

  @Expose
  @SerializedName("id")
  private int id;
  @Expose
  @SerializedName("name")
  private String name;

  /**
   * The int is read before the string, matching the write order in writeToParcel.
   */
  protected NamedItem(Parcel in) {
    id = in.readInt();
    name = in.readString();
  }

  public static final Creator<NamedItem> CREATOR = new Creator<NamedItem>() {
    @Override
    public NamedItem createFromParcel(Parcel in) {
      return new NamedItem(in);
    }

    @Override
    public NamedItem[] newArray(int size) {
      return new NamedItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return GsonHolder.getInstance().getGson().toJson(this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
  }

}
