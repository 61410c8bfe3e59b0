/*
 * Holds the parameters of a point-of-interest search (term, chosen categories with a default
 * fallback, location, country selection, result limit and SIMPLE or COMPLEX type) and runs it
 * through a SearchTask on the AsyncTask thread pool. Calling execute cancels any task this object
 * started before, so only the newest run can reach the callback. The object is Parcelable so the
 * parameters can travel in a Bundle or Intent; the callback and running task are not written, so a
 * restored Search needs setCallback before execute. writeToParcel and the Parcel constructor must
 * read and write fields in the same order.
 */
package nz.co.zenteto.search;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.category.Category;

public class Search implements Parcelable {
    /**
     * Not parcelled; SearchTask reads it once when its background work starts.
     */
    private SearchTaskCallback callback;
    private SearchTask searchTask;
    /**
     * Starts empty and is stored trimmed by setSearchTerm.
     */
    private String searchTerm = "";
    /**
     * An empty list means "search the default category", as getCategoriesToSearch shows;
     * addCategory keeps it free of duplicates.
     */
    private List<Category> categories = new ArrayList<>();
    private Location location;

    private Category defaultCategory;

    /**
     * Applied by the field initializer for the no-argument and Parcel constructors, and again
     * explicitly by the four-argument constructor.
     */
    private final int DEFAULT_RESULT_LIMIT = 100;
    private int resultLimit = DEFAULT_RESULT_LIMIT;

    /**
     * May stay null; Parcel.writeStringList and createStringArrayList carry a null list through as
     * null.
     */
    private List<String> countriesSelection;

    private SearchType type;

    public enum SearchType {
        SIMPLE, COMPLEX
    }

    public interface SearchTaskCallback {
        void searchTaskComplete(List<PointOfInterest> pointOfInterests);
    }

    public Search() {

    }

    public void setCallback(SearchTaskCallback callback) {
        this.callback = callback;
    }

    public SearchTaskCallback getCallback() {
        return callback;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; callback and searchTask stay
     * null in the restored object.
     */
    protected Search(Parcel in) {
        searchTerm = in.readString();
        categories = in.createTypedArrayList(Category.CREATOR);
        location = in.readParcelable(Location.class.getClassLoader());
        defaultCategory = in.readParcelable(Category.class.getClassLoader());
        countriesSelection = in.createStringArrayList();
        resultLimit = in.readInt();

        int tmpType = in.readInt();
        // -1 marks a null type, any other value is an index into SearchType.values(), so
        // reordering the enum constants would change what a written value means.
        this.type = tmpType == -1 ? null : SearchType.values()[tmpType];
    }

    public Search(Category defaultCategory, Location location, SearchTaskCallback callback, SearchType type) {
        this.callback = callback;
        this.defaultCategory = defaultCategory;
        this.location = location;
        this.searchTerm =  "";
        this.resultLimit = DEFAULT_RESULT_LIMIT;
        this.type = type;
    }

    public Location getLocation() {
        return location;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        // A null term throws NullPointerException; "  cafe " is stored as "cafe".
        this.searchTerm = searchTerm.trim();
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public List<String> getCountriesSelection() {
        return countriesSelection;
    }

    public void setCountriesSelection(List<String> countriesSelection) {
        this.countriesSelection = countriesSelection;
    }

    public SearchType getType() {
        return type;
    }

    public void setType(SearchType type) {
        this.type = type;
    }

    /**
     * Returns the live categories list when it has entries; otherwise a fresh one-element list
     * holding defaultCategory, which is [null] if no default was given.
     */
    public List<Category> getCategoriesToSearch() {
        if(this.categories.size() == 0) {
            // no category chosen: fall back to the default category
            List<Category> categories = new ArrayList<>();
            categories.add(defaultCategory);
            return categories;
        } else {
            return categories;
        }
    }

    /**
     * Replaces any current choice with a single category; passing null leaves the list empty so
     * searches fall back to the default category.
     */
    public void setCategory(Category category) {
        categories.clear();
        if(category != null) {
            categories.add(category);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no category is set, because unlike
     * getCategoriesToSearch it has no default fallback.
     */
    public Category getCategory() {
        return this.categories.get(0);
    }

    /**
     * Uses Category.equals through contains, so an equal category already present is not added
     * again.
     */
    private void addCategory(Category category) {
        if(!this.categories.contains(category)) {
            this.categories.add(category);
        }
    }

    public void removeCategory(Category category) {
        this.categories.remove(category);
    }

    private void clearCategories() {
        this.categories.clear();
    }

    /**
     * Only the term is cleared; categories, location, countries, limit and type keep their values.
     */
    public void reset() {
        searchTerm = "";
    }

    public static final Parcelable.Creator<Search> CREATOR = new Parcelable.Creator<Search>() {
        @Override
        public Search createFromParcel(Parcel in) {
            return new Search(in);
        }

        @Override
        public Search[] newArray(int size) {
            return new Search[size];
        }
    };

    /**
     * An AsyncTask instance can run only once, so each call creates a new SearchTask;
     * THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queueing behind them
     * on the serial default executor.
     */
    public void execute() {
        cancel();
        searchTask = new SearchTask();
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so the superseded run never calls the callback.
     */
    public void cancel() {
        if(searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(searchTerm);
        dest.writeTypedList(categories);
        dest.writeParcelable(location, flags);
        dest.writeParcelable(defaultCategory, flags);
        dest.writeStringList(countriesSelection);
        dest.writeInt(resultLimit);
        // Writes -1 for a null type so the Parcel constructor can restore null.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
    }
}
