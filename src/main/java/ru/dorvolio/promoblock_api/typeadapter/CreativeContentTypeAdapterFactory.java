/*
 * Gson factory that reads and writes the CreativeContent hierarchy through a "type" field. create
 * answers only for CreativeContent itself and builds one adapter. That adapter writes a subclass
 * as its reflective JSON tree plus the type name, and reads a tree back by dispatching on that
 * name to the matching subclass adapter.
 */
package ru.dorvolio.promoblock_api.typeadapter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import ru.dorvolio.promoblock_api.data.CreativeContent;

/**
 * Reads a CreativeContent as the subclass its "type" names ("image" or "text"); other types
 * read as null, so a block with content this version does not know shows nothing.
 */
public final class CreativeContentTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Private, so instances come only from the static create.
     */
    private CreativeContentTypeAdapterFactory() {
    }

    public static TypeAdapterFactory create() {
        return new CreativeContentTypeAdapterFactory();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Null tells Gson that this factory does not handle the type, so the subclasses and every
        // other type go to other factories.
        if (type.getRawType() != CreativeContent.class) {
            return null;
        }
        final TypeAdapter<JsonElement> json = gson.getAdapter(JsonElement.class);
        // Delegate adapters skip this factory and give the plain subclass adapters. Neither
        // subclass has a type field, so that name is ignored on reading.
        final TypeAdapter<CreativeContent.Image> image = gson.getDelegateAdapter(this, TypeToken.get(CreativeContent.Image.class));
        final TypeAdapter<CreativeContent.Text> text = gson.getDelegateAdapter(this, TypeToken.get(CreativeContent.Text.class));

        return (TypeAdapter<T>) new TypeAdapter<CreativeContent>() {
            @Override
            public void write(JsonWriter out, CreativeContent value) throws IOException {
                if (value instanceof CreativeContent.Image) {
                    JsonObject object = image.toJsonTree((CreativeContent.Image) value).getAsJsonObject();
                    // The name goes in after the subclass fields so that read can pick the
                    // subclass again. For example, a Text writes text, link and type "text".
                    object.addProperty("type", "image");
                    json.write(out, object);
                } else if (value instanceof CreativeContent.Text) {
                    JsonObject object = text.toJsonTree((CreativeContent.Text) value).getAsJsonObject();
                    object.addProperty("type", "text");
                    json.write(out, object);
                } else {
                    out.nullValue();
                }
            }

            @Override
            public CreativeContent read(JsonReader in) throws IOException {
                JsonElement element = json.read(in);
                // JSON null reads as JsonNull rather than null, so it ends here as null, like any
                // array or primitive.
                if (element == null || !element.isJsonObject()) {
                    return null;
                }
                JsonElement kind = element.getAsJsonObject().get("type");
                // A missing or non-primitive type becomes the empty name, which matches no case. A
                // number such as 5 reads as "5" and also gives null.
                String name = kind != null && kind.isJsonPrimitive() ? kind.getAsString() : "";
                switch (name) {
                    case "image":
                        return image.fromJsonTree(element);
                    case "text":
                        return text.fromJsonTree(element);
                    default:
                        return null;
                }
            }
        };
    }
}
