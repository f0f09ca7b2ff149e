package unnamed;

/**
 * 页面视图接口
 * 
 */
public interface PageView {
	/**
	 * 
	 * @param index  页下标
	 * @param pixels 像素
	 * @param rect   区域
	 */
	void renderPixels(int index, int pixels[], Rect rect);

	/**
	 * Returns the number of pages in the view.
	 */
	int getPageCount();

	void goToPage(int pageIndex);

	int getCurrentPage();

	void refresh();
}
