/*
 * Gson adapter that round-trips subclasses through a declared base type by wrapping each value in
 * an object with CLASSNAME, the canonical class name, and INSTANCE, the serialized fields.
 * Deserializing loads the named class, checks that it is assignable to the declared type, and
 * rebuilds the instance as that class.
 */
package name.mivitec.android.cppdroid.module;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PolymorphicAdapter<ClassName> implements JsonDeserializer<ClassName>, JsonSerializer<ClassName> {
    @Override
    public JsonElement serialize(ClassName src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject map = new JsonObject();
        map.addProperty("CLASSNAME", src.getClass().getCanonicalName());
        map.add("INSTANCE", context.serialize(src));
        return map;
    }

    @Override
    public ClassName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final String typeName = ((JsonPrimitive) jsonObject.get("CLASSNAME")).getAsString();

        final Class<?> expectedType = TypeToken.get(typeOfT).getRawType();
        final Class<?> cl;
        try {
            // Passing false for initialize keeps the named class's static initializers from
            // running before the subtype check.
            cl = Class.forName(typeName, false, PolymorphicAdapter.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e.getMessage());
        }
        // Rejects names that load but are not subtypes, e.g. CLASSNAME java.lang.String read where
        // a Module is expected.
        if (!expectedType.isAssignableFrom(cl)) {
            throw new JsonParseException("Class " + typeName + " is not a subtype of " + expectedType.getName());
        }

        return context.deserialize(jsonObject.get("INSTANCE"), cl);
    }
}
