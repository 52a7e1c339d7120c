/*
 * Holds a ROM update description (status, build, path, release notes, build number, and whether to
 * force the update or wipe data), filled from JSON by Gson and passed on as a Parcelable. The
 * parcel constructor must read the fields in exactly the order writeToParcel writes them. A
 * nullable status needs an extra presence byte in the parcel.
 */
package app.support.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RomInfo implements Parcelable {

  /***
   * A model class for holding of rom info
   ***/
  @Expose
  @SerializedName("status")
  private Integer status;

  @Expose
  @SerializedName("build")
  private String build;

  @Expose
  @SerializedName("path")
  private String path;

  @Expose
  @SerializedName("releaseNotes")
  private String releaseNotes;

  @Expose
  @SerializedName("buildNumber")
  private String buildNumber;

  @Expose
  @SerializedName("force")
  private boolean forceUpdate;

  @Expose
  @SerializedName("wipe")
  private boolean wipeData;

  /**
   * An empty no-argument constructor lets Gson and other callers create an instance and fill its
   * fields afterwards.
   */
  public RomInfo() {

  }

  protected RomInfo(Parcel in) {
    // A presence byte comes first: 0 leaves status null and no int is read; any other value means
    // an int follows. For example, the bytes 1 and then 200 give status 200.
    status = in.readByte() == 0 ? null : in.readInt();
    build = in.readString();
    path = in.readString();
    releaseNotes = in.readString();
    buildNumber = in.readString();
    // Booleans travel as single bytes, and any nonzero byte reads back as true.
    forceUpdate = in.readByte() != 0;
    wipeData = in.readByte() != 0;
  }

  public static final Creator<RomInfo> CREATOR = new Creator<RomInfo>() {
    @Override
    public RomInfo createFromParcel(Parcel in) {
      return new RomInfo(in);
    }

    @Override
    public RomInfo[] newArray(int size) {
      return new RomInfo[size];
    }
  };

  /**
   * The only setter, so after parsing, path is the one field callers can replace.
   */
  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public String getPath() {
    return path;
  }

  public String getReleaseNotes() {
    return releaseNotes;
  }

  public Integer getStatus() {
    return status;
  }

  public boolean isForceUpdate() {
    return forceUpdate;
  }

  public boolean isWipeData() {
    return wipeData;
  }

  @Override
  public String toString() {
    // Built by hand, unlike the other models, which render JSON through Gson.
    return "Rom{" +
            "status=" + status +
            ", build='" + build + '\'' +
            ", path='" + path + '\'' +
            ", releaseNotes='" + releaseNotes + '\'' +
            ", buildNumber='" + buildNumber + '\'' +
            ", forceUpdate=" + forceUpdate +
            ", wipeData=" + wipeData +
            '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null status writes only the 0 byte, so the reader must not try to read an int after it.
    if (status == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(status);
    }
    dest.writeString(build);
    dest.writeString(path);
    dest.writeString(releaseNotes);
    dest.writeString(buildNumber);
    dest.writeByte((byte) (forceUpdate ? 1 : 0));
    dest.writeByte((byte) (wipeData ? 1 : 0));
  }
}
