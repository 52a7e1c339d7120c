/*
 * Checks that the shared Gson from GsonHolder reads release and support-config JSON into RomInfo,
 * SupportConfig and HelpVideo. It also checks that each object is unchanged after being written to
 * an Android Parcel and read back through its CREATOR. Sameness is judged only by comparing
 * toString output, so these tests rely on toString reflecting every field that matters.
 * Robolectric's runner supplies the working Parcel.
 */
package app.support.json;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.model.HelpVideo;
import app.support.model.RomInfo;
import app.support.model.SupportConfig;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GsonHolderTest {

    /**
     * One instance per test object, taken from the holder, so the tests exercise whatever adapters
     * the holder has registered.
     */
    private final Gson gson = GsonHolder.getInstance().getGson();

    /**
     * Writes with flags 0 and reads into a new object through the creator. The parcel is recycled
     * in the finally block even when reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data. Without this rewind,
            // createFromParcel would start reading past everything that was written.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void romInfoReadsForceAndWipeAndSurvivesAParcel() {
        // The JSON keys "force" and "wipe" are the ones that must drive isForceUpdate and
        // isWipeData. The status 5 must come back as an Integer.
        RomInfo release = gson.fromJson("{\"status\":5,\"build\":\"b\",\"path\":\"http://h/DB-J2.zip\","
                + "\"releaseNotes\":\"n\",\"buildNumber\":\"DB-J2\",\"force\":true,\"wipe\":true}", RomInfo.class);
        assertTrue(release.isForceUpdate());
        assertTrue(release.isWipeData());
        assertEquals(Integer.valueOf(5), release.getStatus());

        // Compares the whole object through toString, since the models are only compared that way
        // here.
        assertEquals(release.toString(), roundTrip(release, RomInfo.CREATOR).toString());
        // Only buildNumber is given, so status must stay null rather than 0 and both flags must be
        // false. This must hold even after the parcel trip, so the parcel format has to carry a
        // missing status.
        RomInfo bare = roundTrip(gson.fromJson("{\"buildNumber\":\"DB-J3\"}", RomInfo.class), RomInfo.CREATOR);
        assertEquals(null, bare.getStatus());
        assertFalse(bare.isForceUpdate() || bare.isWipeData());
        assertEquals("DB-J3", bare.getBuildNumber());
    }

    @Test
    public void earlyProgramsAreReadAsStringsOrAsNamedItems() {
        // earlyPrograms given as a plain array of strings must be written back in toString in the
        // same form and order.
        SupportConfig strings = gson.fromJson("{\"faqUrl\":\"f\",\"earlyPrograms\":[\"news\",\"sport\"]}", SupportConfig.class);
        // The message argument prints the actual toString when the check fails.
        assertTrue(strings.toString(), strings.toString().contains("\"earlyPrograms\":[\"news\",\"sport\"]"));
        assertEquals(strings.toString(), roundTrip(strings, SupportConfig.CREATOR).toString());

        // As plain maps the id would come back as 1.0.
        SupportConfig named = gson.fromJson("{\"earlyPrograms\":[{\"id\":1,\"name\":\"news\"}]}", SupportConfig.class);
        assertTrue(named.toString(), named.toString().contains("\"earlyPrograms\":[{\"id\":1,\"name\":\"news\"}]"));
    }

    @Test
    public void supportConfigSurvivesAParcel() {
        // Mixes booleans, an earlyPrograms array of objects and a helpVideos array, so the parcel
        // trip covers nested lists of both kinds.
        SupportConfig config = gson.fromJson("{\"logoUrl\":\"l\",\"supportEmail\":\"e\",\"remoteSupportEnabled\":false,"
                + "\"remoteSupportShowToasts\":true,\"earlyPrograms\":[{\"id\":2,\"name\":\"kids\"}],"
                + "\"helpVideos\":[{\"name\":\"v\",\"url\":\"u\",\"image\":\"i\"}]}", SupportConfig.class);
        assertEquals(config.toString(), roundTrip(config, SupportConfig.CREATOR).toString());
        // HelpVideo is also round-tripped on its own through its own CREATOR.
        HelpVideo video = gson.fromJson("{\"name\":\"v\",\"url\":\"u\",\"image\":\"i\"}", HelpVideo.class);
        assertEquals(video.toString(), roundTrip(video, HelpVideo.CREATOR).toString());
    }
}
