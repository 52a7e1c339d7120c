package app.support.json;

import app.support.model.SupportConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder {

    private final Gson gson;
    private static volatile GsonHolder instance;

    private GsonHolder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(SupportConfig.class,
                new SupportConfig.SupportConfigDeserializer());
        this.gson = gsonBuilder.create();
    }

    /**
     * Builds the single holder on the first call. Every later call returns that same holder and
     * its Gson.
     */
    public static GsonHolder getInstance() {
        if (null == instance) {
            instance = new GsonHolder();
        }
        return instance;
    }

    public Gson getGson() {
        return this.gson;
    }

}
