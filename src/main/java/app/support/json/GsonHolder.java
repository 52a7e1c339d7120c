package app.support.json;

import app.support.model.SupportConfig;

import c.a.c.f;
import c.a.c.g;

public class GsonHolder {

    private final f gson;
    private static volatile GsonHolder instance;

    private GsonHolder() {
        g gsonBuilder = new g();
        gsonBuilder.a(SupportConfig.class,
                new SupportConfig.SupportConfigDeserializer());
        this.gson = gsonBuilder.a();
        gson.a();
    }

    /**
     * Builds the single holder on the first call. Every later call returns that same holder and
     * its f.
     */
    public static GsonHolder getInstance() {
        if (null == instance) {
            instance = new GsonHolder();
        }
        return instance;
    }

    public f getGson() {
        return this.gson;
    }

}
