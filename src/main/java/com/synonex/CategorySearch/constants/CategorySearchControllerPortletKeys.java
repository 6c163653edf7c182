/*
 * Holds the name constant that identifies the category search portlet.
 */
package com.synonex.CategorySearch.constants;

public class CategorySearchControllerPortletKeys {

	public static final String CategorySearchController = "CategorySearchController";

}
