package com.sapportals.portal.htmlb.page;

import com.sapportals.htmlb.page.DynPage;

/**
 * Stand-in for the portal's page processor component; the portal runtime stand-in runs its page.
 */
public abstract class PageProcessorComponent {

	public abstract DynPage getPage();
}
