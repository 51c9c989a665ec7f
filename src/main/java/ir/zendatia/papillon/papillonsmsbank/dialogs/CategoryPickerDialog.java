/*
 * Shows a dialog for picking a category in two levels, on behalf of the parent D_Sendsms dialog.
 * onCreate sizes the window and starts LoadCategoriesTask. That task reads the top-level
 * categories (parent id "0") and each one's children from ContentDbHelper, picks a column count
 * from the display width and builds the whole grid through createCategoryGrid. showResult then
 * attaches the grid and loads each top-level image. arrowViews, childRows, categoryImages and
 * categoryIds are indexed by category position, while arrowRows and categoryRows are indexed by
 * grid row, and selectCategory uses both kinds to keep at most one children panel open. Clicking a
 * child writes its id and name into the parent dialog and closes this one.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Ac_Splash;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.CSIMG;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

class CategoryPickerDialog
        extends Dialog {
    public Activity activity;
    private D_Sendsms parentDialog;
    /**
     * Top-level category maps, read through the keys "id" and "name"; filled by loadCategories
     * before the grid is built.
     */
    private ArrayList<HashMap<String, String>> categories;
    /**
     * One arrow view per real category, in category order, so arrowViews.get(i) belongs to
     * categories.get(i); the filler arrows for empty cells are not kept here.
     */
    private ArrayList<View> arrowViews;
    /**
     * One arrow strip per grid row, indexed by row number, which is a category index divided by
     * the column count.
     */
    private ArrayList<View> arrowRows;
    /**
     * One outer children panel per grid row, in the same row order as arrowRows.
     */
    private ArrayList<View> categoryRows;
    /**
     * One inner children panel per real category, in category order; findSelectedIndex treats the
     * visible one as the current selection.
     */
    private ArrayList<View> childRows;
    /**
     * Image view of each top-level tile, growing in step with categoryIds so showResult can load
     * the image named after that id.
     */
    private ArrayList<ImageView> categoryImages;
    private ArrayList<String> categoryIds;
    Typeface typeface;
    /**
     * Display width in pixels, set in loadCategories and used to size tile images; it stays zero
     * until then.
     */
    private int dialogWidth;
    /**
     * Children of each top-level category, keyed by its id; loadCategories puts an entry for every
     * top-level id, possibly an empty list.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> childCategories;

    CategoryPickerDialog(Activity activity, D_Sendsms parent) {
        super(activity);
        this.activity = activity;
        parentDialog = parent;
        typeface = Helper.getFontTypeFace(this.activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_pickcat);

        // Takes 98% of the screen width, but when that exceeds 98% of the height it narrows to
        // 55%: a 2000x1000 px screen gives 1960 > 980, so the width becomes 1100.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.98);
        int height = (int) (metrics.heightPixels * 0.98);
        if (width > height) {
            width = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null)
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The lists start empty before loading because the grid builders append to them and
        // selectCategory relies on their positions lining up.
        arrowRows = new ArrayList<>();
        arrowViews = new ArrayList<>();
        categoryRows = new ArrayList<>();
        childRows = new ArrayList<>();
        categoryImages = new ArrayList<>();
        categoryIds = new ArrayList<>();

        // Loading runs on the thread pool; the array passed is a String[], so the cast in
        // doInBackground succeeds.
        new LoadCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    // Each grid row holds a row of top-level categories, a hidden row of arrows and a hidden panel with the children.
    private View createCategoryGrid(int numOfColumns) {
        // categoryRowIndex advances once per cell, so it holds a category index, and each pass of
        // the outer loop covers numOfColumns of them.
        int categoryRowIndex = 0;
        LinearLayout grid;
        LinearLayout childrenRow;
        LinearLayout row;
        LinearLayout elementRow;
        LinearLayout arrowLL;
        LayoutInflater inflater;
        LinearLayout.LayoutParams rowParams;
        LinearLayout.LayoutParams elementParams;
        LinearLayout.LayoutParams layoutParams;
        // Color strips are chosen by category index; an index past the end of this array falls
        // back to black in addCategoryCell.
        String[] colors = {"e8b128", "5868a0", "d65b5b", "5aa378", "49a59c", "f29846", "a58367", "d86060", "5a9dff", "87b256", "aa5083", "aa5083"};

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        grid = (LinearLayout) inflater.inflate(R.layout.fheader, null);

        // Each pass builds one grid row: 7 categories with 3 columns give three passes covering
        // indices 0-2, 3-5, and 6 plus two filler cells.
        while (categoryRowIndex < categories.size()) {
            // The row's outer children panel starts hidden and receives one inner panel per real
            // category in the row.
            childrenRow = createRow(categoryRowIndex, View.GONE);

            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // rowParams is also reused for every child line after the first.
            rowParams.setMargins(toPx(3), toPx(5), toPx(3), toPx(1));
            row.setWeightSum(numOfColumns);
            row.setLayoutParams(rowParams);
            elementParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            elementParams.setMargins(toPx(3), toPx(0), toPx(3), toPx(1));

            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(toPx(3), 0, 0, toPx(0));

            arrowLL = new LinearLayout(activity);
            arrowLL.setOrientation(LinearLayout.HORIZONTAL);
            arrowLL.setWeightSum(numOfColumns);
            arrowLL.setLayoutParams(layoutParams);
            // The arrow strip stays hidden until selectCategory opens a category in this row.
            arrowLL.setVisibility(View.GONE);

            // The helpers insert each cell at position 0, so later categories appear to the left
            // of earlier ones.
            for (int colIndex = 0; colIndex < numOfColumns; colIndex++) {
                if (categoryRowIndex < categories.size()) {
                    arrowViews.add(addArrowCell(inflater, arrowLL));
                    addCategoryCell(inflater, categoryRowIndex, row, numOfColumns, colors);

                    // Each category's inner panel starts hidden inside the row's outer panel;
                    // selectCategory shows one at a time.
                    elementRow = createChildContainer(categoryRowIndex, View.GONE);
                    int childSize = childCategories.get(categories.get(categoryRowIndex).get("id")).size();
                    // k is advanced inside the column loop, so each line takes numOfColumns cells:
                    // with 5 children and 3 columns, the first line holds children 0-2 and the
                    // second holds children 3 and 4 plus one placeholder.
                    int k = 0;
                    while (k < childSize) {
                        LinearLayout ll = new LinearLayout(activity);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setWeightSum(numOfColumns);
                        // The first child line gets elementParams with no top margin; later lines
                        // share the rowParams object with its 5dp top margin.
                        if (k != 0)
                            ll.setLayoutParams(rowParams);
                        else
                            ll.setLayoutParams(elementParams);

                        for (int j = 0; j < numOfColumns; j++) {
                            if (k < childSize)
                                addChildCell(inflater, categoryRowIndex, ll, k);
                            else
                                addPlaceholderCell(inflater, ll);
                            k++;
                        }
                        elementRow.addView(ll);
                    }
                    childRows.add(elementRow);
                    childrenRow.addView(elementRow);
                } else {
                    addArrowCell(inflater, arrowLL);
                    addCategoryHeader(inflater, row, numOfColumns);
                }

                categoryRowIndex++;
            }

            // Added once per row, so arrowRows and categoryRows stay indexed by category index /
            // numOfColumns.
            arrowRows.add(arrowLL);
            categoryRows.add(childrenRow);

            // Tiles, then arrows, then children are stacked in that order, so an opened panel
            // appears under its row.
            grid.addView(row);
            grid.addView(arrowLL);
            grid.addView(childrenRow);
        }

        return grid;
    }

    /**
     * Builds an invisible filler tile laid out like a real one so the row keeps its column widths.
     * It reads categories.get(0) only for its text; categories is not empty here, since the outer
     * loop only starts while categories remain. It registers no click and adds nothing to the
     * lists.
     */
    private void addCategoryHeader(LayoutInflater inflater, LinearLayout ll, int numOfColumns) {

        final View categoryView = inflater.inflate(
                R.layout.b_cats, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        categoryView.setLayoutParams(layoutParams);
        TextView mTextView = (TextView) categoryView.findViewById(R.id.cats_title);
        mTextView.setText(categories.get(0).get("name"));

        // getDimension returns pixels; dividing by density turns that back into the dimension's
        // value, which is then applied as sp.
        float px = activity.getResources().getDimension(R.dimen.tv_12sp);
        float dp = px / activity.getResources().getDisplayMetrics().density;

        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);
        mTextView.setTypeface(Helper.getFontTypeFace(activity), Typeface.BOLD);

        CSIMG mImageView = (CSIMG) categoryView.findViewById(R.id.cats_img);
        // The image side is 40% of one column's share of the display width, multiplied before the
        // integer divisions: 1080 px over 3 columns gives 1080*40/3 = 14400, then /100 = 144 px.
        int size = (dialogWidth * 40) / numOfColumns;
        size = size / 100;
        // The image sits in the tile's LinearLayout, as in addCategoryCell.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mImageView.setLayoutParams(params);

        categoryView.setVisibility(View.INVISIBLE);

        ll.addView(categoryView, 0);
    }

    /**
     * Builds the vertical, right-aligned container that holds a grid row's children panels. All
     * three branches set the same 1dp top and bottom margins, so categoryRowIndex does not change
     * the result.
     */
    private LinearLayout createRow(int categoryRowIndex, int visibility) {
        LinearLayout elementRow = new LinearLayout(activity);
        elementRow.setOrientation(LinearLayout.VERTICAL);
        elementRow.setVisibility(visibility);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (categoryRowIndex == 0)
            layoutParams.setMargins(0, toPx(1), 0, toPx(1));
        else if (categoryRowIndex == 100)
            layoutParams.setMargins(0, toPx(1), 0, toPx(1));
        else
            layoutParams.setMargins(0, toPx(1), 0, toPx(1));

        layoutParams.gravity = Gravity.RIGHT;
        elementRow.setGravity(Gravity.RIGHT);
        elementRow.setLayoutParams(layoutParams);
        return elementRow;
    }

    /**
     * Builds the vertical, right-aligned inner panel for one category's children; every branch
     * gives zero margins.
     */
    private LinearLayout createChildContainer(int categoryRowIndex, int visibility) {
        LinearLayout elementRow = new LinearLayout(activity);
        elementRow.setOrientation(LinearLayout.VERTICAL);
        elementRow.setVisibility(visibility);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (categoryRowIndex == 0)
            layoutParams.setMargins(0, (0), 0, (0));
        else if (categoryRowIndex == 100)
            layoutParams.setMargins(0, 0, 0, 0);
        else
            layoutParams.setMargins(0, 0, 0, 0);

        layoutParams.gravity = Gravity.RIGHT;
        elementRow.setGravity(Gravity.RIGHT);
        elementRow.setLayoutParams(layoutParams);
        return elementRow;
    }


    /**
     * Converts dp to pixels by multiplying by the display density and truncating: 25 dp at density
     * 2.75 is 68.75, giving 68.
     */
    private int toPx(int val) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (val * scale);
    }

    /**
     * Builds the tile for categories.get(index), records its image view and id for later image
     * loading, and opens that category's children when clicked.
     */
    private void addCategoryCell(LayoutInflater inflater, final int index, LinearLayout ll, final int numOfColumns, String[] colors) {
        final View categoryView = inflater.inflate(
                R.layout.b_cats, null);
        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        categoryView.setLayoutParams(cvParams);
        TextView mTextView = (TextView) categoryView.findViewById(R.id.cats_title);
        mTextView.setText(categories.get(index).get("name"));
        mTextView.setTypeface(typeface);

        LinearLayout ll2dp = (LinearLayout) categoryView.findViewById(R.id.cats_2dp);
        // Color.parseColor throws on a malformed string, and colors[index] throws once index
        // reaches 12, the array's length; in either case the strip becomes black.
        try {
            ll2dp.setBackgroundColor(Color.parseColor("#" + colors[index]));
        } catch (Exception e) {
            ll2dp.setBackgroundColor(Color.parseColor("#" + "000000"));
        }

        CSIMG mImageView = (CSIMG) categoryView.findViewById(R.id.cats_img);
        // The image side is 55% of one column's share of the width, capped at 100dp: 1080 px over
        // 3 columns gives 198 px, under the 300 px cap at density 3.
        int newImageSize = (dialogWidth * 55) / numOfColumns;
        newImageSize = newImageSize / 100;
        int maxImageSize = toPx(100);
        if (newImageSize > maxImageSize)
            newImageSize = maxImageSize;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newImageSize, newImageSize);
        params.setMargins(0, toPx(25), 0, toPx(30));

        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mImageView.setLayoutParams(params);

        // These two lists grow together, once per real category, so showResult can pair them by
        // position.
        categoryImages.add(mImageView);
        categoryIds.add(categories.get(index).get("id"));

        ((LinearLayout) categoryView.findViewById(R.id.cats_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCategory(index, numOfColumns);
            }
        });

        ll.addView(categoryView, 0);
    }

    /**
     * Toggles the children of category index, using groupByCol (the column count) to map a
     * category to its grid row. The current selection is the visible inner panel, and four cases
     * follow: nothing is open, the same tile is clicked again (close it), a tile in the same row
     * is clicked (swap arrow and panel, keeping the row open), or a tile in another row is clicked
     * (close the old row, open the new one). With 3 columns, index 4 is in row 1; if 5 was open,
     * only the arrow and panel swap.
     */
    protected void selectCategory(int index, int groupByCol) {
        int selectedCategoryRowIndex = index / groupByCol;
        int oldSelectedCategoryIndex = findSelectedIndex();
        // With no selection this is -1 / groupByCol, which Java truncates to 0, but it is only
        // read in branches where a selection exists.
        int oldSelectedCategoryRowIndex = oldSelectedCategoryIndex / groupByCol;

        if (oldSelectedCategoryIndex == -1) {
            arrowRows.get(selectedCategoryRowIndex).setVisibility(View.VISIBLE);
            arrowViews.get(index).setVisibility(View.VISIBLE);
            categoryRows.get(selectedCategoryRowIndex).setVisibility(View.VISIBLE);
            childRows.get(index).setVisibility(View.VISIBLE);
        } else if (oldSelectedCategoryIndex == index) {
            childRows.get(oldSelectedCategoryIndex).setVisibility(View.GONE);
            categoryRows.get(oldSelectedCategoryRowIndex).setVisibility(View.GONE);
            // Arrows return to INVISIBLE rather than GONE, so the remaining arrows keep their
            // column positions.
            arrowViews.get(oldSelectedCategoryIndex).setVisibility(View.INVISIBLE);
            arrowRows.get(oldSelectedCategoryRowIndex).setVisibility(View.GONE);
        } else if (oldSelectedCategoryRowIndex == selectedCategoryRowIndex) {
            childRows.get(oldSelectedCategoryIndex).setVisibility(View.GONE);
            arrowViews.get(oldSelectedCategoryIndex).setVisibility(View.INVISIBLE);

            arrowViews.get(index).setVisibility(View.VISIBLE);
            childRows.get(index).setVisibility(View.VISIBLE);
        } else {
            childRows.get(oldSelectedCategoryIndex).setVisibility(View.GONE);
            categoryRows.get(oldSelectedCategoryRowIndex).setVisibility(View.GONE);
            arrowViews.get(oldSelectedCategoryIndex).setVisibility(View.INVISIBLE);
            arrowRows.get(oldSelectedCategoryRowIndex).setVisibility(View.GONE);

            arrowRows.get(selectedCategoryRowIndex).setVisibility(View.VISIBLE);
            arrowViews.get(index).setVisibility(View.VISIBLE);
            categoryRows.get(selectedCategoryRowIndex).setVisibility(View.VISIBLE);
            childRows.get(index).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the first category whose inner panel is visible, or -1 if none is; selectCategory
     * always closes the old panel before opening another, so at most one is found.
     */
    private int findSelectedIndex() {
        for (int i = 0; i < categories.size(); i++) {
            if (childRows.get(i).getVisibility() == View.VISIBLE)
                return i;
        }
        return -1;
    }

    /**
     * Adds an arrow cell, initially invisible, at the start of the strip to match the tile order,
     * and returns it so the caller can store it.
     */
    private View addArrowCell(LayoutInflater inflater, LinearLayout ll) {
        View arrowView = inflater.inflate(R.layout.b_arrows, null);
        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        arrowView.setLayoutParams(cvParams);

        ImageView mImageView = (ImageView) arrowView.findViewById(R.id.cats_img);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toPx(25), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mImageView.setLayoutParams(params);

        arrowView.setVisibility(View.INVISIBLE);

        ll.addView(arrowView, 0);
        return arrowView;
    }

    /**
     * Builds the tile for the child at position index of the category at parentIndex. Clicking it
     * passes the child's id, and its name with a fixed prefix, to the parent dialog, then
     * dismisses this dialog.
     */
    private View addChildCell(LayoutInflater inflater, int parentIndex, LinearLayout ll, int index) {
        View categoryView = inflater.inflate(R.layout.b_catchilds, null);
        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        categoryView.setLayoutParams(cvParams);
        String mainCategoryId = categories.get(parentIndex).get("id");
        final HashMap<String, String> child = childCategories.get(mainCategoryId).get(index);
        TextView mTextView = (TextView) categoryView.findViewById(R.id.cats_title);
        mTextView.setText(child.get("name"));
        float px = activity.getResources().getDimension(R.dimen.tv_11sp);
        float dp = px / activity.getResources().getDisplayMetrics().density;
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);

        mTextView.setTypeface(Helper.getFontTypeFace(activity));

        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentDialog.catId = child.get("id");
                parentDialog.subjectView.setText("دسته بندی : " + child.get("name"));
                dismiss();
            }
        });

        ll.addView(categoryView, 0);
        return categoryView;
    }

    /**
     * An invisible child-sized cell that pads the last child line so the real children keep their
     * column width.
     */
    private View addPlaceholderCell(LayoutInflater inflater, LinearLayout ll) {
        View categoryView = inflater.inflate(R.layout.b_catchilds, null);
        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        categoryView.setLayoutParams(cvParams);
        TextView mTextView = (TextView) categoryView.findViewById(R.id.cats_title);
        mTextView.setTypeface(Helper.getFontTypeFace(activity));
        float px = activity.getResources().getDimension(R.dimen.tv_11sp);
        float dp = px / activity.getResources().getDisplayMetrics().density;
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);

        categoryView.setVisibility(View.INVISIBLE);

        ll.addView(categoryView, 0);
        return categoryView;
    }

    /**
     * A raw AsyncTask: doInBackground builds the grid and always returns null, reporting failure
     * through success instead; onPostExecute hands off to showResult on the UI thread.
     */
    private class LoadCategoriesTask extends AsyncTask {
        View categoryView;
        boolean success = true;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCategories((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showResult((String) s);
        }

        protected String loadCategories(String... params) {
            int numOfColumns, dialogWidthDP;
            try {
                ContentDbHelper dbHelper = new ContentDbHelper(activity);

                // The maps are replaced on each load, and one query per top-level category fills
                // its child list.
                childCategories = new HashMap<>();
                categories = dbHelper.cats_getCatsByPID("0");

                for (int i = 0; i < categories.size(); i++) {
                    ArrayList<HashMap<String, String>> child = dbHelper.cats_getCatsByPID(categories.get(i).get
                            ("id"));
                    childCategories.put(categories.get(i).get("id"), child);
                }

                dbHelper.close();

                // dialogWidth is the full display width, not the dialog window's width.
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                dialogWidth = size.x;

                // The mainboxwidth dimension is converted to dp and back to pixels through toPx,
                // truncating at each step.
                float dp = activity.getResources().getDimension(R.dimen.mainboxwidth);
                dialogWidthDP = (int) (dp / activity.getResources().getDisplayMetrics().density);

                dialogWidthDP = toPx(dialogWidthDP);
                // The column count is how many box widths fit across the display, clamped to 2..4:
                // 1080 px with a 300 px box gives 3, while 500 px gives 1, which is raised to 2.
                numOfColumns = dialogWidth / dialogWidthDP;

                if (numOfColumns < 2)
                    numOfColumns = 2;
                else if (numOfColumns > 4)
                    numOfColumns = 4;

                categoryView = createCategoryGrid(numOfColumns);
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        protected void showResult(String s) {
            if (success) {
                LinearLayout highLevelCategoryRoot = (LinearLayout) findViewById(R.id.ll_pickcat);
                highLevelCategoryRoot.addView(categoryView);

                // Pairs categoryImages and categoryIds by position and loads the asset image named
                // after each category id, passing R.drawable.blank to ImageLoader.
                for (int i = 0; i < categories.size(); i++)
                    ImageLoader.LoadImage(activity, categoryImages.get(i), Uri.parse("file:///android_asset/imgs/" + categoryIds.get(i) + ".png"), R.drawable.blank, true);
            } else {
                Ac_Splash.showProblem(activity);
            }
            // The loading view is hidden whatever the outcome.
            findViewById(R.id.ll_loading).setVisibility(View.GONE);
        }
    }
}
