/*
 * Holds the support screen configuration: contact details, documentation URLs, remote support
 * switches, help videos, an early programs list and five unannotated flags. GsonHolder registers
 * SupportConfigDeserializer for this type. The deserializer first parses the JSON with a plain
 * Gson, then parses earlyPrograms again as strings or as NamedItems, depending on its first
 * element. Passing the object through a Parcel depends on the constructor and writeToParcel
 * keeping the same field order and encodings.
 */
package app.support.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.support.json.GsonHolder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SupportConfig implements Parcelable {

  @Expose
  @SerializedName("logoUrl")
  private String logoUrl;
  @Expose
  @SerializedName("supportEmail")
  private String supportEmail;
  @Expose
  @SerializedName("supportContactNumber")
  private String supportContactNumber;
  @Expose
  @SerializedName("supportContactNumberAbroad")
  private String supportContactNumberAbroad;
  @Expose
  @SerializedName("faqUrl")
  private String faqUrl;
  @Expose
  @SerializedName("tcUrl")
  private String tcUrl;
  @Expose
  @SerializedName("userManualUrl")
  private String userManualUrl;
  /**
   * These Boolean fields can be null, which is why the parcel stores them as three-state bytes.
   */
  @Expose
  @SerializedName("remoteSupportEnabled")
  private Boolean remoteSupportEnabled;
  @Expose
  @SerializedName("remoteSupportConsentRequired")
  private Boolean remoteSupportConsentRequired;
  @Expose
  @SerializedName("remoteSupportShowToasts")
  private Boolean remoteSupportShowToasts;
  /**
   * The flags have no JSON annotations and are parcelled as the last five bytes.
   */
  private boolean flagOne;
  private boolean flagTwo;
  private boolean flagThree;
  private boolean flagFour;
  private boolean flagFive;

  /**
   * A raw list whose elements are Strings or NamedItems, depending on the JSON the deserializer
   * saw. It has no SerializedName annotation, so its JSON key is the field name.
   */
  @Expose
  private List earlyPrograms=null;

  public void setEarlyPrograms(List earlyPrograms) {
    this.earlyPrograms = earlyPrograms;
  }



  @Expose
  @SerializedName(value = "helpVideos")
  private List<HelpVideo> helpVideos = null;

  protected SupportConfig(Parcel in) {
    logoUrl = in.readString();
    supportEmail = in.readString();
    supportContactNumber = in.readString();
    supportContactNumberAbroad = in.readString();
    faqUrl = in.readString();
    tcUrl = in.readString();
    userManualUrl = in.readString();
    // NamedItem's class loader lets object elements be rebuilt from the parcel; strings are read
    // back as plain values.
    earlyPrograms = in.readArrayList(NamedItem.class.getClassLoader());
    byte tmpRemoteSupportEnabled = in.readByte();
    // Three states, where 0 means null, 1 means true and 2 means false. A stored 2 reads back as
    // false because 2 is not equal to 1.
    remoteSupportEnabled = tmpRemoteSupportEnabled == 0 ? null : tmpRemoteSupportEnabled == 1;
    byte tmpRemoteSupportConsentRequired = in.readByte();
    remoteSupportConsentRequired = tmpRemoteSupportConsentRequired == 0 ? null : tmpRemoteSupportConsentRequired == 1;
    byte tmpRemoteSupportShowToasts = in.readByte();
    remoteSupportShowToasts = tmpRemoteSupportShowToasts == 0 ? null : tmpRemoteSupportShowToasts == 1;
    // Matches writeTypedList; each element is rebuilt with HelpVideo.CREATOR.
    helpVideos = in.createTypedArrayList(HelpVideo.CREATOR);
    // Read after the help videos, in the same order as they are written at the end of
    // writeToParcel.
    flagOne = in.readByte() != 0;
    flagTwo = in.readByte() != 0;
    flagThree = in.readByte() != 0;
    flagFour = in.readByte() != 0;
    flagFive = in.readByte() != 0;
  }

  public static final Creator<SupportConfig> CREATOR = new Creator<SupportConfig>() {
    @Override
    public SupportConfig createFromParcel(Parcel in) {
      return new SupportConfig(in);
    }

    @Override
    public SupportConfig[] newArray(int size) {
      return new SupportConfig[size];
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
    dest.writeString(logoUrl);
    dest.writeString(supportEmail);
    dest.writeString(supportContactNumber);
    dest.writeString(supportContactNumberAbroad);
    dest.writeString(faqUrl);
    dest.writeString(tcUrl);
    dest.writeString(userManualUrl);
    // Written as values, so that plain strings and named items both come back as they were.
    dest.writeList(earlyPrograms);
    // Encodes null as 0, true as 1 and false as 2, the same three states the constructor decodes.
    dest.writeByte((byte) (remoteSupportEnabled == null ? 0 : remoteSupportEnabled ? 1 : 2));
    dest.writeByte((byte) (remoteSupportConsentRequired == null ? 0 : remoteSupportConsentRequired ? 1 : 2));
    dest.writeByte((byte) (remoteSupportShowToasts == null ? 0 : remoteSupportShowToasts ? 1 : 2));
    // Writes only the element data, with no class names, so the reader must supply
    // HelpVideo.CREATOR.
    dest.writeTypedList(helpVideos);
    dest.writeByte((byte) (flagOne ? 1 : 0));
    dest.writeByte((byte) (flagTwo ? 1 : 0));
    dest.writeByte((byte) (flagThree ? 1 : 0));
    dest.writeByte((byte) (flagFour ? 1 : 0));
    dest.writeByte((byte) (flagFive ? 1 : 0));
  }

  /**
   * Needs GsonHolder's registration to run, because plain Gson parsing alone leaves earlyPrograms
   * as whatever raw list the first pass builds.
   */
  public static class SupportConfigDeserializer implements JsonDeserializer<SupportConfig> {
    @Override
    public SupportConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

      // A new Gson is used here instead of GsonHolder's, because that one maps SupportConfig back to
      // this deserializer.
      SupportConfig config = new Gson().fromJson(json, SupportConfig.class);

      // The JSON is read a second time as an object, so that the raw earlyPrograms array can be
      // inspected.
      JsonObject jsonObject = json.getAsJsonObject();


      // earlyPrograms may hold either plain strings or named items
      if (jsonObject.has("earlyPrograms")) {

        JsonElement earlyPrograms = jsonObject.get("earlyPrograms");

        // An explicit JSON null, or an empty array at the next check, leaves earlyPrograms as the
        // first pass produced it.
        if (earlyPrograms != null && !earlyPrograms.isJsonNull()) {
          JsonArray arrayProgramElements = earlyPrograms.getAsJsonArray();

          if (arrayProgramElements.size() > 0) {

            try {

              // Throws when the elements are not strings
              JsonElement e = arrayProgramElements.get(0);
              // The returned string is never used. Only whether getAsString() throws decides the element
              // type.
              e.getAsString();
              Log.i("SupportConfig", "Elements are strings: ");

              // For example, ["a","b"] becomes an ArrayList holding the Strings a and b.
              config.setEarlyPrograms(new Gson().fromJson(arrayProgramElements, new TypeToken<ArrayList<String>>() {
              }.getType()));

            } catch (Exception e) {

              Log.i("SupportConfig", "Elements are not strings: " + e.getMessage());
              // For example, [{"id":3,"name":"x"}] becomes an ArrayList with one NamedItem whose
              // id is 3 and whose name is x.
              config.setEarlyPrograms(new Gson().fromJson(arrayProgramElements, new TypeToken<ArrayList<NamedItem>>() {
              }.getType()));

            }

          }
        }
      }


      // Returns the first-pass result, with earlyPrograms replaced only when a non-empty array was
      // present.
      return config;
    }
  }

}
