package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * Gson set up for the app's files and the sync server's answers: adapters registered with
 * registerAdapter apply to the Gson that create builds and to fromJson.
 */
public class JsonMapper {
    private final GsonBuilder builder = new GsonBuilder();

    public void registerAdapter(Type type, Object typeAdapter) {
        builder.registerTypeAdapter(type, typeAdapter);
    }

    public Gson create() {
        return builder.create();
    }

    public <T> T fromJson(String json, Class<T> type) {
        return create().fromJson(json, type);
    }
}
