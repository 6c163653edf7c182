/*
 * Renders the portlet's view with a search URL built from the current page. doView reads the
 * page's US-English name and asks getPageCategory for a matching asset category id from the scope
 * group's vocabularies. It then appends the URL-encoded name and that id to two fixed query
 * segments and passes the result to the view template as the request attribute redirectUrl.
 * getPageCategory only reads portal data, and the two string fields are only read.
 */
package com.synonex.CategorySearch.portlet;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=category.sample",
        "com.liferay.portlet.instanceable=true", "javax.portlet.display-name=CategorySearch Portlet",
        "javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/view.jsp",
        "javax.portlet.name=CategorySearchController", "javax.portlet.resource-bundle=content.Language",
        "javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class CategorySearchControllerPortlet extends MVCPortlet {

	// Fixed query prefix whose final keywords parameter is left empty, so the encoded page name
	// appended after it becomes the search keywords.
	private String keywordKey = "?_com_liferay_portal_search_web_portlet_SearchPortlet_formDate=1526127513469&p_p_id=com_liferay_portal_search_web_portlet_SearchPortlet&p_p_lifecycle=0&p_p_state=maximized&p_p_mode=view&_com_liferay_portal_search_web_portlet_SearchPortlet_mvcPath=%2Fsearch.jsp&_com_liferay_portal_search_web_portlet_SearchPortlet_redirect=http%3A%2F%2Flocalhost%3A8080%2Fweb%2Fguest%2Fjava%3Fp_p_id%3Dcom_liferay_portal_search_web_portlet_SearchPortlet%26p_p_lifecycle%3D0%26p_p_state%3Dnormal%26p_p_mode%3Dview&_com_liferay_portal_search_web_portlet_SearchPortlet_searchAll=searchAll&_com_liferay_portal_search_web_portlet_SearchPortlet_hiddenText=&_com_liferay_portal_search_web_portlet_SearchPortlet_keywords=";
	// Adds a site scope and an empty asset category id parameter, which the number appended after
	// it fills.
	private String categoryKey = "&_com_liferay_portal_search_web_portlet_SearchPortlet_scope=this-site&_com_liferay_portal_search_web_portlet_SearchPortlet_assetCategoryIds=";

	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			        throws IOException, PortletException {

		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		// Names are read in Locale.US here and in getPageCategory, so matching uses the US name
		// whatever the user's locale.
		String pageName = themeDisplay.getLayout().getName(Locale.US);

		long pageCategory = getPageCategory(themeDisplay);
		// The category id is appended to the fixed search query last, so categoryKey must stay the
		// final segment; with no match the URL ends in assetCategoryIds=0.
		String redirectUrl = themeDisplay.getCDNBaseURL() + themeDisplay.getURLCurrent() + keywordKey + URLEncoder.encode(pageName, "UTF-8")
				        + categoryKey + pageCategory;
		// Set before delegating so the view template can read it when MVCPortlet renders.
		renderRequest.setAttribute("redirectUrl", redirectUrl);
		super.doView(renderRequest, renderResponse);
	}

	private long getPageCategory(ThemeDisplay themeDisplay) {
		// These stay null and false for a top-level page or when the parent lookup throws.
		String parentPage = null;
		boolean isChildPage = false;
		List<AssetVocabulary> assetVocabularyList = new ArrayList<AssetVocabulary>();
		try {
			// Only vocabularies of the scope group are searched.
			assetVocabularyList = AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId());

			// Only a positive parent plid triggers the parent lookup; otherwise the page is
			// treated as top level.
			if (themeDisplay.getLayout().getParentPlid() > 0) {
				Layout parentLayout = LayoutLocalServiceUtil.getLayout(themeDisplay.getLayout().getParentPlid());
				parentPage = parentLayout.getName(Locale.US);			 
				isChildPage = true;
			}
		} catch (PortalException e) {
			// A failure only prints the trace. If the vocabulary fetch failed, the list stays
			// empty and the method returns 0. If only the parent lookup failed, the page is still
			// matched as top level.
			e.printStackTrace();
		}
		String pageName = themeDisplay.getLayout().getName(Locale.US);
		for (AssetVocabulary assetVocabulary : assetVocabularyList) {

			// a top-level page matches a category by name alone;
			// a child page also needs the category's parent to match the parent page's name

			List<AssetCategory> categoryList = assetVocabulary.getCategories();
			for (AssetCategory assetCategory : categoryList) {

				// The comparison ignores case, and the first category that passes the checks, in
				// vocabulary then category order, wins, so duplicate names resolve to whichever
				// comes first.
				if (pageName.equalsIgnoreCase(assetCategory.getName())) {
					if (!isChildPage) {
						return assetCategory.getCategoryId();

					} else if (parentPage != null) {
						AssetCategory parentCategory = assetCategory.getParentCategory();
						// Example: a page "Java" under a page "Courses" matches only a category
						// named java whose parent is named courses; a java category with no parent
						// is skipped.
						if (parentCategory != null && parentPage.equalsIgnoreCase(parentCategory.getName())) {
							return assetCategory.getCategoryId();
						}
					}

				}
			}

		}
		// 0 means no match and is still appended to the URL as the category id.
		return 0l;
	}
}
