/*
 * Gson-mapped reply describing one TV channel. Each public field is filled from the JSON key named
 * in its @SerializedName, so renaming a Java field is harmless but changing the annotation string
 * breaks parsing. Categories and rubrics arrive as nested lists, and the airing programme arrives
 * as a Telecast.
 */
package ru.cn.api.tv.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelInfo {
    @SerializedName("channelId")
    public long channelId;

    @SerializedName("title")
    public String title;

    @SerializedName("logoURL")
    public String logo;

    @SerializedName("promoURL")
    public String promo;

    @SerializedName("description")
    public String description;

    @SerializedName("ageRestriction")
    public int ageRestriction;

    @SerializedName("categories")
    public List<Category> categories;

    @SerializedName("rubrics")
    public List<Rubric> rubrics;

    @SerializedName("currentTelecast")
    public Telecast currentTelecast;

    @SerializedName("hasSchedule")
    public int hasSchedule;

    /**
     * Without a custom type adapter, Gson binds a JSON category type to a constant by the
     * constant's name, not by the number stored here; that number is only reachable through
     * getValue.
     */
    public enum CategoryType {
        PORNOGRAPHIC(1),
        EFIR(2),
        INFORM(3),
        RAZVLEK(4),
        POZNAV(5),
        DETSKIE(6),
        SPORT(7),
        FILMO(8),
        MUSIC(9),
        HD(10),
        INTERSECTIONS(11),
        REGION(12),
        DRUGIE(13);

        private int value;

        CategoryType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static final class Category {
        @SerializedName("type")
        public CategoryType type;

        @SerializedName("title")
        public String title;
    }

    public static final class Rubric {
        @SerializedName("id")
        public long id;

        @SerializedName("title")
        public String title;
    }
}
