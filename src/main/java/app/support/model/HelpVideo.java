package app.support.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.json.GsonHolder;

import c.a.c.x.a_2;
import c.a.c.x.c_2;

public class HelpVideo implements Parcelable {

  @a_2
  @c_2("name")
  private String name;

  @a_2
  @c_2("url")
  private String url;

  /**
   * caption has no annotations, unlike the other fields. It is still carried by the Parcel, as the
   * third of the four strings.
   */
  private String caption;

  @a_2
  @c_2("image")
  private String image;

  /**
   * Reads the strings in the same order writeToParcel writes them: name, url, caption, image.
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
    return GsonHolder.getInstance().getGson().a(this);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(url);
    dest.writeString(caption);
    dest.writeString(image);
  }

}
