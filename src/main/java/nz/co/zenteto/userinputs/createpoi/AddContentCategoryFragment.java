/*
 * Runs a step-by-step category picker for a user-input point of interest, reusing one list view
 * for every step. The list starts on major categories, or on other categories when the input type
 * is "problem". Each Continue press either saves the poi through saveAndFinish or moves intentType
 * to the next step and rebuilds the rows through setCategories. The major step allows one main
 * category, while the other and facilities steps toggle entries in the poi's full category list.
 * Each tap writes the poi back through convertToRawUserInput. Row marks live in SelectorWrapper
 * objects that setCategories rebuilds from the poi.
 */
package nz.co.zenteto.userinputs.createpoi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;
import nz.co.zenteto.util.ResourceUtil;

public class AddContentCategoryFragment extends AddContentBaseFragment {

    /**
     * Steps in the order getNextIntentType walks them: MAYOR, then OTHER, then FACILITIES, then
     * NONE, for which setTitleText shows an empty title.
     */
    public static enum CategoryListType{
        MAYOR,
        OTHER,
        FACILITIES,
        NONE
    }
    private CategoryDAO categroyDAO;
    private List<SelectorWrapper<Category>> selectableCategories = new ArrayList<>();
    private CategoryListAdapter adapter;
    /**
     * The current step, saved under "type" so that a recreated fragment resumes on the same step.
     */
    private CategoryListType intentType = CategoryListType.MAYOR;
    /**
     * Row of the marked main category in the major step, or -1 when there is none, so that a tap
     * on another row can unmark the old one.
     */
    private int lastSelectedCategoryIndex = -1;
    private TextView titleTextView;
    private UserInputPoi poi;
    /**
     * Whether the chosen main category is an accommodation one; isFinished uses it to decide
     * whether a facilities step follows the other step.
     */
    boolean isMajorAccomodationCategroy;
    private Button btContinue;
    /**
     * Set for the "problem" input type, which starts the picker on the other step and labels the
     * button Submit.
     */
    boolean isReportProblem;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_poi_category, container, false);
        if(getUserInputType().equals("problem")) {
            isReportProblem = true;
            intentType = CategoryListType.OTHER;
        }
        // Restored values override the problem default, so a recreated fragment keeps the step and
        // row it was on.
        if (savedInstanceState != null){
            lastSelectedCategoryIndex = savedInstanceState.getInt("last_selected_row_index");
            intentType = (CategoryListType) savedInstanceState.get("type");
        }
        titleTextView = (TextView)view.findViewById(R.id.textViewTitle);
        categroyDAO = new CategoryDAO(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.listViewCategories);
        // Without a stored input a fresh poi is used, and isMajorAccomodationCategroy keeps its
        // default of false.
        poi = (UserInputPoi) getUserInputable();
        if(poi != null)
            isMajorAccomodationCategroy = poi.getMainCategory(getContext()).isAccomodationCagetory();

        else
            poi = new UserInputPoi();
        // Must run before the adapter is built, because it replaces selectableCategories with a
        // new list that the adapter then wraps.
        setCategories(intentType);
        setTitleText(intentType);
        adapter = new CategoryListAdapter(getActivity(), selectableCategories, ResourceUtil.CATEGORY_ICON_TYPE_SLIDER);
        btContinue = (Button) view.findViewById(R.id.buttonContinue);
        setContinueButtonText();
        setContinueButtonState();
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadDataOrFinish();
            }
        });
        listView.setSelector(R.drawable.selector_listview_item);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
            {
                Category category = selectableCategories.get(position).getBaseObject();
                // The major step is single choice. Tapping the marked category clears the main
                // category; tapping another marks it and unmarks the old row. Example: row 2 is
                // marked and row 5 is tapped, so row 5 is marked, row 2 is unmarked and the index
                // becomes 5; tapping row 5 again sets the main category to null and the index to
                // -1.
                if (intentType == CategoryListType.MAYOR){
                    if(poi.getMainCategory(getContext()) != null && poi.getMainCategory(getContext()).equals(category)) {
                        poi.setMainCategory(null);
                        selectableCategories.get(position).setSelected(false);
                        lastSelectedCategoryIndex = -1;
                    } else {
                        selectableCategories.get(position).setSelected(true);
                        isMajorAccomodationCategroy = category.isAccomodationCagetory();
                        poi.setMainCategory(category);
                        // previous is not selected anymore here
                        if (lastSelectedCategoryIndex > -1)
                            selectableCategories.get(lastSelectedCategoryIndex).setSelected(false);
                        lastSelectedCategoryIndex = position;
                    }
                } else if (intentType == CategoryListType.OTHER || intentType == CategoryListType.FACILITIES ) {
                    // The other and facilities steps are multi-select: the row's mark flips, and
                    // the category is added to or removed from the poi's full list to match.
                    selectableCategories.get(position).setSelected(!selectableCategories.get(position).isSelected());
                    if (poi.getAllCategories(getContext()).contains(category))
                        poi.getAllCategories(getContext()).remove(category);
                    else
                        poi.getAllCategories(getContext()).add(category);
                }
                adapter.notifyDataSetChanged();
                // The poi is written back after every tap so that the stored input follows the
                // screen; the button state is then rechecked, which only has an effect in the
                // major step.
                convertToRawUserInput(poi);
                setContinueButtonState();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("last_selected_row_index", lastSelectedCategoryIndex);
        savedInstanceState.putSerializable("type", intentType);
    }

    /**
     * Later checks override earlier ones, so a problem report reads Submit; when no check applies,
     * the button keeps its current text.
     */
    private void setContinueButtonText() {
        if(intentType == CategoryListType.OTHER || intentType == CategoryListType.FACILITIES)
            btContinue.setText(R.string.continu);

        if(poi.getAllCategories(getContext()).size() > 0)
            btContinue.setText(R.string.continu);

        if(isReportProblem)
            btContinue.setText(R.string.submit);

    }

    /**
     * On Continue, the poi is saved and the screen closed when the current step is the last one;
     * otherwise the picker moves to the next step and relabels the button.
     */
    private void reloadDataOrFinish() {
        if(isFinished())
            saveAndFinish(poi);
        else {
            reloadListView();
            setContinueButtonText();
        }
    }

    private boolean  isFinished() {
        // && binds tighter than ||, so the picker finishes after the other step when the main
        // category is not accommodation, and always after facilities. Example: an accommodation
        // main category goes MAYOR, OTHER, FACILITIES, then saves; any other goes MAYOR, OTHER,
        // then saves.
        return intentType == CategoryListType.OTHER && !isMajorAccomodationCategroy || intentType == CategoryListType.FACILITIES;
    }

    private void setCategories(CategoryListType intentType) {
        List<Category> categories = null;
        if (intentType == CategoryListType.MAYOR){
            categories = categroyDAO.getMajorCategories();

        } else if (intentType == CategoryListType.OTHER){
            // The loop breaks right after the removal, so the list is not iterated again once it
            // has changed.
            categories = categroyDAO.getOtherCategories();
            // remove selected Category as this makes no sense anymore ...
            for (Category c: categories)
                if (c.equals(poi.getMainCategory(getContext()))){
                    categories.remove(c);
                    break;
                }
        } else if (intentType == CategoryListType.FACILITIES){
            // Facilities are looked up under the chosen main category, so this step needs a main
            // category set on the poi.
            categories = categroyDAO.getFacilityCategoriesUnderMainCategory(poi.getMainCategory(getContext()).getId());
        }

        // A new list is built on every call; reloadListView copies its rows into the list the
        // adapter already holds.
        selectableCategories = new ArrayList<>();
        for (Category c: categories){
            SelectorWrapper<Category> selectableCategory = new SelectorWrapper<>(c);
            // In the major step only the main category is marked; in other steps each category
            // already in the poi's list is marked, so earlier choices show again.
            if (intentType == CategoryListType.MAYOR){
                if (c.equals(poi.getMainCategory(getContext()))) {
                    selectableCategory.setSelected(true);
                    // So that tapping another main category unmarks this row.
                    lastSelectedCategoryIndex = selectableCategories.size();
                }
            } else {
                for (Category cSelect: poi.getAllCategories(getContext())) {
                    if (c.equals(cSelect))
                        selectableCategory.setSelected(true);
                }
            }
            selectableCategories.add(selectableCategory);
        }
    }
    private void reloadListView(){
        // intentType advances first, so both the title and the rows come from the new step.
        intentType = getNextIntentType();
        setTitleText(intentType);
        setCategories(intentType);
        adapter.clear();
        adapter.addAll(selectableCategories);
        adapter.notifyDataSetChanged();
    }

    private CategoryListType getNextIntentType() {
        if (intentType == CategoryListType.MAYOR) {
            return CategoryListType.OTHER;
        } else if (intentType == CategoryListType.OTHER) {
            return CategoryListType.FACILITIES;
        } else  if (intentType == CategoryListType.FACILITIES) {
            return CategoryListType.NONE;
        }
        // Any other step, which here is NONE, wraps around to MAYOR.
        return CategoryListType.MAYOR;
    }

    private void setTitleText(CategoryListType intentType) {
        String title = "";
        if (intentType == CategoryListType.MAYOR)
            title = getString(R.string.select_primary_category);
        else if (intentType == CategoryListType.OTHER)
            title = getString(R.string.select_secondary_category);
        else if (intentType == CategoryListType.FACILITIES)
            title = getString(R.string.facilities);
        titleTextView.setText(title);
    }

    private void setContinueButtonState() {
        // Only the major step gates the button, on a main category being chosen; in other steps
        // its enabled state stays as it was.
        if(intentType == CategoryListType.MAYOR)
            btContinue.setEnabled(poi.getMainCategory(getContext()) != null);
    }
}
