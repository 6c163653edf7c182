// A stand-in for the Liferay portal, which cannot run here: it makes the page and the site's
// categories from its arguments, deploys the real portlet from its DS descriptor and renders it.

import static org.mockito.Mockito.*;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.portal.kernel.bean.*;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.*;
import com.liferay.registry.*;
import com.synonex.CategorySearch.constants.CategorySearchControllerPortletKeys;
import com.synonex.CategorySearch.portlet.CategorySearchControllerPortlet;

import java.util.*;

import javax.portlet.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class LiferayPortal {

	static String included;
	static RenderRequest request;
	static long ids;
	static LayoutLocalService layoutService;
	static List<AssetCategory> categories;

	public static void main(String[] args) throws Exception {
		setUp(args);
		render();
	}

	// args[0] is the page, Parent/Page or Page; the others are categories, Parent/Category or Category
	public static void setUp(String... args) throws Exception {
		ids = 0;
		layoutService = mock(LayoutLocalService.class);
		AssetVocabularyLocalService vocabularyService = mock(AssetVocabularyLocalService.class);
		BeanLocator beanLocator = mock(BeanLocator.class);
		when(beanLocator.locate(LayoutLocalService.class.getName())).thenReturn(layoutService);
		when(beanLocator.locate(AssetVocabularyLocalService.class.getName())).thenReturn(vocabularyService);
		PortalBeanLocatorUtil.setBeanLocator(beanLocator);
		ReferenceRegistry.releaseReferences();
		RegistryUtil.setRegistry(mock(Registry.class, RETURNS_DEEP_STUBS));
		Portal portal = mock(Portal.class, RETURNS_DEEP_STUBS);
		when(portal.isValidResourceId(anyString())).thenReturn(true);
		new PortalUtil().setPortal(portal);

		String[] page = args[0].split("/");
		Layout layout = layout(page[page.length - 1], page.length > 1 ? layout(page[0], 0).getPlid() : 0);
		categories = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] names = args[i].split("/");
			category(names[names.length - 1], names.length > 1 ? category(names[0], null) : null);
		}
		AssetVocabulary vocabulary = mock(AssetVocabulary.class);
		when(vocabulary.getCategories()).thenReturn(categories);
		when(vocabularyService.getGroupVocabularies(20L)).thenReturn(Collections.singletonList(vocabulary));

		ThemeDisplay themeDisplay = mock(ThemeDisplay.class);
		when(themeDisplay.getLayout()).thenReturn(layout);
		when(themeDisplay.getScopeGroupId()).thenReturn(20L);
		when(themeDisplay.getCDNBaseURL()).thenReturn("http://localhost:8080");
		when(themeDisplay.getURLCurrent()).thenReturn("/web/guest/" + args[0].toLowerCase());
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("LIFERAY_SHARED_THEME_DISPLAY", themeDisplay);
		request = mock(RenderRequest.class);
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
		when(request.getPortletMode()).thenReturn(PortletMode.VIEW);
		when(request.getWindowState()).thenReturn(WindowState.NORMAL);
	}

	static Layout layout(String name, long parentPlid) throws Exception {
		Layout layout = mock(Layout.class);
		long plid = ++ids;
		when(layout.getName(Locale.US)).thenReturn(name);
		when(layout.getParentPlid()).thenReturn(parentPlid);
		when(layout.getPlid()).thenReturn(plid);
		when(layoutService.getLayout(plid)).thenReturn(layout);
		return layout;
	}

	static AssetCategory category(String name, AssetCategory parent) {
		AssetCategory category = mock(AssetCategory.class);
		long categoryId = ++ids;
		when(category.getName()).thenReturn(name);
		when(category.getCategoryId()).thenReturn(categoryId);
		when(category.getParentCategory()).thenReturn(parent);
		categories.add(category);
		return category;
	}

	// deploys the portlet as its DS descriptor says and renders it; returns what the view was given
	public static String render() throws Exception {
		Map<String, String> initParams = new HashMap<>();
		NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
			LiferayPortal.class.getResourceAsStream("/OSGI-INF/" + CategorySearchControllerPortlet.class.getName() + ".xml")
		).getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			String name = property.getAttribute("name");
			if (name.startsWith("javax.portlet.init-param.")) {
				initParams.put(name.substring(25), property.getAttribute("value"));
			}
		}

		PortletContext context = mock(PortletContext.class);
		when(context.getRequestDispatcher(anyString())).thenAnswer(i -> {
			String path = i.getArgument(0);
			PortletRequestDispatcher dispatcher = mock(PortletRequestDispatcher.class);
			doAnswer(j -> {
				// A real request dispatcher would run the JSP; this one only records the path and
				// the request's redirectUrl attribute, which is all the tests compare.
				included = path + " " + j.<PortletRequest> getArgument(0).getAttribute("redirectUrl");
				System.out.println(included);
				return null;
			}).when(dispatcher).include(any(PortletRequest.class), any(PortletResponse.class));
			return LiferayPortal.class.getResource("/META-INF/resources" + path) == null ? null : dispatcher;
		});
		PortletConfig config = mock(PortletConfig.class);
		when(config.getInitParameter(anyString())).thenAnswer(i -> initParams.get(i.getArgument(0)));
		when(config.getPortletContext()).thenReturn(context);

		included = null;
		CategorySearchControllerPortlet portlet = new CategorySearchControllerPortlet();
		portlet.init(config);
		RenderResponse response = mock(RenderResponse.class);
		when(response.getNamespace()).thenReturn("_" + CategorySearchControllerPortletKeys.CategorySearchController + "_");
		portlet.render(request, response);
		return included;
	}
}
