/*
 * Describes a help video by name, URL, caption and image. It is built from JSON through Gson and
 * passed between components as a Parcelable. The constructor must read the four strings in the
 * same order as writeToParcel writes them.
 */
package app.support.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.json.GsonHolder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HelpVideo implements Parcelable {

  @Expose
  @SerializedName("name")
  private String name;

  @Expose
  @SerializedName("url")
  private String url;

  /**
   * Has no SerializedName annotation, so Gson uses the field name itself as the JSON key.
   */
  private String caption;

  @Expose
  @SerializedName("image")
  private String image;

  /**
   * Reads in the order name, url, caption, image, which is the order writeToParcel writes them;
   * changing one order without the other swaps the field values.
   */
  protected HelpVideo(Parcel in) {
    name = in.readString();
    url = in.readString();
    caption = in.readString();
    image = in.readString();
  }

  public static final Creator<HelpVideo> CREATOR = new Creator<HelpVideo>() {
    @Override
    public HelpVideo createFromParcel(Parcel in) {
      return new HelpVideo(in);
    }

    @Override
    public HelpVideo[] newArray(int size) {
      return new HelpVideo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Renders the object as JSON through the shared Gson instance.
    return GsonHolder.getInstance().getGson().toJson(this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(url);
    dest.writeString(caption);
    dest.writeString(image);
  }

}
