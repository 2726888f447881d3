/*
 * Maps a member's relation object to the RelationGroup enums and back. write emits each enum
 * constant's name in lower case; read upper-cases each string value and looks it up, so any case
 * the server sends matches, and a value that is not a string is skipped while an unknown name
 * falls back to the enum's UNKNOWN. Keys other than the three are ignored.
 */
package com.miritec.android.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.models.gson.FamilyMember.AgeGroup;
import com.miritec.android.models.gson.FamilyMember.Gender;
import com.miritec.android.models.gson.FamilyMember.Relation;
import com.miritec.android.models.gson.FamilyMember.RelationGroup;

import java.io.IOException;
import java.util.Locale;

/**
 * A member's relation: {"relation": "...", "ageGroup": "adult"|"child", "gender": "male"|"female"},
 * any case. A missing or unknown value reads as UNKNOWN.
 */
public class RelationGroupTypeAdapter extends TypeAdapter<RelationGroup> {

    @Override
    public void write(JsonWriter out, RelationGroup value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // Locale.US keeps the case conversion independent of the device language, where a locale
        // such as Turkish would case the letter i differently and break the round trip.
        out.name("relation").value(value.relation.name().toLowerCase(Locale.US));
        out.name("ageGroup").value(value.ageGroup.name().toLowerCase(Locale.US));
        out.name("gender").value(value.gender.name().toLowerCase(Locale.US));
        out.endObject();
    }

    @Override
    public RelationGroup read(JsonReader in) throws IOException {
        RelationGroup group = new RelationGroup();
        // A non-object value is consumed and a fresh RelationGroup returned, so this read never
        // yields null.
        if (in.peek() != JsonToken.BEGIN_OBJECT) {
            in.skipValue();
            return group;
        }
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (in.peek() != JsonToken.STRING) {
                in.skipValue();
                continue;
            }
            String value = in.nextString();
            if ("relation".equals(name)) {
                group.relation = valueOf(Relation.class, value, Relation.UNKNOWN);
            } else if ("ageGroup".equals(name)) {
                group.ageGroup = valueOf(AgeGroup.class, value, AgeGroup.UNKNOWN);
            } else if ("gender".equals(name)) {
                group.gender = valueOf(Gender.class, value, Gender.UNKNOWN);
            }
        }
        in.endObject();
        return group;
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String value, E unknown) {
        try {
            // " Female " is trimmed and upper-cased to "FEMALE" and matches; for a name with no
            // constant Enum.valueOf throws IllegalArgumentException, which is caught so the given
            // fallback is returned.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return unknown;
        }
    }
}
