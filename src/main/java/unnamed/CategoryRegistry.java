/*
 * Loads categories.txt into static state: the first line gives items per page, the second the
 * ';'-separated filter names, and the rest are category lines, with # lines skipped. The getters
 * read that state, so load must run before any of them.
 */
package unnamed;

public final class CategoryRegistry {
    private static int itemsPerPage;
    private static String[] filters;
    private static Category[] categories;

    public static void load() {
        String[] lines = TextUtil.readLines(Localization.resourcePath + "categories.txt");
        StringList list = new StringList();
        itemsPerPage = Integer.parseInt(lines[0]);
        // filters is set before the loop because each Category constructor reads getFilterCount.
        filters = TextUtil.split(lines[1], ';');

        for (int i = 2; i < lines.length; ++i) {
            String trimmedLine = lines[i].trim();

            if (!trimmedLine.startsWith("#")) {
                Category category = new Category(trimmedLine);
                list.add(category);
            }
        }

        categories = new Category[list.count];

        for (int j = 0; j < list.count; ++j) {
            categories[j] = (Category) list.get(j);
        }
    }

    public static int getItemsPerPage() {
        return itemsPerPage;
    }

    public static int getFilterCount() {
        return filters.length;
    }

    public static int getPageCount() {
        // Ceiling division: 10 categories at 4 per page gives 10 / 4 = 2, and since 8 < 10, 3
        // pages.
        int i = CategoryRegistry.getCategoryCount() / itemsPerPage;

        if (i * itemsPerPage < CategoryRegistry.getCategoryCount()) {
            ++i;
        }

        return i;
    }

    public static int getCurrentFilterIndex() {
        for (int i = 0; i < filters.length; ++i) {
            if (Localization.languageCode.toLowerCase().equals(filters[i].toLowerCase())) {
                return i;
            }
        }

        // Falls back to the first filter when no filter name equals the language code, ignoring
        // case.
        return 0;
    }

    public static Category getCategory(int index) {
        return index >= 0 && index < categories.length ? categories[index] : null;
    }

    public static int getCategoryCount() {
        return categories.length;
    }
}
