/*
 * Dialog that lets the user pick which facility categories under one main category act as filters,
 * and saves the choice when OK is pressed. The main category arrives in the fragment arguments
 * through newInstance. onCreateDialog loads the stored filters from CategoryFilterDAO, wraps each
 * child category from CategoryDAO as a selectable row, and keeps selectedCategories in step with
 * row taps. Only the positive button writes the selection back and then notifies clickListener, if
 * one is set.
 */
package nz.co.zenteto.menu.filter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.poi.category.CategoryFilterDAO;
import nz.co.zenteto.userinputs.createpoi.CategoryListAdapter;
import nz.co.zenteto.util.ResourceUtil;

public class CategoryFilterDialogFragment extends DialogFragment {

    /**
     * Working set of chosen filter categories: onCreateDialog replaces it with the stored filters,
     * and row taps change it until OK saves it.
     */
    private List<Category> selectedCategories = new ArrayList<>();

    /**
     * Stores the main category under the "category" key that onCreateDialog reads back, so
     * onCreateDialog relies on the fragment being created here.
     */
    public static CategoryFilterDialogFragment newInstance(Category category) {
        CategoryFilterDialogFragment fragment = new CategoryFilterDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Category category = getArguments().getParcelable("category");
        CategoryFilterDAO categoryFilterDAO = new CategoryFilterDAO(getActivity());
        selectedCategories = categoryFilterDAO.getFiltersForCategroy(category);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_category_filter, null);

        final ListView listView = (ListView) view.findViewById(R.id.lvCategory);

        // Selected categories are inserted at the front and the rest appended, so chosen ones list
        // first in reverse DAO order. For A, B, C with A and C stored, the list grows [A], [A, B],
        // [C, A, B].
        List<SelectorWrapper<Category>> selectableCategories = new ArrayList<>();
        CategoryDAO categoryDAO = new CategoryDAO(getActivity());
        for (Category c : categoryDAO.getFacilityCategoriesUnderMainCategory(category.getId())) {
            SelectorWrapper<Category> selectableCategory = new SelectorWrapper<>(c);
            if (selectedCategories.contains(c)) {
                selectableCategory.setSelected(true);
                selectableCategories.add(0, selectableCategory);
            } else {
                selectableCategories.add(selectableCategory);
            }
        }

        final CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), selectableCategories, ResourceUtil.CATEGORY_ICON_TYPE_SLIDER);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvFilterCount);
        // The count is taken from the stored filters when the dialog opens; later taps change
        // selectedCategories but not this text.
        tvTitle.setText(String.format(getString(R.string.selected_filter_count), selectedCategories.size()));

        listView.setSelector(R.drawable.selector_listview_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View selectedView, int position, long id) {
                // The position indexes selectableCategories directly because the adapter was built
                // on that same list.
                final Category category = selectableCategories.get(position).getBaseObject();

                // Flips both the wrapper flag and selectedCategories so the two stay consistent,
                // and asks the adapter to restyle the tapped row at once.
                if (selectableCategories.get(position).isSelected()) {
                    selectableCategories.get(position).setSelected(false);
                    adapter.deselctRow(selectedView);
                    selectedCategories.remove(category);
                } else {
                    selectableCategories.get(position).setSelected(true);
                    adapter.selectRow(selectedView);
                    selectedCategories.add(category);
                }
            }
        });

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(view);
        builder.setTitle("Select Filters");

        builder.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CategoryFilterDAO categoryFilterDAO = new CategoryFilterDAO(getActivity());
                        // Passes the main category from the arguments together with the whole
                        // current selection.
                        categoryFilterDAO.insert(category, selectedCategories);
                        if (clickListener != null) {
                            clickListener.onCategoryFilterDialogPositiveClick(CategoryFilterDialogFragment.this, category);
                        }
                    }
                }
        );

        return builder.create();
    }

    /**
     * Nothing in this class assigns it. onDetach clears it so a detached fragment does not keep
     * the listener.
     */
    public CategoryFilterDialogFragment.CategoryFilterDialogListener clickListener;

    public interface CategoryFilterDialogListener {
        void onCategoryFilterDialogPositiveClick(DialogFragment dialog, Category category);
    }

    @Override
    public void onDetach() {
        this.clickListener = null;
        super.onDetach();
    }
}
