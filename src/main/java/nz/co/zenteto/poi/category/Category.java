/*
 * Holds one POI category and moves it between three forms: server JSON through the JSON
 * constructor, Android parcels through writeToParcel and the Parcel constructor, and database rows
 * through the setters that CategoryDAO calls. The flags bitmask drives the can* and is* checks,
 * each testing one SharedConstants bit; some return true when their bit is set and others when it
 * is clear. Identity rests on the id alone: equals, hashCode and the MenuSelectable category-id
 * accessors all go through it. The localised name and subtitle getters turn null into an empty
 * string, so callers and stored rows see "" rather than null.
 */
package nz.co.zenteto.poi.category;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.zenteto.menu.MenuSelectable;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.ParcelableUtils;
import nz.co.zenteto.util.ResourceUtil;
import nz.co.zenteto.util.SharedConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class which represents a Category. A category is a set of POIs.
 */
public class Category implements Parcelable, MenuSelectable {
    private int id;
    private int parentCategoryId;
    private int iconId;
    /**
     * Bitmask tested against the SharedConstants cat_flag bits by the can* and is* methods here
     * and by the flag queries in CategoryDAO.
     */
    private int flags;
    /**
     * Sort weight; CategoryDAO lists categories by coef in descending order.
     */
    private int coef;
    private String shortName;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameZh;
    private String subtitleEn;
    private String subtitleDe;
    private String subtitleFr;
    private String subtitleZh;

    private String imageName;
    private String catAd;
    /**
     * Parsed from the JSON string in the record's "custom" field; CategoryDAO reads its for_cats
     * entry to tie facility categories to main categories.
     */
    private JSONObject custom;
    /**
     * Set only when the row comes from CategoryDAO.getCategoriesByPoiId, whose join supplies a
     * major column; otherwise it stays false.
     */
    private boolean isMajorForPoi;

    private String colorCode;

    /**
     * Set only by the JSON constructor, so it is null for categories built any other way.
     */
    private SharedConstants.ImportAction importAction;

    /**
     * Public, static and backed by an ArrayList, so the icon ids can be changed at runtime and
     * every reader sees the change.
     */
    public static List<Integer> noTintCategoryIcons = new ArrayList<>(Arrays
            .asList(10, 33, 34, 47, 48, 51, 56, 57, 58, 59, 60, 92, 128, 129, 130, 131, 132, 133, 134, 135, 138, 139,
                    143, 156, 157, 161, 162, 164, 165));

    /**
     * Used by CategoryDAO, which fills the fields through setters from a cursor row.
     */
    public Category() {

    }

    /**
     * Parses one server record. The action is read first because a DELETE record only needs its
     * id; every other field then keeps its default. A non-empty custom string that is not valid
     * JSON throws JSONException out of the constructor.
     */
    public Category(JSONObject json) throws JSONException {
        setImportAction(JSONHelper.getStringSafe(json, "action"));
        setId(JSONHelper.getIntSafe(json, "_id"));

        if (getImportAction() != SharedConstants.ImportAction.DELETE) {

            setParentCategoryId(JSONHelper.getIntSafe(json, "parent__id"));
            setIconId(JSONHelper.getIntSafe(json, "menu_icon_id"));
            setShortName(JSONHelper.getStringSafe(json, "display"));
            setSubtitleEn(JSONHelper.getStringSafe(json, "subtitle"));
            setSubtitleDe(JSONHelper.getStringSafe(json, "subtitle_de"));
            setSubtitleFr(JSONHelper.getStringSafe(json, "subtitle_fr"));
            setSubtitleZh(JSONHelper.getStringSafe(json, "subtitle_zh"));
            setNameEn(JSONHelper.getStringSafe(json, "display_full"));
            setNameDe(JSONHelper.getStringSafe(json, "display_full_de"));
            setNameFr(JSONHelper.getStringSafe(json, "display_full_fr"));
            setNameZh(JSONHelper.getStringSafe(json, "display_full_zh"));
            setCatAd(JSONHelper.getStringSafe(json, "cat_ad"));
            setImageName(JSONHelper.getStringSafe(json, "cat_image"));
            setFlags(JSONHelper.getIntSafe(json, "flags"));
            setCoef(JSONHelper.getIntSafe(json, "coef"));

            // The custom data arrives as a JSON string nested inside the record, so it is parsed a
            // second time; null or empty text leaves custom null.
            String customString = JSONHelper.getStringSafe(json, "custom");
            if (customString != null && !customString.isEmpty()) {
                setCustom(new JSONObject(customString));
            }

            setColorCode(JSONHelper.getStringSafe(json, "major_color"));
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value. custom, importAction and isMajorForPoi are not in the
     * parcel, so a copy rebuilt here has them null or false.
     */
    public Category(Parcel source) {
        id = source.readInt();
        parentCategoryId = source.readInt();
        iconId = source.readInt();

        shortName = ParcelableUtils.readString(source);
        nameEn = ParcelableUtils.readString(source);
        nameDe = ParcelableUtils.readString(source);
        nameFr = ParcelableUtils.readString(source);
        nameZh = ParcelableUtils.readString(source);

        subtitleEn = ParcelableUtils.readString(source);
        subtitleDe = ParcelableUtils.readString(source);
        subtitleFr = ParcelableUtils.readString(source);
        subtitleZh = ParcelableUtils.readString(source);

        catAd = ParcelableUtils.readString(source);
        imageName = ParcelableUtils.readString(source);

        flags = source.readInt();
        coef = source.readInt();
        // Plain readString here pairs with the plain writeString at the end of writeToParcel, not
        // with ParcelableUtils.
        colorCode = source.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(int parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getNameEn() {
        // Null becomes "" here and in the other localised name and subtitle getters, so
        // CategoryDAO stores empty text for a missing translation.
        return nameEn == null ? "" : nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameDe() {
        return nameDe == null ? "" : nameDe;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public String getNameFr() {
        return nameFr == null ? "" : nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameZh() {
        return nameZh == null ? "" : nameZh;
    }

    public void setNameZh(String nameZh) {
        this.nameZh = nameZh;
    }

    public String getSubtitleEn() {
        return subtitleEn == null ? "" : subtitleEn;
    }

    public void setSubtitleEn(String subtitleEn) {
        this.subtitleEn = subtitleEn;
    }

    public String getSubtitleDe() {
        return subtitleDe == null ? "" : subtitleDe;
    }

    public void setSubtitleDe(String subtitleDe) {
        this.subtitleDe = subtitleDe;
    }

    public String getSubtitleFr() {
        return subtitleFr == null ? "" : subtitleFr;
    }

    public void setSubtitleFr(String subtitleFr) {
        this.subtitleFr = subtitleFr;
    }

    public String getSubtitleZh() {
        return subtitleZh == null ? "" : subtitleZh;
    }

    public void setSubtitleZh(String subtitleZh) {
        this.subtitleZh = subtitleZh;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCatAd() {
        return catAd;
    }

    public void setCatAd(String catAd) {
        this.catAd = catAd;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor. The flags parameter holds Android's
        // parcel-write flags, not the category's bitmask, which is why this.flags is written
        // below.
        dest.writeInt(id);
        dest.writeInt(parentCategoryId);
        dest.writeInt(iconId);

        ParcelableUtils.write(dest, shortName);
        ParcelableUtils.write(dest, nameEn);
        ParcelableUtils.write(dest, nameDe);
        ParcelableUtils.write(dest, nameFr);
        ParcelableUtils.write(dest, nameZh);

        ParcelableUtils.write(dest, subtitleEn);
        ParcelableUtils.write(dest, subtitleDe);
        ParcelableUtils.write(dest, subtitleFr);
        ParcelableUtils.write(dest, subtitleZh);

        ParcelableUtils.write(dest, catAd);
        ParcelableUtils.write(dest, imageName);

        dest.writeInt(this.flags);
        dest.writeInt(this.coef);
        dest.writeString(colorCode);
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel; newArray creates
     * the typed array used for parcel array reads.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int getCoef() {
        return coef;
    }

    public void setCoef(int coef) {
        this.coef = coef;
    }

    /**
     * To know if the Category poi map pin icon should
     * show the Category icon or user provided dot using the given color.
     *
     * @return false if user provided dot should be shown, true otherwise
     */
    public boolean isUsePoiMapIcon() {
        // True when the use-child-icon bit is clear: flags without that bit give true, and flags
        // with it set give false.
        return (flags & SharedConstants.cat_flag_use_child_icon) != SharedConstants.cat_flag_use_child_icon;
    }

    public SharedConstants.ImportAction getImportAction() {
        return importAction;
    }

    private void setImportAction(String importAction) {
        // Matching ignores case: "UPDATE" and "update" both give UPDATE, and any other text, such
        // as "insert", gives NEW.
        if (importAction.equalsIgnoreCase("update")) {
            this.importAction = SharedConstants.ImportAction.UPDATE;
        }
        else if (importAction.equalsIgnoreCase("delete")) {
            this.importAction = SharedConstants.ImportAction.DELETE;
        }
        else {
            this.importAction = SharedConstants.ImportAction.NEW;
        }
    }

    public JSONObject getCustom() {
        return custom;
    }

    public void setCustom(JSONObject custom) {
        this.custom = custom;
    }

    public boolean isMajorForPoi() {
        return isMajorForPoi;
    }

    public void setIsMajorForPoi(boolean isMajorForPoi) {
        this.isMajorForPoi = isMajorForPoi;
    }

    /**
     *
     * @return true if the user can comment on a POI from this category
     */
    public boolean canComment () {
        // True only when the can-comment bit is set, the opposite sense to canReportProblem and
        // canEdit.
        return (flags & SharedConstants.cat_flag_can_comment) == SharedConstants.cat_flag_can_comment;
    }


    /**
     *
     * @return true if the user can report a problem for a POI from this category
     */
    public boolean canReportProblem() {
        // True when the hide-something-wrong bit is clear, so setting that bit turns the option
        // off.
        return (flags & SharedConstants.cat_flag_hide_something_wrong) != SharedConstants.cat_flag_hide_something_wrong;
    }


    /**
     *
     * @return true if the user can edit a POI from this category
     */
    public boolean canEdit() {
        // Returns true when the cat_flag_edit bit is clear and false when it is set.
        return (flags & SharedConstants.cat_flag_edit) != SharedConstants.cat_flag_edit;
    }

    public int getIconResourceId () {
        // Maps the icon id, not the category id, to a drawable through ResourceUtil.
        return ResourceUtil.getSliderIconResourceId(getIconId());
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so copies built from JSON, a parcel or a database row count as
        // the same category whenever their ids match.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Category category = (Category) o;

        if (id != category.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the id.
        return id;
    }

    @Override
    public void setCategoryId(int categoryId) {
        setId(categoryId);
    }

    @Override
    public int getCategoryId() {
        return getId();
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public boolean isAccomodationCagetory () {
        return (getFlags() & SharedConstants.cat_flag_is_accomodation) == SharedConstants.cat_flag_is_accomodation;
    }

    /**
     *
     * @return true if the Category is flagged as a business category and has a business tab
     */
    public boolean isBusinessCagetory () {
        return (getFlags() & SharedConstants.cat_flag_is_business) == SharedConstants.cat_flag_is_business;
    }

    /**
     *
     * @return true if the Category is flagged as a facility
     */
    public boolean isFacility () {
        return (getFlags() & SharedConstants.cat_flag_is_facility) == SharedConstants.cat_flag_is_facility;
    }

    public int getPlaceholderImageId() {
        // Keyed by the category id, unlike getIconResourceId, which uses iconId.
        return ResourceUtil.getPlaceholderImageId(id);
    }

    public boolean isDriveway() {
        // These categories are recognised by fixed ids rather than by a flag bit.
        return id == 205 || id == 208;
    }

    public boolean isFreeCampingArea() {
        return id == 5;
    }


}
