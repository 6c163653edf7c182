/*
 * Runs the real portlet through the LiferayPortal harness by reflection: each test passes setUp a
 * page path and some category paths, renders, and matches the redirect URL given to view.jsp
 * against a pattern.
 */
package com.synonex.CategorySearch.portlet;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.when;

import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;

import org.junit.Test;

public class CategorySearchControllerPortletTest {

	// LiferayPortal, the portal's stand-in in stubs/, is in the default package
	private static void setUp(String... args) throws Exception {
		// The cast makes invoke pass args as the single String[] argument of setUp, instead of
		// spreading it as invoke's own varargs.
		Class.forName("LiferayPortal").getMethod("setUp", String[].class).invoke(null, (Object) args);
	}

	private static void assertRedirect(String regex) throws Exception {
		String included = (String) Class.forName("LiferayPortal").getMethod("render").invoke(null);
		assertTrue(included, included.matches("/view\\.jsp http://localhost:8080/web/guest/" + regex));
	}

	@Test
	public void testChildPageGetsSearchForItsCategory() throws Exception {
		setUp("Programming/R&D Java", "R&D Java", "Programming/R&D Java", "Coffee");
		// The harness numbers layouts and categories from one shared counter, so the two pages get
		// 1 and 2 and the categories get 3 to 6; 5 is the R&D Java category under Programming, the
		// same parent the page has.
		assertRedirect("programming/r&d java\\?.*_keywords=R%26D\\+Java&.*_scope=this-site&.*_assetCategoryIds=5");
	}

	@Test
	public void testCategoryRules() throws Exception {
		setUp("java", "Programming/Python", "JAVA");
		assertRedirect("java\\?.*_keywords=java&.*_assetCategoryIds=4");
		setUp("Programming/Java", "Coffee/Java", "Java");
		assertRedirect(".*_assetCategoryIds=0");
	}

	@Test
	public void testVocabularyLookupFailureRendersView() throws Exception {
		setUp("Java", "Java");
		when(AssetVocabularyLocalServiceUtil.getService().getGroupVocabularies(anyLong())).thenThrow(new PortalException());
		assertRedirect(".*_assetCategoryIds=0");
	}
}
